/*
 * Checked failure to write or read a message, optionally wrapping its cause.
 */
package com.jalvivik.jnbcore.formatters;

/**
 * A request or reply that cannot be written or read.
 */
public class SerializationException extends Exception {
	public SerializationException(String msg) {
		super(msg);
	}

	public SerializationException(String msg, Throwable cause) {
		super(msg, cause);
	}
}
