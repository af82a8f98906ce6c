package com.adobe.internal.pdftoolkit.core.exceptions;

/** Stand-in for an exception of the maker's PDF toolkit (not served by any registry); unchecked here. */
public class PDFUnsupportedFeatureException extends PDFException {
    public PDFUnsupportedFeatureException() {
    }

    public PDFUnsupportedFeatureException(String message) {
        super(message);
    }

    public PDFUnsupportedFeatureException(String message, Throwable cause) {
        super(message, cause);
    }

    public PDFUnsupportedFeatureException(Throwable cause) {
        super(cause);
    }
}
