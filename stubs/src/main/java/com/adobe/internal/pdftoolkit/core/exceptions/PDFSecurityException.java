package com.adobe.internal.pdftoolkit.core.exceptions;

/** Stand-in for an exception of the maker's PDF toolkit (not served by any registry); unchecked here. */
public class PDFSecurityException extends PDFException {
    public PDFSecurityException() {
    }

    public PDFSecurityException(String message) {
        super(message);
    }

    public PDFSecurityException(String message, Throwable cause) {
        super(message, cause);
    }

    public PDFSecurityException(Throwable cause) {
        super(cause);
    }
}
