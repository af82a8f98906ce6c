package com.adobe.internal.pdftoolkit.services.xfdf;

import com.adobe.internal.pdftoolkit.core.exceptions.PDFIOException;
import com.adobe.internal.pdftoolkit.core.exceptions.PDFInvalidDocumentException;
import com.adobe.internal.pdftoolkit.pdf.document.PDFDocument;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.fdf.FDFDocument;
import org.apache.pdfbox.pdmodel.interactive.form.PDAcroForm;

/** Stand-in for the maker's PDF toolkit (not served by any registry): exports and imports form data as XFDF with PDFBox. */
public class XFDFService {
    public static void exportFormData(PDFDocument document, OutputStream out) {
        PDAcroForm form = document.getPDDocument().getDocumentCatalog().getAcroForm();
        if (form == null)
            throw new PDFInvalidDocumentException("The document has no form");
        try (FDFDocument fdf = form.exportFDF(); Writer writer = new OutputStreamWriter(out, StandardCharsets.UTF_8)) {
            // without the line breaks between elements: only a value's own text is kept
            StringWriter xml = new StringWriter();
            fdf.saveXFDF(xml);
            writer.write(xml.toString().replaceAll("(?<!<value>)>\\s+<", "><"));
        } catch (IOException e) {
            throw new PDFIOException(e.getMessage(), e);
        }
    }

    /** Sets the form's fields to the values of the XFDF data, matched by name, and draws their appearances again. */
    public static void importFormData(PDFDocument document, InputStream xfdf) {
        PDAcroForm form = document.getPDDocument().getDocumentCatalog().getAcroForm();
        if (form == null)
            throw new PDFInvalidDocumentException("The document has no form");
        try (FDFDocument fdf = Loader.loadXFDF(xfdf)) {
            form.importFDF(fdf);
            form.refreshAppearances();
        } catch (IOException e) {
            throw new PDFIOException(e.getMessage(), e);
        }
    }
}
