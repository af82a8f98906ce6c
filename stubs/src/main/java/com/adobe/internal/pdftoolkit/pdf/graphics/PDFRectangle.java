package com.adobe.internal.pdftoolkit.pdf.graphics;

import com.adobe.internal.pdftoolkit.core.types.ASRectangle;
import com.adobe.internal.pdftoolkit.pdf.document.PDFDocument;
import org.apache.pdfbox.pdmodel.common.PDRectangle;

/** Stand-in for the maker's PDF toolkit (not served by any registry): a page box. */
public class PDFRectangle {
    private final PDFDocument document;
    private final ASRectangle rectangle;

    private PDFRectangle(PDFDocument document, ASRectangle rectangle) {
        this.document = document;
        this.rectangle = rectangle;
    }

    public static PDFRectangle newInstance(PDFDocument document, ASRectangle rectangle) {
        return new PDFRectangle(document, rectangle);
    }

    public static PDFRectangle newInstance(PDFDocument document, double llx, double lly, double urx, double ury) {
        return new PDFRectangle(document, new ASRectangle(llx, lly, urx, ury));
    }

    public static PDFRectangle newInstance(PDFDocument document, PDRectangle box) {
        return box == null ? null : newInstance(document, box.getLowerLeftX(), box.getLowerLeftY(), box.getUpperRightX(), box.getUpperRightY());
    }

    public PDFDocument getPDFDocument() {
        return document;
    }

    public ASRectangle getRectangle() {
        return rectangle;
    }

    /** llx, lly, urx, ury. */
    public double[] getValues() {
        return rectangle.getValues();
    }

    public PDRectangle toPDRectangle() {
        return new PDRectangle((float) rectangle.left(), (float) rectangle.bottom(), (float) rectangle.width(), (float) rectangle.height());
    }
}
