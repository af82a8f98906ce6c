/*
 * Gives the header or footer HTML for each page from its page and section numbers, plus the
 * charset of that HTML.
 */
package coldfusion.document.spi;

/**
 * The HTML of a page's header or footer, for the page numbers given.
 */
public interface HeaderFooterContentProvider {
    String getContent(int currPageNo, int totalPageCount, int sectionPageNo, int totalSectionPageCount) throws Throwable;

    String getCharset();
}
