/*
 * Pages are copied into the wrapped PDFBox document with importPage and then moved within its page
 * tree. Bookmark removal walks the outline depth first and splices matching items out of their
 * sibling chain.
 */
package com.adobe.internal.pdftoolkit.services.manipulations;

import com.adobe.internal.pdftoolkit.core.exceptions.PDFIOException;
import com.adobe.internal.pdftoolkit.pdf.document.PDFDocument;
import com.adobe.internal.pdftoolkit.pdf.document.PDFOpenOptions;
import com.adobe.internal.pdftoolkit.pdf.page.PDFPage;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import org.apache.pdfbox.multipdf.PDFMergerUtility;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageTree;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDDocumentOutline;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDOutlineItem;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDOutlineNode;

/** Stand-in for the maker's PDF toolkit (not served by any registry): page operations on a document (append, insert, extract, delete) done with PDFBox. */
public class PMMService {
    private final PDFDocument document;

    public PMMService(PDFDocument document) {
        this.document = document;
    }

    /** Appends all pages of source; with bookmarks, the source's bookmarks and form come along. */
    public void appendPages(PDFDocument source, Object label, PMMOptions options) {
        try {
            if (options != null && options.includesBookmarks()) {
                new PDFMergerUtility().appendDocument(document.getPDDocument(), source.getPDDocument());
            } else {
                for (PDPage page : source.getPDDocument().getPages())
                    document.getPDDocument().importPage(page);
            }
        } catch (IOException e) {
            throw new PDFIOException(e.getMessage(), e);
        }
    }

    /** Inserts all pages of source after the page "after", or before the first page when it is null. */
    public void insertPages(PDFDocument source, PDFPage after, Object label, PMMOptions options) {
        List<PDPage> pages = new ArrayList<>();
        source.getPDDocument().getPages().forEach(pages::add);
        insert(pages, after);
    }

    /** Inserts count pages of first's document, from first on, after the page "after" (null: before the first page). */
    public void insertPages(PDFPage after, PDFPage first, int count, Object label, PMMOptions options) {
        PDPageTree sourcePages = first.getPDFDocument().getPDDocument().getPages();
        int start = sourcePages.indexOf(first.getPDPage());
        List<PDPage> pages = new ArrayList<>();
        // Pages past the end of the source are skipped, so count may be larger than the number of
        // pages that remain.
        for (int i = start; i < start + count && i < sourcePages.getCount(); i++)
            pages.add(sourcePages.get(i));
        insert(pages, after);
    }

    private void insert(List<PDPage> pages, PDFPage after) {
        PDDocument target = document.getPDDocument();
        PDPage previous = after == null ? null : after.getPDPage();
        for (PDPage page : pages) {
            PDPage imported = importPage(target, page);
            // importPage appends at the end, so the copy is taken out and put back at the wanted
            // place; each page then becomes the anchor for the next one, which keeps the source
            // order.
            target.getPages().remove(imported);
            if (previous == null && target.getNumberOfPages() > 0)
                target.getPages().insertBefore(imported, target.getPage(0));
            else if (previous == null)
                target.addPage(imported);
            else
                target.getPages().insertAfter(imported, previous);
            previous = imported;
        }
    }

    private static PDPage importPage(PDDocument target, PDPage page) {
        try {
            return target.importPage(page);
        } catch (IOException e) {
            throw new PDFIOException(e.getMessage(), e);
        }
    }

    /** Deletes count pages from first on. */
    public void deletePages(PDFPage first, int count) {
        PDPageTree pages = document.getPDDocument().getPages();
        int start = pages.indexOf(first.getPDPage());
        // Each removal shifts the later pages down, so the same index is removed count times.
        for (int i = 0; i < count; i++)
            pages.remove(start);
    }

    /** A new document with copies of the pages. */
    public PDFDocument extractPages(PDFPage[] pages, PMMOptions options, PDFOpenOptions openOptions) {
        PDDocument extracted = new PDDocument();
        for (PDFPage page : pages)
            if (page != null)
                importPage(extracted, page.getPDPage());
        return PDFDocument.newInstance(extracted);
    }

    /** Removes the bookmarks that lead to the pages. */
    public void deleteBookmarks(PDFPage[] pages) {
        PDDocumentOutline outline = document.getPDDocument().getDocumentCatalog().getDocumentOutline();
        if (outline == null)
            return;
        Set<Object> targets = new HashSet<>();
        for (PDFPage page : pages)
            if (page != null)
                targets.add(page.getPDPage().getCOSObject());
        removeItems(outline, targets);
    }

    private void removeItems(PDOutlineNode node, Set<Object> targets) {
        List<PDOutlineItem> children = new ArrayList<>();
        node.children().forEach(children::add);
        for (PDOutlineItem item : children) {
            removeItems(item, targets);
            try {
                PDPage page = item.findDestinationPage(document.getPDDocument());
                if (page != null && targets.contains(page.getCOSObject()))
                    unlink(node, item);
            } catch (IOException e) {
                throw new PDFIOException(e.getMessage(), e);
            }
        }
    }

    private static void unlink(PDOutlineNode parent, PDOutlineItem item) {
        PDOutlineItem previous = item.getPreviousSibling(), next = item.getNextSibling();
        org.apache.pdfbox.cos.COSDictionary p = parent.getCOSObject();
        if (previous == null)
            p.setItem(org.apache.pdfbox.cos.COSName.FIRST, next == null ? null : next.getCOSObject());
        else
            previous.getCOSObject().setItem(org.apache.pdfbox.cos.COSName.NEXT, next == null ? null : next.getCOSObject());
        if (next == null)
            p.setItem(org.apache.pdfbox.cos.COSName.LAST, previous == null ? null : previous.getCOSObject());
        else
            next.getCOSObject().setItem(org.apache.pdfbox.cos.COSName.PREV, previous == null ? null : previous.getCOSObject());
    }
}
