package com.adobe.internal.pdftoolkit.services.ap;

import com.adobe.internal.pdftoolkit.core.exceptions.PDFIOException;
import com.adobe.internal.pdftoolkit.pdf.document.PDFDocument;
import com.adobe.internal.pdftoolkit.services.ap.spi.APContext;
import com.adobe.internal.pdftoolkit.services.ap.spi.TextFormatter;
import java.io.IOException;
import org.apache.pdfbox.pdmodel.interactive.form.PDAcroForm;

/** Stand-in for the maker's PDF toolkit (not served by any registry): makes the appearances of form fields with PDFBox. */
public class AppearanceService {
    public static void generateAppearances(PDFDocument document, APContext context, TextFormatter formatter) {
        PDAcroForm form = document.getPDDocument().getDocumentCatalog().getAcroForm();
        if (form == null)
            return;
        try {
            form.refreshAppearances();
        } catch (IOException e) {
            throw new PDFIOException(e.getMessage(), e);
        }
    }
}
