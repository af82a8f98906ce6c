package org.jpedal.exception;

/** Stand-in for JPedal (a commercial PDF viewer library, not served by any registry): a PDF error. */
public class PdfException extends Exception {
    public PdfException(String message) {
        super(message);
    }

    public PdfException(String message, Throwable cause) {
        super(message, cause);
    }
}
