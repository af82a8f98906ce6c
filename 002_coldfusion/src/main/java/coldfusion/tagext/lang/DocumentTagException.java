/*
 * Wraps any failure other than an application exception in cfdocument as an ApplicationException,
 * keeping the failure as its cause.
 */
package coldfusion.tagext.lang;

import coldfusion.runtime.ApplicationException;

/**
 * A cfdocument tag failed making its document.
 */
public class DocumentTagException extends ApplicationException {
    private static final long serialVersionUID = 1L;

    public DocumentTagException(Throwable cause) {
        super(cause);
    }
}
