package com.adobe.internal.pdftoolkit.pdf.graphics.xobject;

import org.apache.pdfbox.cos.COSStream;

/** Stand-in for the maker's PDF toolkit (not served by any registry): a PostScript XObject. */
public class PDFXObjectPostScript extends PDFXObject {
    PDFXObjectPostScript(COSStream stream) {
        super(stream);
    }
}
