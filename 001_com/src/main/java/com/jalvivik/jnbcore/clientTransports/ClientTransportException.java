package com.jalvivik.jnbcore.clientTransports;

/**
 * A request to the .NET side could not be sent or its reply could not be read.
 */
public class ClientTransportException extends Exception {
	public ClientTransportException(String message) {
		super(message);
	}

	public ClientTransportException(String message, Throwable cause) {
		super(message, cause);
	}
}
