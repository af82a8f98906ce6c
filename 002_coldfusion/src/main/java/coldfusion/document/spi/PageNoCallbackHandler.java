/*
 * Receives the current and total page numbers, both for the whole document and within the section,
 * as pages print.
 */
package coldfusion.document.spi;

/**
 * Told the page numbers of the page being printed, before its header and footer are made.
 */
public interface PageNoCallbackHandler {
    void setCurrentPageNumber(int currPage);

    void setTotalPageCount(int totalPageCount);

    void setTotalSectionPageCount(int totalSectionPageCount);

    void setCurrentSectionPageNumber(int currSectionPageCount);
}
