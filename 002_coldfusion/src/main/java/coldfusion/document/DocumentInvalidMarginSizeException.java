/*
 * Application exception built from an InvalidMarginException, keeping it as the cause and copying
 * its margin size and page size strings.
 */
package coldfusion.document;

import coldfusion.runtime.ApplicationException;

public class DocumentInvalidMarginSizeException extends ApplicationException {

	private static final long serialVersionUID = 1L;
	private String marginsize;
	private String pagesize;

	public DocumentInvalidMarginSizeException(DocumentMargin.InvalidMarginException ex) {
		super(ex);
		marginsize = ex.getMarginsize();
		pagesize = ex.getPagesize();
	}

	public String getMarginsize() {
		return marginsize;
	}

	public String getPagesize() {
		return pagesize;
	}
}
