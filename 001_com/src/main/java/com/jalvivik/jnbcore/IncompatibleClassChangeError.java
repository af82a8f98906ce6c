/*
 * Checked exception, not a subclass of Error, storing its message privately; getMessage returns
 * null when built without a message.
 */
package com.jalvivik.jnbcore;

/**
 * @qtp Hide
 */
public final class IncompatibleClassChangeError extends Exception {
	private String message;
	
	public IncompatibleClassChangeError() {
		
	}

	public IncompatibleClassChangeError(String msg) {
		message = msg;
	}
	
	public String getMessage() {
		return message;
	}
}
