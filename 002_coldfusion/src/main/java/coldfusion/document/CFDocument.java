/*
 * Wraps an open iText Document and counts its pages. newPage asks for a fresh page on every call
 * except the first, and the total page count is set from outside so headers and footers can number
 * pages.
 */
package coldfusion.document;

import com.lowagie.text.Document;

/**
 * A document being printed: its pages are started one by one (newPage), and the page count of
 * the whole document is known before the first is printed, for headers and footers.
 */
public class CFDocument {
    private final Document document;
    private int pageNumber;
    private int totalPageCount;

    public CFDocument(Document document) {
        this.document = document;
    }

    /** Starts the next page; the first page is the one the open document already has. */
    public void newPage() {
        // On the first call pageNumber is 0, so no new page is asked for; the second and third
        // calls each add one, giving pages 1, 2 and 3.
        if (pageNumber > 0)
            document.newPage();
        pageNumber++;
    }

    /** The number of the page being printed, from 1. */
    public int getPageNumber() {
        return pageNumber;
    }

    public int getTotalPageCount() {
        return totalPageCount;
    }

    public void setTotalPageCount(int totalPageCount) {
        this.totalPageCount = totalPageCount;
    }

    public void close() {
        document.close();
    }
}
