package com.adobe.internal.pdftoolkit.pdf.graphics.colorspaces;

import com.adobe.internal.pdftoolkit.core.types.ASName;
import com.adobe.internal.pdftoolkit.pdf.document.PDFObject;

/** Stand-in for the maker's PDF toolkit (not served by any registry): a colour space. */
public class PDFColorSpace extends PDFObject {
    private final ASName name;

    public PDFColorSpace(ASName name) {
        this.name = name;
    }

    public ASName getName() {
        return name;
    }
}
