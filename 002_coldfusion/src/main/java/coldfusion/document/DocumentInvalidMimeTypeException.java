/*
 * Application exception whose only extra data is the MIME type string passed in, kept in the
 * public mimeType field.
 */
package coldfusion.document;

import coldfusion.runtime.ApplicationException;

public class DocumentInvalidMimeTypeException extends ApplicationException {

	private static final long serialVersionUID = 1L;
	public String mimeType;
	
	public DocumentInvalidMimeTypeException(String mimeType) {
		super();
		this.mimeType = mimeType;
	}
}
