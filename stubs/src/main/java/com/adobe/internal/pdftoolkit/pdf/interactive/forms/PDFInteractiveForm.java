package com.adobe.internal.pdftoolkit.pdf.interactive.forms;

import com.adobe.internal.pdftoolkit.pdf.document.PDFDocument;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import org.apache.pdfbox.pdmodel.interactive.form.PDAcroForm;
import org.apache.pdfbox.pdmodel.interactive.form.PDField;
import org.apache.pdfbox.pdmodel.interactive.form.PDTerminalField;

/** Stand-in for the maker's PDF toolkit (not served by any registry): the document's AcroForm. */
public class PDFInteractiveForm {
    private final PDFDocument document;
    private final PDAcroForm form;

    public PDFInteractiveForm(PDFDocument document, PDAcroForm form) {
        this.document = document;
        this.form = form;
    }

    public PDAcroForm getPDAcroForm() {
        return form;
    }

    public boolean hasXFA() {
        return form.hasXFA();
    }

    public boolean getNeedAppearances() {
        return form.getNeedAppearances();
    }

    public void setNeedAppearances(boolean need) {
        form.setNeedAppearances(need);
    }

    /** The top-level fields. */
    public Iterator<PDFField> iterator() {
        return wrap(form.getFields());
    }

    /** All fields; with terminalOnly, only those that hold values. */
    public Iterator<PDFField> iterator(boolean terminalOnly) {
        List<PDField> fields = new ArrayList<>();
        for (PDField field : form.getFieldTree())
            if (!terminalOnly || field instanceof PDTerminalField)
                fields.add(field);
        return wrap(fields);
    }

    private Iterator<PDFField> wrap(List<PDField> fields) {
        List<PDFField> list = new ArrayList<>();
        for (PDField field : fields)
            list.add(new PDFField(document, field));
        return list.iterator();
    }
}
