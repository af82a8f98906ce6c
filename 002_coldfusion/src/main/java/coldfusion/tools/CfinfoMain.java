/*
 * Prints product version details chosen by command-line flags. main handles each argument in
 * order: -baseinfo prints the base version and stops, -info prints name, version and build date,
 * and -version prints the version for the CFUSION_HOME system property. No arguments or an unknown
 * flag prints usage and exits with status 0.
 */
package coldfusion.tools;

import coldfusion.Version;
import coldfusion.util.RB;

/** Class file for Cfinfo utility */
public class CfinfoMain {
	public CfinfoMain() {
	}

	public static void main(String[] args) {
		int argCount = args.length;
		// printUsage exits, so the loop never runs with zero arguments.
		if (argCount == 0) {
			printUsage();
		}

		for (int i = 0; i < argCount; i++) {
			if ("-baseinfo".equals(args[i])) {
				System.out.println(getBaseInfo());
				break;
			} else if ("-info".equals(args[i])) {
				System.out.println(getInfo());
			} else if ("-version".equals(args[i])) {
				System.out.println(Version.getVersionString(System.getProperty("CFUSION_HOME")));
			} else {
				printUsage();
			}
		}
	}

	public static String getInfo() {
		String info = Version.getProductName() + " "
				+ Version.getVersionString(System.getProperty("CFUSION_HOME"));
		if (Version.getBuildDate() != null && Version.getBuildDate().trim().length() != 0)
			info += " (" + Version.getBuildDate() + ")";
		return info;
	}

	public static String getBaseInfo() {
		String info = "";
		// Returns an empty string unless a non-blank build date exists; otherwise the text starts
		// with a line separator.
		if (Version.getBuildDate() != null && Version.getBuildDate().trim().length() != 0) {
			info = System.getProperty("line.separator") + Version.getProductName() + " Base Version: "
					+ Version.getBaseVersion() + "," + Version.getBuild();
		}
		return info;

	}

	/**
	 * Always ends the JVM with status 0, so arguments after an unknown one are never processed.
	 */
	private static void printUsage() {
		System.out.println();
		System.out.print(RB.getString(CfinfoMain.class, "Cfinfo.USAGE"));
		System.exit(0);
	}
}
