/*
 * Groups the service errors as nested application exceptions, each type standing for one next
 * step. Only the conversion error carries text, in its public mesg field.
 */
package coldfusion.document.webkit;

import coldfusion.runtime.ApplicationException;

/** The errors of the PDF generation services, by what the caller does next. */
public class PDFgErrorHandler {

	/** The service did not answer its verification. */
	public static class ConnectionVerificationFailedException extends ApplicationException {
		private static final long serialVersionUID = 1L;
	}

	/** The service could not take the request now: the caller tries another one once. */
	public static class ServiceManagerRetryException extends ApplicationException {
		private static final long serialVersionUID = 1L;
	}

	/** The service doesn't know this server's session (it restarted): the caller registers again. */
	public static class ServiceManagerReRegisterException extends ApplicationException {
		private static final long serialVersionUID = 1L;
	}

	/** The service failed to make the PDF. */
	public static class ServiceManagerConversionException extends ApplicationException {
		private static final long serialVersionUID = 1L;
		/**
		 * Set by both constructors; neither passes a message to the parent exception.
		 */
		public String mesg;

		public ServiceManagerConversionException(String message) {
			this.mesg = message;
		}

		public ServiceManagerConversionException(Throwable cause, String url) {
			super(cause);
			// cause.getMessage() may be null, in which case the word null appears in the text.
			this.mesg = "The PDF generation service " + url + " failed: " + cause.getMessage();
		}
	}
}
