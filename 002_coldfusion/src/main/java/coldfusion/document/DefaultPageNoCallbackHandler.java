/*
 * Receives page numbering callbacks during export and writes each number as a string into the
 * given DocumentScope under a fixed upper-case key, overwriting the previous value.
 */
package coldfusion.document;

import coldfusion.document.spi.PageNoCallbackHandler;

public class DefaultPageNoCallbackHandler implements PageNoCallbackHandler{
	private DocumentScope docScope=null;

	public DefaultPageNoCallbackHandler(DocumentScope docscope) {
		docScope = docscope;
	}

	public void setCurrentPageNumber(int currPage) {
		// Stored as text, so page 3 becomes "3".
		docScope.put("CURRENTPAGENUMBER", String.valueOf(currPage));
	}

	public void setTotalPageCount(int totalPageCount) {
		docScope.put("TOTALPAGECOUNT", String.valueOf(totalPageCount));
	}

	public void setTotalSectionPageCount(int totalSectionPageCount) {
		docScope.put("TOTALSECTIONPAGECOUNT", String.valueOf(totalSectionPageCount));
	}

	public void setCurrentSectionPageNumber(int currSectionPageCount) {
		docScope.put("CURRENTSECTIONPAGENUMBER", String.valueOf(currSectionPageCount));
	}
}
