package com.jalvivik.jnbcore;

/**
 * Exception carrying a message about a problem loading a jar file.
 */

public class JarFileLoadException extends Exception {
	private String message;
	
	public JarFileLoadException() {}
	
	public JarFileLoadException(String m) {
		message = m;
	}
	
	public JarFileLoadException(Throwable e) {
		// E.g. an IOException with message "bad header" gives "java.io.IOException: bad header".
		message = e.getClass().getName() + ": " + e.getMessage();
	}
	
	public String getMessage() {
		return message;
	}
}
