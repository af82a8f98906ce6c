package com.adobe.internal.pdftoolkit.pdf.graphics.font;

import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSName;

/** Stand-in for the maker's PDF toolkit (not served by any registry): a composite font. */
public class PDFFontType0 extends PDFFont {
    PDFFontType0(COSDictionary font) {
        super(font);
    }

    public PDFCIDFont getDescendantFont() {
        COSArray descendants = font.getCOSArray(COSName.DESCENDANT_FONTS);
        return descendants == null || descendants.size() == 0 || !(descendants.getObject(0) instanceof COSDictionary) ? null
                : new PDFCIDFont((COSDictionary) descendants.getObject(0));
    }
}
