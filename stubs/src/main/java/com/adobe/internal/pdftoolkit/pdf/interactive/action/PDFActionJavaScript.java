package com.adobe.internal.pdftoolkit.pdf.interactive.action;

import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSName;

/** Stand-in for the maker's PDF toolkit (not served by any registry): a JavaScript action. */
public class PDFActionJavaScript extends PDFAction {
    PDFActionJavaScript(COSDictionary action) {
        super(action);
    }

    public void removeJavaScript() {
        getCOSObject().removeItem(COSName.JS);
    }
}
