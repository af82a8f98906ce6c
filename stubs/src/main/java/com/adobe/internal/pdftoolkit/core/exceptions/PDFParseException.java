package com.adobe.internal.pdftoolkit.core.exceptions;

/** Stand-in for an exception of the maker's PDF toolkit (not served by any registry); unchecked here. */
public class PDFParseException extends PDFException {
    public PDFParseException() {
    }

    public PDFParseException(String message) {
        super(message);
    }

    public PDFParseException(String message, Throwable cause) {
        super(message, cause);
    }

    public PDFParseException(Throwable cause) {
        super(cause);
    }
}
