package com.adobe.internal.pdftoolkit.services.javascript;

import com.adobe.internal.io.ChainedInputStream;
import com.adobe.internal.pdftoolkit.pdf.document.PDFDocument;
import com.adobe.internal.pdftoolkit.pdf.interactive.action.PDFJavaScriptEvent;
import com.adobe.internal.pdftoolkit.pdf.interactive.forms.PDFField;
import com.adobe.internal.pdftoolkit.services.permissions.PermissionsManager;
import java.security.ProtectionDomain;
import java.util.HashMap;
import org.apache.pdfbox.pdmodel.interactive.form.PDAcroForm;
import org.apache.pdfbox.pdmodel.interactive.form.PDField;

/** Stand-in for the maker's PDF toolkit (not served by any registry): the form JavaScript engine. The stand-in has no script engine, so it runs no scripts and formats no values. */
public class JavaScriptHandler {
    private final PDFDocument document;

    private JavaScriptHandler(PDFDocument document) {
        this.document = document;
    }

    /** No handler is registered for any document. */
    public static JavaScriptHandler getRegisteredInstance(PDFDocument document) {
        return null;
    }

    public static JavaScriptHandler getInstance(PDFDocument document, ChainedInputStream scripts, ProtectionDomain domain,
            PermissionsManager permissions, boolean register) {
        return new JavaScriptHandler(document);
    }

    public void executeDocumentScript() {
    }

    public void execute(PDFJavaScriptEvent event) {
    }

    /** The values scripts formatted; none. */
    public HashMap getFormattedFieldValueMap() {
        return null;
    }

    public PDFField getField(String name) {
        PDAcroForm form = document.getPDDocument().getDocumentCatalog().getAcroForm();
        PDField field = form == null ? null : form.getField(name);
        return field == null ? null : new PDFField(document, field);
    }
}
