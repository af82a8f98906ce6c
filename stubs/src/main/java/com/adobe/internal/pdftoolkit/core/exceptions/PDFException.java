package com.adobe.internal.pdftoolkit.core.exceptions;

/** Stand-in for an exception of the maker's PDF toolkit (not served by any registry); unchecked here. */
public class PDFException extends RuntimeException {
    public PDFException() {
    }

    public PDFException(String message) {
        super(message);
    }

    public PDFException(String message, Throwable cause) {
        super(message, cause);
    }

    public PDFException(Throwable cause) {
        super(cause);
    }
}
