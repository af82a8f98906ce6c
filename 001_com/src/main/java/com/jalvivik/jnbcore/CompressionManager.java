/*
 * A singleton that reads its setting again on every call, so changes to the properties take effect
 * at once.
 */
package com.jalvivik.jnbcore;

/**
 * Whether replies may be compressed: not when javaSide.noCompress is "true".
 */
public final class CompressionManager implements PropertiesConstants {

	private static CompressionManager instance = new CompressionManager();

	private CompressionManager() {
	}

	public static CompressionManager getInstance() {
		return instance;
	}

	public boolean NoCompression() {
		String value = null;
		try {
			if (JavaSideProperties.isPropsFileSet())
				value = JavaSideProperties.getInstance().getProperty(JSIDE_NOCOMPRESS);
		} catch (JavaSidePropertiesException ex) {
		}
		// A properties-file value wins. A missing file, a missing key or a read error falls back
		// to the system property, and any value other than "true" allows compression.
		if (value == null)
			value = System.getProperty(JSIDE_NOCOMPRESS, "false");
		return value.equalsIgnoreCase("true");
	}
}
