package com.adobe.internal.pdftoolkit.pdf.graphics.font;

import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSName;

/** Stand-in for the maker's PDF toolkit (not served by any registry): a simple (one-byte) font. */
public class PDFFontSimple extends PDFFont {
    PDFFontSimple(COSDictionary font) {
        super(font);
    }
}
