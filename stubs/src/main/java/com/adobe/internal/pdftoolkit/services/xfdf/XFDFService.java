package com.adobe.internal.pdftoolkit.services.xfdf;

import com.adobe.internal.pdftoolkit.core.exceptions.PDFIOException;
import com.adobe.internal.pdftoolkit.core.exceptions.PDFInvalidDocumentException;
import com.adobe.internal.pdftoolkit.pdf.document.PDFDocument;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import org.apache.pdfbox.pdmodel.fdf.FDFDocument;
import org.apache.pdfbox.pdmodel.interactive.form.PDAcroForm;

/** Stand-in for the maker's PDF toolkit (not served by any registry): exports form data as XFDF with PDFBox. */
public class XFDFService {
    public static void exportFormData(PDFDocument document, OutputStream out) {
        PDAcroForm form = document.getPDDocument().getDocumentCatalog().getAcroForm();
        if (form == null)
            throw new PDFInvalidDocumentException("The document has no form");
        try (FDFDocument fdf = form.exportFDF(); Writer writer = new OutputStreamWriter(out, StandardCharsets.UTF_8)) {
            fdf.saveXFDF(writer);
        } catch (IOException e) {
            throw new PDFIOException(e.getMessage(), e);
        }
    }
}
