package com.jalvivik.jnbcore.licensing;

import com.jalvivik.jnbcore.MessageKeys;
import com.jalvivik.jnbcore.Messages;
import com.jalvivik.jnbcore.VersionReporter;

/**
 * Hands out the licence manager. No licence is installed here, so the manager reports the
 * installation as unlicensed.
 */
public final class LMFactory implements MessageKeys {

	private LMFactory() {
	}

	public static LicenseManager getInstance(String name) {
		return new UnlicensedManager();
	}

	private static final class UnlicensedManager implements LicenseManager {
		public String getLicenseInfo() {
			String info = Messages.getString(COPYRIGHT) + " " + Messages.getString(CURRENT_VERSION) + "\n"
					+ "Licence: none installed (unlicensed).";
			if (VersionReporter.needsEE)
				info += " This deployment needs an enterprise licence.";
			return info;
		}
	}
}
