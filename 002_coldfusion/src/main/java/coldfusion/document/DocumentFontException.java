/*
 * Application exception wrapping a font loading failure as its cause, together with the font file
 * path.
 */
package coldfusion.document;

import coldfusion.runtime.ApplicationException;

public class DocumentFontException extends ApplicationException {
	private static final long serialVersionUID = 1L;
	public String path = null;
	
	public DocumentFontException(String path, Throwable ex) {
		super(ex);
		this.path = path;
	}
}
