package com.adobe.internal.pdftoolkit.pdf.interactive.annotation;

import com.adobe.internal.pdftoolkit.pdf.document.PDFDocument;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotation;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationRubberStamp;

/** Stand-in for the maker's PDF toolkit (not served by any registry): a rubber stamp annotation. */
public class PDFAnnotationStamp extends PDFAnnotation {
    private PDFAnnotationStamp(PDAnnotation annotation) {
        super(null, annotation);
    }

    public static PDFAnnotationStamp newInstance(PDFDocument document) {
        return new PDFAnnotationStamp(new PDAnnotationRubberStamp());
    }

    public void setIconName(String name) {
        ((PDAnnotationRubberStamp) getPDAnnotation()).setName(name);
    }

    public void setOpacity(double opacity) {
        ((PDAnnotationRubberStamp) getPDAnnotation()).setConstantOpacity((float) opacity);
    }

    public void setRotation(int rotation) {
        getPDAnnotation().getCOSObject().setInt(COSName.ROTATE, rotation);
    }
}
