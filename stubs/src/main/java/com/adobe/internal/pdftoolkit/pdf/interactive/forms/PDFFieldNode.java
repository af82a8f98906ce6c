package com.adobe.internal.pdftoolkit.pdf.interactive.forms;

import com.adobe.internal.pdftoolkit.core.exceptions.PDFIOException;
import com.adobe.internal.pdftoolkit.pdf.document.PDFDocument;
import com.adobe.internal.pdftoolkit.pdf.document.PDFObject;
import java.io.IOException;
import java.util.Collections;
import java.util.List;
import org.apache.pdfbox.pdmodel.interactive.form.PDChoice;
import org.apache.pdfbox.pdmodel.interactive.form.PDField;

/** Stand-in for the maker's PDF toolkit (not served by any registry): a node of the form field tree, a PDFBox field. */
public class PDFFieldNode extends PDFObject {
    protected final PDFDocument document;
    protected final PDField field;

    public PDFFieldNode(PDFDocument document, PDField field) {
        this.document = document;
        this.field = field;
    }

    public PDField getPDField() {
        return field;
    }

    /** The field's values, or null when it has none. */
    public List getValueList() {
        if (field instanceof PDChoice)
            return ((PDChoice) field).getValue();
        String value = field.getValueAsString();
        return value == null || value.isEmpty() ? null : Collections.singletonList(value);
    }

    /** Sets a choice field's values (none for an empty list). */
    public void setValueList(List values) {
        try {
            ((PDChoice) field).setValue(values);
        } catch (IOException e) {
            throw new PDFIOException(e.getMessage(), e);
        }
    }

    public void setStringValue(String value) {
        try {
            field.setValue(value);
        } catch (IOException e) {
            throw new PDFIOException(e.getMessage(), e);
        }
    }

    public String getQualifiedName() {
        return field.getFullyQualifiedName();
    }

    public boolean equals(Object o) {
        return o instanceof PDFFieldNode && ((PDFFieldNode) o).field.getCOSObject() == field.getCOSObject();
    }

    public int hashCode() {
        return System.identityHashCode(field.getCOSObject());
    }
}
