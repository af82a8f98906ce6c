package com.adobe.internal.pdftoolkit.services.rcg;

/** Stand-in for the maker's PDF toolkit (not served by any registry): the box, style and layout of rich text content. */
public class RCGOptions {
    final double width, height;
    String defaultStyle = "";
    RCGOverflowMode overflow = RCGOverflowMode.Auto;
    RCGAlignment verticalAlignment = RCGAlignment.Top;
    RCGWrapOption wrap = RCGWrapOption.Emergency;
    double paddingLeft, paddingRight;

    public RCGOptions(double width, double height) {
        this.width = width;
        this.height = height;
    }

    public void setDefaultStyle(String style) {
        defaultStyle = style;
    }

    public void setOverflow(RCGOverflowMode mode) {
        overflow = mode;
    }

    public void setVerticalAlignment(RCGAlignment alignment) {
        verticalAlignment = alignment;
    }

    public void setWrap(RCGWrapOption wrap) {
        this.wrap = wrap;
    }

    public void setPaddingLeft(double padding) {
        paddingLeft = padding;
    }

    public void setPaddingRight(double padding) {
        paddingRight = padding;
    }
}
