/*
 * Checked exception that keeps its own message field rather than passing it to Exception;
 * getMessage returns null after the no-argument constructor.
 */
package com.jalvivik.jnbcore;

/**
 * @qtp Hide
 */
public final class IOException extends Exception {
	private String message;
	
	public IOException() {

	}
	
	public IOException(String msg) {
		message = msg;
	}
	
	/**
	 * Keeps only the message text of the standard exception, not its cause or stack trace.
	 */
	public IOException(java.io.IOException exc) {
		message = exc.getMessage();
	}
	
	public String getMessage() {
		return message;
	}
}
