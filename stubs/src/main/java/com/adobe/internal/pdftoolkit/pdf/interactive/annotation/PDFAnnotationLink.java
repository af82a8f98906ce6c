package com.adobe.internal.pdftoolkit.pdf.interactive.annotation;

import com.adobe.internal.pdftoolkit.pdf.page.PDFPage;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotation;

/** Stand-in for the maker's PDF toolkit (not served by any registry): a link annotation. */
public class PDFAnnotationLink extends PDFAnnotation {
    PDFAnnotationLink(PDFPage page, PDAnnotation annotation) {
        super(page, annotation);
    }
}
