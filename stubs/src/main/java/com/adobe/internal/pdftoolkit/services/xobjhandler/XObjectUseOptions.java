package com.adobe.internal.pdftoolkit.services.xobjhandler;

/** Stand-in for the maker's PDF toolkit (not served by any registry): how applied content is shown. */
public class XObjectUseOptions {
    XObjectContentType contentType = XObjectContentType.Watermark;
    /**
     * Nothing here reads printOn or viewOn, which the toolkit honours.
     */
    boolean foreground = true, printOn = true, viewOn = true;

    public void setContentType(XObjectContentType contentType) {
        this.contentType = contentType;
    }

    public void makeForeground() {
        foreground = true;
    }

    public void makeBackground() {
        foreground = false;
    }

    public void setPrintOn(boolean printOn) {
        this.printOn = printOn;
    }

    public void setViewOn(boolean viewOn) {
        this.viewOn = viewOn;
    }
}
