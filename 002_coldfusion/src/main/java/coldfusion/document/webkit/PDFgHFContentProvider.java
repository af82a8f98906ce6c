package coldfusion.document.webkit;

/**
 * This is a content provider for PDFg header or footer module .
 */
public interface PDFgHFContentProvider {
	/**
	 * HEADER and FOOTER tell the two regions apart.
	 */
	public final static int HEADER = 0;
	public final static int FOOTER = 1;
	public String getContent(int currPageNo, int totalPageCount) throws Throwable;
}
