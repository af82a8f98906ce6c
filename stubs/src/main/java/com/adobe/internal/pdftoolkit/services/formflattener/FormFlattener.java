package com.adobe.internal.pdftoolkit.services.formflattener;

import com.adobe.internal.pdftoolkit.core.exceptions.PDFIOException;
import com.adobe.internal.pdftoolkit.pdf.document.PDFDocument;
import com.adobe.internal.pdftoolkit.services.ap.spi.APContext;
import java.io.IOException;
import org.apache.pdfbox.pdmodel.interactive.form.PDAcroForm;

/** Stand-in for the maker's PDF toolkit (not served by any registry): flattens the form fields into page content with PDFBox. */
public class FormFlattener {
    public static void flattenDocument(APContext context, PDFDocument document, Object options) {
        PDAcroForm form = document.getPDDocument().getDocumentCatalog().getAcroForm();
        if (form == null)
            return;
        try {
            form.flatten();
        } catch (IOException e) {
            throw new PDFIOException(e.getMessage(), e);
        }
    }
}
