/*
 * Keeps the bridge's properties in one static Properties object shared by all callers, with every
 * access synchronized on the class. The set methods replace or amend that object. getInstance
 * refuses to hand out the singleton until something has been set, and if a properties file failed
 * it reports that failure. The instance has no state of its own, so its reads always see the
 * current static object.
 */
package com.jalvivik.jnbcore;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Properties;

/**
 * The properties of the running bridge, set once from a file, a Properties object, a resource
 * stream, and "key=value" pairs (which override the others), and read through getInstance.
 */
public class JavaSideProperties implements MessageKeys {

	/**
	 * Null means nothing has been set yet; isPropsFileSet and getInstance test this.
	 */
	private static Properties props = null;
	private static JavaSideProperties instance = null;
	// the failure of the last properties file, reported by getInstance while nothing else is set
	private static String fileError = null;

	private JavaSideProperties() {
	}

	// a null file name sets nothing, so the pairs alone may supply the properties
	public static synchronized void setPropsFile(String fileName) throws JavaSidePropertiesException {
		if (fileName == null)
			return;
		try {
			InputStream in = new FileInputStream(fileName);
			try {
				// The finally closes the stream even when loading fails. A failure to close is
				// reported the same way as a read failure.
				load(in);
			} finally {
				in.close();
			}
		} catch (IOException ex) {
			// Kept so that getInstance can report the file failure while no properties are set.
			fileError = fileName + ": " + ex.getMessage();
			throw new JavaSidePropertiesException(fileError);
		}
	}

	public static synchronized void setPropsObject(Properties p) {
		// Copies the entries, so later changes to the caller's object are not seen. It replaces
		// anything loaded before.
		props = new Properties();
		props.putAll(p);
	}

	public static synchronized void setResourceStream(InputStream in) throws JavaSidePropertiesException {
		try {
			load(in);
		} catch (IOException ex) {
			throw new JavaSidePropertiesException(ex.getMessage());
		}
	}

	// each entry is "key=value"
	public static synchronized void setPropsPairs(ArrayList pairs) {
		for (int i = 0; i < pairs.size(); i++) {
			String pair = (String) pairs.get(i);
			int eq = pair.indexOf('=');
			// Skips entries without '=' and entries that start with it, since they have no key.
			// Example: " a = b " sets "a" to "b".
			if (eq <= 0)
				continue;
			// Pairs add to the existing properties rather than replacing them, so they override
			// matching keys from a file.
			if (props == null)
				props = new Properties();
			props.setProperty(pair.substring(0, eq).trim(), pair.substring(eq + 1).trim());
		}
	}

	public static synchronized boolean isPropsFileSet() {
		return props != null;
	}

	public static synchronized JavaSideProperties getInstance() throws JavaSidePropertiesException {
		if (props == null)
			throw new JavaSidePropertiesException(fileError != null ? fileError
					: Messages.getString(JAVASIDEPROPERTIES_GETINSTANCE));
		if (instance == null)
			instance = new JavaSideProperties();
		return instance;
	}

	public String getProperty(String key) {
		synchronized (JavaSideProperties.class) {
			return props.getProperty(key);
		}
	}

	public String getProperty(String key, String defaultValue) {
		synchronized (JavaSideProperties.class) {
			return props.getProperty(key, defaultValue);
		}
	}

	private static void load(InputStream in) throws IOException {
		Properties p = new Properties();
		p.load(in);
		// The object is replaced only after a read succeeds, so a failed load leaves the earlier
		// properties in place.
		props = p;
	}
}
