/*
 * An application error that keeps its text in the public message field; the parent exception gets
 * no message.
 */
package coldfusion.document;

import coldfusion.runtime.ApplicationException;

/**
 * A PowerPoint file could not be read or its slides written.
 */
public class PowerPointReaderException extends ApplicationException {
    private static final long serialVersionUID = 1L;
    public String message;

    public PowerPointReaderException(String message) {
        this.message = message;
    }
}
