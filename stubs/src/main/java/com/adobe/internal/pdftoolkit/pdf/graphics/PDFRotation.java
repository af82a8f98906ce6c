package com.adobe.internal.pdftoolkit.pdf.graphics;

/** Stand-in for the maker's PDF toolkit (not served by any registry): a page rotation in degrees (0, 90, 180, 270). */
public class PDFRotation {
    private final int value;

    private PDFRotation(int value) {
        this.value = value;
    }

    public static PDFRotation getInstance(int degrees) {
        return new PDFRotation(((degrees % 360) + 360) % 360);
    }

    public int getValue() {
        return value;
    }
}
