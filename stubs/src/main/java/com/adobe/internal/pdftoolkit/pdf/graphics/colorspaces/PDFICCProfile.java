package com.adobe.internal.pdftoolkit.pdf.graphics.colorspaces;

import com.adobe.internal.pdftoolkit.pdf.document.PDFDocument;
import com.adobe.internal.pdftoolkit.pdf.document.PDFObject;
import java.awt.color.ICC_Profile;

/** Stand-in for the maker's PDF toolkit (not served by any registry): an ICC profile of a document. */
public class PDFICCProfile extends PDFObject {
    private final PDFDocument document;
    private final ICC_Profile profile;

    private PDFICCProfile(PDFDocument document, ICC_Profile profile) {
        this.document = document;
        this.profile = profile;
    }

    public static PDFICCProfile newInstance(PDFDocument document, ICC_Profile profile) {
        return new PDFICCProfile(document, profile);
    }

    public int getNumberOfComponents() {
        return profile.getNumComponents();
    }

    public PDFDocument getPDFDocument() {
        return document;
    }
}
