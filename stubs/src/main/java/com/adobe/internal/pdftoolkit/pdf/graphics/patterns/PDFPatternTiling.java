package com.adobe.internal.pdftoolkit.pdf.graphics.patterns;

/** Stand-in for the maker's PDF toolkit (not served by any registry): a tiling pattern. */
public class PDFPatternTiling extends PDFPattern {
    public int getPatternType() {
        return 1;
    }
}
