package com.adobe.internal.pdftoolkit.pdf.interactive.annotation;

import com.adobe.internal.pdftoolkit.pdf.interactive.forms.PDFField;
import com.adobe.internal.pdftoolkit.pdf.page.PDFPage;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotation;
import org.apache.pdfbox.pdmodel.interactive.form.PDAcroForm;
import org.apache.pdfbox.pdmodel.interactive.form.PDField;
import org.apache.pdfbox.pdmodel.interactive.form.PDTerminalField;

/** Stand-in for the maker's PDF toolkit (not served by any registry): a form field's widget annotation. */
public class PDFAnnotationWidget extends PDFAnnotation {
    PDFAnnotationWidget(PDFPage page, PDAnnotation annotation) {
        super(page, annotation);
    }

    /** True when the widget dictionary is the field itself (it carries the field's name). */
    public boolean isField() {
        return getPDAnnotation().getCOSObject().containsKey(COSName.T);
    }

    public PDFField getField() {
        PDAcroForm form = getPage().getPDFDocument().getPDDocument().getDocumentCatalog().getAcroForm();
        if (form == null)
            return null;
        for (PDField field : form.getFieldTree())
            if (field instanceof PDTerminalField && ((PDTerminalField) field).getWidgets().stream()
                    .anyMatch(w -> w.getCOSObject() == getPDAnnotation().getCOSObject()))
                return new PDFField(getPage().getPDFDocument(), field);
        return null;
    }
}
