/*
 * Checked exception carrying only a message, raised when the Java-side properties are unavailable.
 */
package com.jalvivik.jnbcore;

/**
 * Thrown when the Java-side properties cannot be read or have not been set.
 */
public class JavaSidePropertiesException extends Exception {
	public JavaSidePropertiesException(String msg) {
		super(msg);
	}
}
