package com.jalvivik.jnbcore.formatters.soap;

import com.jalvivik.jnbcore.formatters.SerializationException;

/**
 * <p>Exceptions that are thrown by the SOAP formatter.</p>
 */
public final class SOAPException extends SerializationException {

    /**
     * The message is passed unchanged to SerializationException.
     */
    public SOAPException(String message) {
        super(message);
    }
}
