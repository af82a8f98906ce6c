/*
 * Holds one global flag telling whether the enterprise edition is required.
 */
package com.jalvivik.jnbcore;

/**
 * The edition this deployment needs; JNBServlet sets needsEE, since a servlet deployment needs
 * the enterprise edition.
 */
public final class VersionReporter {
	public static boolean needsEE = false;

	private VersionReporter() {
	}
}
