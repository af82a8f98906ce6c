/*
 * Checked exception whose message and stack-trace text are set once; toString puts them under a
 * fixed heading, one per line, ending in a newline.
 */
package com.jalvivik.jnbcore;

public class JNBInternalException extends Exception {
	private String message;
	private String stackTrace;

	public JNBInternalException(String message, String stackTrace) {
		this.message = message;
		this.stackTrace = stackTrace;
	}

	public String getMessage() {
		return message;
	}

	public String getStackTraceString() {
		return stackTrace;
	}

	public String toString() {
		return "JNBInternalException:\n" + message + "\n" + stackTrace + "\n";
	}
}
