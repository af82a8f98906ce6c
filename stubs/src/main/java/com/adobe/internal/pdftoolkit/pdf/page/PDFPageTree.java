package com.adobe.internal.pdftoolkit.pdf.page;

import com.adobe.internal.pdftoolkit.pdf.document.PDFDocument;
import com.adobe.internal.pdftoolkit.pdf.interactive.annotation.PDFAnnotation;
import com.adobe.internal.pdftoolkit.pdf.interactive.annotation.PDFAnnotationIterator;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import org.apache.pdfbox.pdmodel.PDPage;

/** Stand-in for the maker's PDF toolkit (not served by any registry): the pages of a document. */
public class PDFPageTree implements Iterable<PDFPage> {
    private final PDFDocument document;

    public PDFPageTree(PDFDocument document) {
        this.document = document;
    }

    /** Makes page the document's first page. */
    public static PDFPageTree newInstance(PDFDocument document, PDFPage page) {
        document.getPDDocument().addPage(page.getPDPage());
        return new PDFPageTree(document);
    }

    public int getNumPages() {
        return document.getPDDocument().getNumberOfPages();
    }

    public int size() {
        return getNumPages();
    }

    /** The page at index, from 0. */
    public PDFPage getPage(int index) {
        return new PDFPage(document, document.getPDDocument().getPage(index));
    }

    public Object get(int index) {
        return getPage(index);
    }

    public Iterator<PDFPage> iterator() {
        List<PDFPage> pages = new ArrayList<>();
        for (PDPage page : document.getPDDocument().getPages())
            pages.add(new PDFPage(document, page));
        return pages.iterator();
    }

    public Object[] toArray() {
        List<PDFPage> pages = new ArrayList<>();
        iterator().forEachRemaining(pages::add);
        return pages.toArray();
    }

    /** The annotations of every page. */
    public PDFAnnotationIterator getAnnotationsIterator() {
        List<PDFAnnotation> all = new ArrayList<>();
        for (PDFPage page : this)
            page.getAnnotationsIterator().forEachRemaining(all::add);
        return new PDFAnnotationIterator(all);
    }
}
