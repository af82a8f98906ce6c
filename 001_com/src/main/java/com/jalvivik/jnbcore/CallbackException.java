/*
 * A checked exception with no message, cause or fields of its own.
 */
package com.jalvivik.jnbcore;

/**
 * An exception raised by a callback; its reply is written like one from the invoked code.
 */
public class CallbackException extends Exception {
	public CallbackException() {
		super();
	}
}
