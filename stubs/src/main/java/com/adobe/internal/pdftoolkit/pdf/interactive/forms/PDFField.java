package com.adobe.internal.pdftoolkit.pdf.interactive.forms;

import com.adobe.internal.pdftoolkit.pdf.document.PDFDocument;
import com.adobe.internal.pdftoolkit.pdf.interactive.action.PDFAdditionalActions;
import com.adobe.internal.pdftoolkit.pdf.interactive.action.PDFAdditionalActionsField;
import com.adobe.internal.pdftoolkit.pdf.interactive.annotation.PDFAnnotation;
import com.adobe.internal.pdftoolkit.pdf.interactive.annotation.PDFAnnotationIterator;
import com.adobe.internal.pdftoolkit.pdf.page.PDFPage;
import java.util.ArrayList;
import java.util.List;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationWidget;
import org.apache.pdfbox.pdmodel.interactive.form.PDField;
import org.apache.pdfbox.pdmodel.interactive.form.PDTerminalField;

/** Stand-in for the maker's PDF toolkit (not served by any registry): a form field. */
public class PDFField extends PDFFieldNode {
    public PDFField(PDFDocument document, PDField field) {
        super(document, field);
    }

    public PDFFieldNode getNode() {
        return this;
    }

    /** The field's additional actions, or null. */
    public PDFAdditionalActions getAdditionalActions() {
        COSDictionary aa = field.getCOSObject().getCOSDictionary(COSName.AA);
        return aa == null ? null : new PDFAdditionalActionsField(aa);
    }

    /** The field's widgets, or null when it has none. */
    public PDFAnnotationIterator getAnnotationsIterator() {
        if (!(field instanceof PDTerminalField))
            return null;
        List<PDFAnnotation> list = new ArrayList<>();
        for (PDAnnotationWidget widget : ((PDTerminalField) field).getWidgets()) {
            PDPage page = widget.getPage();
            list.add(PDFAnnotation.getInstance(page == null ? null : new PDFPage(document, page), widget));
        }
        return new PDFAnnotationIterator(list);
    }
}
