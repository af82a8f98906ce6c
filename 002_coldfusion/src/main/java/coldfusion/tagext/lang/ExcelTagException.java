/*
 * Carries the underlying failure as its cause so that it reaches the page as an
 * ApplicationException.
 */
package coldfusion.tagext.lang;

import coldfusion.runtime.ApplicationException;

/** cfspreadsheet could not read or write its file. */
public class ExcelTagException extends ApplicationException {
    private static final long serialVersionUID = 1L;

    public ExcelTagException(Throwable cause) {
        super(cause);
    }
}
