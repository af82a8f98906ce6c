/*
 * Checked exception holding a message, a stack trace as text, an object ID and a class name, all
 * set at construction; getMessage returns the stored message.
 */
package com.jalvivik.jnbcore;

public class JNBException extends Exception {
	private String message;
	private String stackTrace;
	private long objectID;
	private String classNameStr;

	public JNBException(String message, String stackTrace, long objectID, String classNameStr) {
		this.message = message;
		this.stackTrace = stackTrace;
		this.objectID = objectID;
		this.classNameStr = classNameStr;
	}

	public String getMessage() {
		return message;
	}

	public String getJNBEStackTrace() {
		return stackTrace;
	}

	public long getObjectID() {
		return objectID;
	}

	public String getClassNameStr() {
		return classNameStr;
	}

}
