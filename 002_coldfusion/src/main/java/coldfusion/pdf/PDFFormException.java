/*
 * An application exception for form errors whose text is kept in the public mesg field, filled
 * from the given message or from the cause's message.
 */
package coldfusion.pdf;

import coldfusion.runtime.ApplicationException;

/** An error while filling a PDF form or reading its data; mesg holds the text when one is given. */
public class PDFFormException extends ApplicationException {
    private static final long serialVersionUID = 1L;

    public String mesg = "";

    public PDFFormException() {
        super();
    }

    public PDFFormException(String message) {
        mesg = message;
    }

    public PDFFormException(Throwable rootCause) {
        super(rootCause);
        // String.valueOf turns a cause without a message into the text "null", so mesg is not left
        // null.
        mesg = String.valueOf(rootCause.getMessage());
    }

    public PDFFormException(Throwable rootCause, String message) {
        super(rootCause);
        mesg = message;
    }
}
