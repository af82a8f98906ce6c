/*
 * Application exception whose only extra data is the filename passed in, kept in the public
 * filename field.
 */
package coldfusion.document;

import coldfusion.runtime.ApplicationException;

public class DocumentFileExistsException extends ApplicationException {

	private static final long serialVersionUID = 1L;
	public String filename = "";
	public DocumentFileExistsException(String filename) {
		super();
		this.filename = filename;
	}
}
