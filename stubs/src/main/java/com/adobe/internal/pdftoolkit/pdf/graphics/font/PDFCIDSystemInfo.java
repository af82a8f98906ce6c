package com.adobe.internal.pdftoolkit.pdf.graphics.font;

import com.adobe.internal.pdftoolkit.core.types.ASString;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSName;

/** Stand-in for the maker's PDF toolkit (not served by any registry): a CID font's character collection. */
public class PDFCIDSystemInfo {
    private final COSDictionary info;

    PDFCIDSystemInfo(COSDictionary info) {
        this.info = info;
    }

    public ASString getOrdering() {
        return new ASString(info.getString(COSName.ORDERING));
    }
}
