/*
 * Keeps its message in the public mesg field rather than passing it to the superclass, and can
 * also carry the cause.
 */
package coldfusion.document.webkit;

import coldfusion.runtime.ApplicationException;

/** The keys that sign this server in to the PDF generation services could not be set up. */
public class PDFgServiceManagerSetupException extends ApplicationException {
	private static final long serialVersionUID = 1L;
	public String mesg;

	public PDFgServiceManagerSetupException(String message) {
		this.mesg = message;
	}

	public PDFgServiceManagerSetupException(String message, Throwable cause) {
		super(cause);
		this.mesg = message;
	}
}
