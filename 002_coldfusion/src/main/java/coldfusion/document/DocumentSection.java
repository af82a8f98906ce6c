/*
 * Holds the printer and page format of one rendered viewport, together with settings for
 * bookmarks, page shifting and section page counts, and prints through the document's writer.
 * print runs once per printer page: it starts a document page, adds the section bookmark if called
 * for, draws the page onto a fresh Graphics2D sized to the page format, and saves the writer
 * state. The page shift and the section total are only stored here for other code to read.
 */
package coldfusion.document;

import coldfusion.document.spi.DocumentProperties;
import coldfusion.document.spi.DocumentWriter;
import coldfusion.document.spi.PageNoCallbackHandler;

import ice.storm.StormBase;
import ice.storm.StormPrinter;
import ice.storm.Viewport;
import ice.storm.print.StormPageFormat;

import java.awt.Graphics2D;

/**
 * The printed pages of one rendered viewport (a whole document, or one cfdocumentsection): print
 * starts a page of the document for each page of the printer and prints it there.
 */
public class DocumentSection {
    private final StormPrinter printer;
    private final StormPageFormat pageFormat;
    private final DocumentProperties docProps;
    private PageNoCallbackHandler pageNoCallbackHandler;
    private int shiftPageCount;
    private boolean bookmarksEnabled;
    private String sectionName;
    private int sectiontotalpagecount;

    public DocumentSection(StormBase storm, Viewport viewport, StormPrinter printer, StormPageFormat pageFormat,
            DocumentProperties docProps) {
        this(printer, pageFormat, docProps);
    }

    public DocumentSection(StormPrinter printer, StormPageFormat pageFormat, DocumentProperties docProps) {
        this.printer = printer;
        this.pageFormat = pageFormat;
        this.docProps = docProps;
    }

    /** The number of pages of the document before this section. */
    public void shiftPageCount(int shiftPageCount) {
        this.shiftPageCount = shiftPageCount;
    }

    public int getShiftPageCount() {
        return shiftPageCount;
    }

    public void setBookmarksEnabled(boolean bookmarksEnabled) {
        this.bookmarksEnabled = bookmarksEnabled;
    }

    public void setDocumentSectionName(String sectionName) {
        this.sectionName = sectionName;
    }

    public void setPageNoCallbackHandler(PageNoCallbackHandler pageNoCallbackHandler) {
        this.pageNoCallbackHandler = pageNoCallbackHandler;
    }

    public void setSectiontotalpagecount(int sectiontotalpagecount) {
        this.sectiontotalpagecount = sectiontotalpagecount;
    }

    public int getSectiontotalpagecount() {
        return sectiontotalpagecount;
    }

    /** Prints every page; a named section with bookmarks on gets an outline entry at its first page. */
    public void print() throws Exception {
        CFDocument document = docProps.getDocument();
        DocumentWriter writer = docProps.getWriter();
        // The count is asked for once; a printer reporting 0 pages prints nothing and leaves the
        // document's page count unchanged.
        int pageCount = printer.getPageCount();
        for (int i = 0; i < pageCount; i++) {
            // The page is started before drawing, so CFDocument's count already holds this page's
            // number while it prints.
            document.newPage();
            // Only the section's first page gets the bookmark, so the bookmark points to where the
            // section begins.
            if (i == 0 && bookmarksEnabled && sectionName != null)
                writer.addBookmark(sectionName);
            Graphics2D g = writer.createGraphics((float) pageFormat.getPageWidth(), (float) pageFormat.getPageHeight(),
                    docProps.getPageLayout().getMargin());
            try {
                // i is the printer's own page index, counted from 0, not the document page number.
                printer.print(g, i);
            } finally {
                g.dispose();
                writer.saveState();
            }
        }
    }
}
