package com.adobe.internal.pdftoolkit.core.exceptions;

/** Stand-in for an exception of the maker's PDF toolkit (not served by any registry); unchecked here. */
public class PDFConfigurationException extends PDFException {
    public PDFConfigurationException() {
    }

    public PDFConfigurationException(String message) {
        super(message);
    }

    public PDFConfigurationException(String message, Throwable cause) {
        super(message, cause);
    }

    public PDFConfigurationException(Throwable cause) {
        super(cause);
    }
}
