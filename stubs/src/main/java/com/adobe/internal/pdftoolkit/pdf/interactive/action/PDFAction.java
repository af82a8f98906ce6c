package com.adobe.internal.pdftoolkit.pdf.interactive.action;

import com.adobe.internal.pdftoolkit.pdf.document.PDFObject;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSName;

/** Stand-in for the maker's PDF toolkit (not served by any registry): an action. */
public class PDFAction extends PDFObject {
    private final COSDictionary action;

    protected PDFAction(COSDictionary action) {
        this.action = action;
    }

    public static PDFAction getInstance(COSDictionary action) {
        return "JavaScript".equals(action.getNameAsString(COSName.S)) ? new PDFActionJavaScript(action) : new PDFAction(action);
    }

    protected COSDictionary getCOSObject() {
        return action;
    }
}
