package com.adobe.internal.pdftoolkit.core.exceptions;

/** Stand-in for an exception of the maker's PDF toolkit (not served by any registry); unchecked here. */
public class PDFSecurityAuthorizationException extends PDFSecurityException {
    public PDFSecurityAuthorizationException() {
    }

    public PDFSecurityAuthorizationException(String message) {
        super(message);
    }

    public PDFSecurityAuthorizationException(String message, Throwable cause) {
        super(message, cause);
    }

    public PDFSecurityAuthorizationException(Throwable cause) {
        super(cause);
    }
}
