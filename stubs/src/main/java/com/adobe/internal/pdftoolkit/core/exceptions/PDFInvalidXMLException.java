package com.adobe.internal.pdftoolkit.core.exceptions;

/** Stand-in for an exception of the maker's PDF toolkit (not served by any registry); unchecked here. */
public class PDFInvalidXMLException extends PDFException {
    public PDFInvalidXMLException() {
    }

    public PDFInvalidXMLException(String message) {
        super(message);
    }

    public PDFInvalidXMLException(String message, Throwable cause) {
        super(message, cause);
    }

    public PDFInvalidXMLException(Throwable cause) {
        super(cause);
    }
}
