package com.adobe.internal.pdftoolkit.pdf.graphics.font;

import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSName;

/** Stand-in for the maker's PDF toolkit (not served by any registry): a CID font. */
public class PDFCIDFont extends PDFFont {
    PDFCIDFont(COSDictionary font) {
        super(font);
    }

    public PDFCIDSystemInfo getCIDSystemInfo() {
        COSDictionary info = font.getCOSDictionary(COSName.CIDSYSTEMINFO);
        return info == null ? null : new PDFCIDSystemInfo(info);
    }
}
