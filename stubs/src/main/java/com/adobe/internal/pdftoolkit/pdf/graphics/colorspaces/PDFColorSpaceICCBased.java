package com.adobe.internal.pdftoolkit.pdf.graphics.colorspaces;

import com.adobe.internal.pdftoolkit.core.types.ASName;

/** Stand-in for the maker's PDF toolkit (not served by any registry): an ICC based colour space. */
public class PDFColorSpaceICCBased extends PDFColorSpace {
    public PDFColorSpaceICCBased() {
        super(ASName.create("ICCBased"));
    }
}
