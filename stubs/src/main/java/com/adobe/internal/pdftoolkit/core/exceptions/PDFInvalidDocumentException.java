package com.adobe.internal.pdftoolkit.core.exceptions;

/** Stand-in for an exception of the maker's PDF toolkit (not served by any registry); unchecked here. */
public class PDFInvalidDocumentException extends PDFException {
    public PDFInvalidDocumentException() {
    }

    public PDFInvalidDocumentException(String message) {
        super(message);
    }

    public PDFInvalidDocumentException(String message, Throwable cause) {
        super(message, cause);
    }

    public PDFInvalidDocumentException(Throwable cause) {
        super(cause);
    }
}
