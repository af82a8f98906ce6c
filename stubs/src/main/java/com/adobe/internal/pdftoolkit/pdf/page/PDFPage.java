package com.adobe.internal.pdftoolkit.pdf.page;

import com.adobe.internal.pdftoolkit.core.exceptions.PDFIOException;
import com.adobe.internal.pdftoolkit.pdf.document.PDFContents;
import com.adobe.internal.pdftoolkit.pdf.document.PDFDocument;
import com.adobe.internal.pdftoolkit.pdf.document.PDFResources;
import com.adobe.internal.pdftoolkit.pdf.graphics.PDFRectangle;
import com.adobe.internal.pdftoolkit.pdf.graphics.PDFRotation;
import com.adobe.internal.pdftoolkit.pdf.interactive.annotation.PDFAnnotation;
import com.adobe.internal.pdftoolkit.pdf.interactive.annotation.PDFAnnotationIterator;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotation;

/** Stand-in for the maker's PDF toolkit (not served by any registry): a page, a PDFBox page of its document. */
public class PDFPage {
    private final PDFDocument document;
    private final PDPage page;

    public PDFPage(PDFDocument document, PDPage page) {
        this.document = document;
        this.page = page;
    }

    /** A new page of the given size; PDFPageTree.newInstance adds it to the document. */
    public static PDFPage newInstance(PDFDocument document, PDFRectangle mediaBox) {
        return new PDFPage(document, new PDPage(mediaBox.toPDRectangle()));
    }

    public PDPage getPDPage() {
        return page;
    }

    public PDFDocument getPDFDocument() {
        return document;
    }

    /** The page's place in its document, from 0. */
    public int getIndex() {
        return document.getPDDocument().getPages().indexOf(page);
    }

    public int getPageNumber() {
        return getIndex();
    }

    public PDFRectangle getMediaBox() {
        return PDFRectangle.newInstance(document, page.getMediaBox());
    }

    public void setMediaBox(PDFRectangle box) {
        page.setMediaBox(box.toPDRectangle());
    }

    /** The crop box as the page sets it or inherits it, else the media box. */
    public PDFRectangle getCropBox() {
        return PDFRectangle.newInstance(document, page.getCropBox());
    }

    public void setCropBox(PDFRectangle box) {
        page.setCropBox(box.toPDRectangle());
    }

    public PDFRotation getRotation() {
        return PDFRotation.getInstance(page.getRotation());
    }

    public void setRotation(PDFRotation rotation) {
        page.setRotation(rotation.getValue());
    }

    public PDFResources getResources() {
        return new PDFResources(document, page.getResources());
    }

    public void removeThumbnail() {
        page.getCOSObject().removeItem(COSName.getPDFName("Thumb"));
    }

    public PDFAnnotationIterator getAnnotationsIterator() {
        try {
            List<PDFAnnotation> list = new ArrayList<>();
            for (PDAnnotation a : page.getAnnotations())
                list.add(PDFAnnotation.getInstance(this, a));
            return new PDFAnnotationIterator(list);
        } catch (IOException e) {
            throw new PDFIOException(e.getMessage(), e);
        }
    }

    public void addAnnotation(PDFAnnotation annotation) {
        try {
            page.getAnnotations().add(annotation.getPDAnnotation());
        } catch (IOException e) {
            throw new PDFIOException(e.getMessage(), e);
        }
    }

    public void setContents(PDFContents contents) {
        page.setContents(contents.getPDStream());
    }

    public boolean equals(Object o) {
        return o instanceof PDFPage && ((PDFPage) o).page.getCOSObject() == page.getCOSObject();
    }

    public int hashCode() {
        return System.identityHashCode(page.getCOSObject());
    }
}
