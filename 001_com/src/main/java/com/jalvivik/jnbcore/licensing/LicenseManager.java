/*
 * Supplies a readable description of the installation's licence.
 */
package com.jalvivik.jnbcore.licensing;

/**
 * Reports the licence of this installation.
 */
public interface LicenseManager {
	public String getLicenseInfo();
}
