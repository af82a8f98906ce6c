/*
 * Signals a PDF document variable that cannot be used; it carries no details.
 */
package coldfusion.pdf;

/** A PDF variable whose document is closed or was never read. */
public class PDFInvalidDocumentVariableException extends PDFDocException {
    public PDFInvalidDocumentVariableException() {
        super();
    }
}
