package com.adobe.internal.pdftoolkit.pdf.interactive.annotation;

import com.adobe.internal.pdftoolkit.core.types.ASName;
import com.adobe.internal.pdftoolkit.pdf.document.PDFObject;
import com.adobe.internal.pdftoolkit.pdf.page.PDFPage;
import com.adobe.internal.pdftoolkit.pdf.interactive.action.PDFAction;
import com.adobe.internal.pdftoolkit.pdf.interactive.action.PDFAdditionalActions;
import com.adobe.internal.pdftoolkit.pdf.interactive.action.PDFAdditionalActionsField;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotation;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationLink;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationWidget;

/** Stand-in for the maker's PDF toolkit (not served by any registry): an annotation of a page, a PDFBox annotation. */
public class PDFAnnotation extends PDFObject {
    private PDFPage page;
    private final PDAnnotation annotation;

    protected PDFAnnotation(PDFPage page, PDAnnotation annotation) {
        this.page = page;
        this.annotation = annotation;
    }

    public static PDFAnnotation getInstance(PDFPage page, PDAnnotation annotation) {
        if (annotation instanceof PDAnnotationWidget)
            return new PDFAnnotationWidget(page, annotation);
        if (annotation instanceof PDAnnotationLink)
            return new PDFAnnotationLink(page, annotation);
        return new PDFAnnotation(page, annotation);
    }

    public PDAnnotation getPDAnnotation() {
        return annotation;
    }

    PDFPage getPage() {
        return page;
    }

    void setPage(PDFPage page) {
        this.page = page;
    }

    public ASName getSubtype() {
        return annotation.getSubtype() == null ? null : ASName.create(annotation.getSubtype());
    }

    public String getID() {
        return annotation.getAnnotationName();
    }

    public void setRect(double llx, double lly, double urx, double ury) {
        annotation.setRectangle(new PDRectangle((float) llx, (float) lly, (float) (urx - llx), (float) (ury - lly)));
    }

    public void setContents(String contents) {
        annotation.setContents(contents);
    }

    /** The action the annotation runs, or null. */
    public PDFAction getAction() {
        COSDictionary action = annotation.getCOSObject().getCOSDictionary(COSName.A);
        return action == null ? null : PDFAction.getInstance(action);
    }

    /** The additional actions, or null. */
    public PDFAdditionalActions getAdditionalActions() {
        COSDictionary aa = annotation.getCOSObject().getCOSDictionary(COSName.AA);
        return aa == null ? null : new PDFAdditionalActionsField(aa);
    }
}
