package com.adobe.internal.pdftoolkit.pdf.graphics.xobject;

/** Stand-in for the maker's PDF toolkit (not served by any registry): an image found on a page. */
public class PDFXObjectImageWithLocation {
    private final PDFXObjectImage image;

    public PDFXObjectImageWithLocation(PDFXObjectImage image) {
        this.image = image;
    }

    public PDFXObjectImage getXImage() {
        return image;
    }
}
