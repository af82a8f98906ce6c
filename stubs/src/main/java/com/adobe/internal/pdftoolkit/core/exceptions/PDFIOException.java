package com.adobe.internal.pdftoolkit.core.exceptions;

/** Stand-in for an exception of the maker's PDF toolkit (not served by any registry); unchecked here. */
public class PDFIOException extends PDFException {
    public PDFIOException() {
    }

    public PDFIOException(String message) {
        super(message);
    }

    public PDFIOException(String message, Throwable cause) {
        super(message, cause);
    }

    public PDFIOException(Throwable cause) {
        super(cause);
    }
}
