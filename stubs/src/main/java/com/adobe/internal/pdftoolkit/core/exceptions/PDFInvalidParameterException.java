package com.adobe.internal.pdftoolkit.core.exceptions;

/** Stand-in for an exception of the maker's PDF toolkit (not served by any registry); unchecked here. */
public class PDFInvalidParameterException extends PDFException {
    public PDFInvalidParameterException() {
    }

    public PDFInvalidParameterException(String message) {
        super(message);
    }

    public PDFInvalidParameterException(String message, Throwable cause) {
        super(message, cause);
    }

    public PDFInvalidParameterException(Throwable cause) {
        super(cause);
    }
}
