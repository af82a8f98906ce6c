package com.adobe.internal.pdftoolkit.pdf.interactive.annotation;

import com.adobe.internal.pdftoolkit.core.exceptions.PDFIOException;
import java.io.IOException;
import java.util.Iterator;
import java.util.List;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotation;

/** Stand-in for the maker's PDF toolkit (not served by any registry): walks annotations; remove() takes the last one off its page. */
public class PDFAnnotationIterator implements Iterator<PDFAnnotation> {
    private final Iterator<PDFAnnotation> annotations;
    private PDFAnnotation last;

    public PDFAnnotationIterator(List<PDFAnnotation> annotations) {
        this.annotations = annotations.iterator();
    }

    public boolean hasNext() {
        return annotations.hasNext();
    }

    public PDFAnnotation next() {
        return last = annotations.next();
    }

    public void remove() {
        try {
            List<PDAnnotation> onPage = last.getPage().getPDPage().getAnnotations();
            onPage.removeIf(a -> a.getCOSObject() == last.getPDAnnotation().getCOSObject());
            last.getPage().getPDPage().setAnnotations(onPage);
        } catch (IOException e) {
            throw new PDFIOException(e.getMessage(), e);
        }
    }
}
