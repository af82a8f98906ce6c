package com.adobe.internal.pdftoolkit.pdf.interactive.action;

import com.adobe.internal.pdftoolkit.pdf.document.PDFObject;
import org.apache.pdfbox.cos.COSDictionary;

/** Stand-in for the maker's PDF toolkit (not served by any registry): an additional-actions dictionary. */
public class PDFAdditionalActions extends PDFObject {
    protected final COSDictionary actions;

    protected PDFAdditionalActions(COSDictionary actions) {
        this.actions = actions;
    }
}
