/*
 * Decides once, when the class loads, whether calls are logged and to which file. A properties
 * file, if one is set, is read first; any setting it lacks, or every setting when it can't be
 * read, comes from the JVM system properties and then from the defaults.
 */
package com.jalvivik.jnbcore;

import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;

/**
 * The call log of the dispatcher, on when javaSide.logging is "true"; lines are appended to
 * javaSide.logfilePath.
 */
public final class Logging implements PropertiesConstants {

	private static boolean loggingOn;
	private static String logfilePath;

	static {
		String on = null;
		String path = null;
		try {
			if (JavaSideProperties.isPropsFileSet()) {
				JavaSideProperties props = JavaSideProperties.getInstance();
				on = props.getProperty(JSIDE_LOGGING);
				path = props.getProperty(JSIDE_LOGFILEPATH);
			}
		} catch (JavaSidePropertiesException ex) {
		}
		if (on == null)
			on = System.getProperty(JSIDE_LOGGING, JSIDE_LOGGING_DEFAULT);
		if (path == null)
			path = System.getProperty(JSIDE_LOGFILEPATH, JSIDE_LOGFILEPATH_DEFAULT);
		// Only "true" in any case turns logging on; values such as "yes" or "1" leave it off.
		loggingOn = on.equalsIgnoreCase("true");
		logfilePath = path;
	}

	private Logging() {
	}

	public static boolean isLoggingOn() {
		return loggingOn;
	}

	/**
	 * Writes even when logging is off, reopening the file in append mode for each line; on an I/O
	 * error the line goes to standard error instead.
	 */
	public static synchronized void logMessage(String msg) {
		try {
			PrintWriter out = new PrintWriter(new FileWriter(logfilePath, true));
			out.println(msg);
			out.close();
		} catch (IOException ex) {
			System.err.println(msg);
		}
	}
}
