package com.adobe.internal.pdftoolkit.services.xmp;

import com.adobe.internal.pdftoolkit.core.types.ASDate;
import com.adobe.internal.pdftoolkit.pdf.document.PDFDocument;
import org.apache.pdfbox.pdmodel.PDDocumentInformation;

/** Stand-in for the maker's PDF toolkit (not served by any registry): the document's metadata; commit() writes it to the document information dictionary. */
public class Metadata {
    private final PDFDocument document;
    private final PDDocumentInformation info;

    Metadata(PDFDocument document) {
        this.document = document;
        info = document.getPDDocument().getDocumentInformation();
    }

    public void setTitle(String title) {
        info.setTitle(title);
    }

    public void setAuthor(String author) {
        info.setAuthor(author);
    }

    public void setSubject(String subject) {
        info.setSubject(subject);
    }

    public void setKeywords(String keywords) {
        info.setKeywords(keywords);
    }

    public void setTrapped(String trapped) {
        info.setTrapped(trapped);
    }

    public void setCreationDate(ASDate date) {
        info.setCreationDate(date.asCalendar());
    }

    public void setModificationDate(ASDate date) {
        info.setModificationDate(date.asCalendar());
    }

    public void commit() {
        document.getPDDocument().setDocumentInformation(info);
    }
}
