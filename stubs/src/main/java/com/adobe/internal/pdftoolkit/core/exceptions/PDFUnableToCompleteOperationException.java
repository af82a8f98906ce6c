package com.adobe.internal.pdftoolkit.core.exceptions;

/** Stand-in for an exception of the maker's PDF toolkit (not served by any registry); unchecked here. */
public class PDFUnableToCompleteOperationException extends PDFException {
    public PDFUnableToCompleteOperationException() {
    }

    public PDFUnableToCompleteOperationException(String message) {
        super(message);
    }

    public PDFUnableToCompleteOperationException(String message, Throwable cause) {
        super(message, cause);
    }

    public PDFUnableToCompleteOperationException(Throwable cause) {
        super(cause);
    }
}
