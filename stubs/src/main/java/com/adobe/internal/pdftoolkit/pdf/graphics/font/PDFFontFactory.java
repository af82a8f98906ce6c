package com.adobe.internal.pdftoolkit.pdf.graphics.font;

import com.adobe.internal.pdftoolkit.core.cos.CosDictionary;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSName;

/** Stand-in for the maker's PDF toolkit (not served by any registry): makes the font object for a font dictionary. */
public class PDFFontFactory {
    public static PDFFont getInstance(CosDictionary dictionary) {
        COSDictionary font = dictionary.getCOSDictionary();
        String subtype = font.getNameAsString(COSName.SUBTYPE);
        if ("Type0".equals(subtype))
            return new PDFFontType0(font);
        if ("CIDFontType0".equals(subtype) || "CIDFontType2".equals(subtype))
            return new PDFCIDFont(font);
        return new PDFFontSimple(font);
    }
}
