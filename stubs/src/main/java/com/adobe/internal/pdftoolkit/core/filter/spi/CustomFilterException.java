package com.adobe.internal.pdftoolkit.core.filter.spi;

/** Stand-in for an exception of the maker's PDF toolkit (not served by any registry); unchecked here. */
public class CustomFilterException extends com.adobe.internal.pdftoolkit.core.exceptions.PDFException {
    public CustomFilterException() {
    }

    public CustomFilterException(String message) {
        super(message);
    }

    public CustomFilterException(String message, Throwable cause) {
        super(message, cause);
    }

    public CustomFilterException(Throwable cause) {
        super(cause);
    }
}
