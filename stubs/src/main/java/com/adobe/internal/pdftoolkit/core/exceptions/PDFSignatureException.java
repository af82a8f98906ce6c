package com.adobe.internal.pdftoolkit.core.exceptions;

/** Stand-in for an exception of the maker's PDF toolkit (not served by any registry); unchecked here. */
public class PDFSignatureException extends PDFException {
    public PDFSignatureException() {
    }

    public PDFSignatureException(String message) {
        super(message);
    }

    public PDFSignatureException(String message, Throwable cause) {
        super(message, cause);
    }

    public PDFSignatureException(Throwable cause) {
        super(cause);
    }
}
