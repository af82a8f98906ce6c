package com.adobe.internal.pdftoolkit.core.exceptions;

/** Stand-in for an exception of the maker's PDF toolkit (not served by any registry); unchecked here. */
public class PDFFontException extends PDFException {
    public PDFFontException() {
    }

    public PDFFontException(String message) {
        super(message);
    }

    public PDFFontException(String message, Throwable cause) {
        super(message, cause);
    }

    public PDFFontException(Throwable cause) {
        super(cause);
    }
}
