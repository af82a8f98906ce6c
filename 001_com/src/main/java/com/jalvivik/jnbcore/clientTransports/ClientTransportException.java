/*
 * Unchecked failure to send a request or read its reply, with an optional cause that keeps the
 * underlying I/O error.
 */
package com.jalvivik.jnbcore.clientTransports;

/**
 * A request to the .NET side could not be sent or its reply could not be read. Unchecked: the
 * proxies pass on whatever a call throws that is no JNBException as a RuntimeException.
 */
public class ClientTransportException extends RuntimeException {
	public ClientTransportException(String message) {
		super(message);
	}

	public ClientTransportException(String message, Throwable cause) {
		super(message, cause);
	}
}
