package com.adobe.internal.pdftoolkit.pdf.interactive.annotation;

import com.adobe.internal.pdftoolkit.core.exceptions.PDFIOException;
import com.adobe.internal.pdftoolkit.pdf.document.PDFDocument;
import java.io.IOException;
import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSFloat;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotation;

/** Stand-in for the maker's PDF toolkit (not served by any registry): a redaction mark (a Redact annotation); RedactionProcessor applies the marks. */
public class PDFAnnotationRedaction extends PDFAnnotation {
    private PDFAnnotationRedaction(PDAnnotation annotation) {
        super(null, annotation);
    }

    public static PDFAnnotationRedaction newInstance(PDFDocument document) {
        COSDictionary dict = new COSDictionary();
        dict.setName(COSName.TYPE, "Annot");
        dict.setName(COSName.SUBTYPE, "Redact");
        try {
            return new PDFAnnotationRedaction(PDAnnotation.createAnnotation(dict));
        } catch (IOException e) {
            throw new PDFIOException(e.getMessage(), e);
        }
    }

    public void setQuadPoints(double[] points) {
        COSArray array = new COSArray();
        for (double p : points)
            array.add(new COSFloat((float) p));
        getPDAnnotation().getCOSObject().setItem(COSName.QUADPOINTS, array);
    }

    public void setInteriorColor(double r, double g, double b) {
        COSArray array = new COSArray();
        for (double c : new double[] {r, g, b})
            array.add(new COSFloat((float) c));
        getPDAnnotation().getCOSObject().setItem(COSName.IC, array);
    }
}
