package com.jalvivik.jnbcore;

/**
 * Names shared by the proxy generators.
 */
public interface ClassNameConstants {
	/** Suffix of the helper class generated beside each interface proxy. */
	public static final String HELPER_SUFFIX = "Helper";
	/** Length of HELPER_SUFFIX, stripped from a helper's name to get its interface. */
	public static final int HELPER_LEN = HELPER_SUFFIX.length();
}
