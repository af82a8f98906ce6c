package com.adobe.internal.pdftoolkit.pdf.interchange.prepress;

import com.adobe.internal.pdftoolkit.core.types.ASName;
import com.adobe.internal.pdftoolkit.pdf.document.PDFObject;

/** Stand-in for the maker's PDF toolkit (not served by any registry): an output intent. */
public class PDFOutputIntent extends PDFObject {
    private final ASName subType;

    public PDFOutputIntent(ASName subType) {
        this.subType = subType;
    }

    public ASName getSubType() {
        return subType;
    }
}
