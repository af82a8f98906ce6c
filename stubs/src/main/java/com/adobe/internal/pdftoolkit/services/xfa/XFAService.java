package com.adobe.internal.pdftoolkit.services.xfa;

import com.adobe.internal.pdftoolkit.pdf.document.PDFDocument;
import org.apache.pdfbox.pdmodel.interactive.form.PDAcroForm;

/** Stand-in for the maker's PDF toolkit (not served by any registry): tells which kind of form a document has. */
public class XFAService {
    public static PDFDocument.PDFDocumentType getDocumentType(PDFDocument document) {
        PDAcroForm form = document.getPDDocument().getDocumentCatalog().getAcroForm();
        if (form == null)
            return PDFDocument.PDFDocumentType.NotAForm;
        if (!form.hasXFA())
            return PDFDocument.PDFDocumentType.Acroform;
        return form.xfaIsDynamic() ? PDFDocument.PDFDocumentType.DynamicXFA : PDFDocument.PDFDocumentType.StaticXFA;
    }
}
