/*
 * Reports which optional platform features are usable by probing them at run time: native
 * libraries are loaded, a COM object is created, a graphics class is loaded and a database socket
 * connection is attempted, each probe turning failure into false. Operating-system and
 * architecture flags are read once from system properties when the class initializes and are
 * reused by the probes. getSystemStatus runs every probe in turn and gathers the results into one
 * table keyed by feature name.
 */
package coldfusion.server;

import coldfusion.runtime.com.ComProxy;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Hashtable;

import javax.servlet.ServletContext;

/**
 * This class contains various methods to query the system info.
 */
public class SystemInfo {
	static private final String Java2DSVGSupportClass = "com.gp.java2d.ExGraphicsEnvironment";

	private static final int SQLLinkPort = 20005;
	/**
	 * Each flag tests the upper-cased "os.name", so case is ignored; isMac matches "MAC" anywhere
	 * in the name while the others match a prefix.
	 */
	private static final boolean isWindows = System.getProperty("os.name").toUpperCase().startsWith("WINDOWS");
	private static final boolean isAIX = System.getProperty("os.name").toUpperCase().startsWith("AIX");
	private static final boolean isMac = System.getProperty("os.name").toUpperCase().indexOf("MAC") != -1;
	private static final boolean isSolaris = System.getProperty("os.name").toUpperCase().startsWith("SUNOS") || System.getProperty("os.name").toUpperCase().startsWith("SOLARIS");
	private static final boolean isLinux = System.getProperty("os.name").toUpperCase().startsWith("LINUX");
	/**
	 * Taken from "os.arch"; when set, the library probes load the alternate native library name
	 * instead.
	 */
	private static final boolean isPPC = System.getProperty("os.arch").toUpperCase().indexOf("PPC") != -1;
	private static String serverInfo;
	
	/**
	 * The first context passed fills the shared cache; later calls return that value and ignore
	 * their argument.
	 */
	public static String getServerInfo(ServletContext context) {
		if (serverInfo == null) {
			serverInfo = context.getServerInfo();
		}
		return serverInfo;
	}

	public static boolean IsCFXEnabled() {
		boolean rc = true;

		try {
			if (isPPC) {
				System.loadLibrary("CFXNeo_ppclinux64");
			} else {
				System.loadLibrary("CFXNeo");
			}
		} catch (Throwable tLibraryProblem) {
			rc = false;
		}
		return rc;
	}

	public static boolean Is64Bit() {

	  boolean is64bit = false;
	  String osarch = System.getProperty("os.arch");

	  // Any architecture name containing "64", such as "amd64", counts as 64-bit.
	  if (osarch.indexOf("64") != -1){
		  is64bit = true;
	  }

	  return( is64bit );
	}
	
	
	public static boolean IsNativeRegistryEnabled() {
		boolean rc = true;

		try {
			if (isPPC) {
				System.loadLibrary("CFXNeo_ppclinux64");
			} else {
				System.loadLibrary("CFXNeo");
			}
			// Loaded only after the base library succeeds; if either load fails the result is
			// false.
			System.loadLibrary("cfregistry");
		} catch (Throwable tLibraryProblem) {
			rc = false;
		}
		return rc;
	}

	public static boolean IsComEnabled() {
		boolean rc = true;
		try {
			// The created object is discarded; only whether construction throws matters.
			new ComProxy("TypeViewer.PropInfoCOM.1", "inproc", "localhost", null, null, null, "CREATE", null);
		} catch (Throwable ex) {
			rc = false;
		}
		return rc;
	}

	public static boolean IsGraphEnabled() {
		boolean rc = false;

		if (isWindows()) {
			return true;
		} else {
			String env = System.getProperty("java.awt.graphicsenv");
			// Off Windows, the graphics environment property must name the support class exactly,
			// otherwise no class load is attempted.
			if (env == null || !env.equals(Java2DSVGSupportClass)) {
				return false;
			}
		}

		ClassLoader systemcl = ClassLoader.getSystemClassLoader();

		try {
			// Loads through the system class loader; a ClassNotFoundException or other Exception
			// yields false.
			Class.forName(Java2DSVGSupportClass, true, systemcl);
			rc = true;
		} catch (Exception e) {
			rc = false;
		}

		return rc;
	}

	public static boolean isLinux() {
		return isLinux;
	}

	public static boolean isWindows() {
		return isWindows;
	}

	public static boolean isAIX() {
		return isAIX;
	}

	public static boolean isMac() {
		return isMac;
	}

	public static boolean isPPC() {
		return isPPC;
	}

	public static boolean isSolaris() {
		return isSolaris;
	}

	public static boolean isStandalone() {
		return ServiceFactory.getLicenseService().getServerType() == 1;
	}

	public static boolean IsSQLLinkEnabled(String sLinkServer, String port) {
		boolean rCode = true;
		Connection con = null;
		try {
			Class.forName("macromedia.jdbc.MacromediaDriver");
			con = DriverManager.getConnection("jdbc:sequelink:odbcsocket://" + sLinkServer + ":" + port + ";serverDatasource=usme", "foo", "");
			// sequelink might return con if port entered is wrong. Following
			// statement is used to check that entered port is correct port.
			// otherwise it throws sqlexception
			con.isClosed();
		}

		catch (SQLException sqle) {
			int errorCode = sqle.getErrorCode();
			// Only this error code marks the link unavailable; any other SQLException leaves the
			// result true.
			if (errorCode == 2306) {
				rCode = false;
			}
		}

		catch (ClassNotFoundException cnfe) {
			rCode = false;
		}

		finally {

			// close the connection
			if (con != null) {
				close(con);
			}
		}
		return rCode;
	}

	public static boolean IsSQLLinkEnabled() {
		// With SQLLinkPort 20005, the default probe targets localhost on port "20006", passed as a
		// string.
		return IsSQLLinkEnabled("localhost", "" + (SQLLinkPort + 1));
	}

	private static void close(Connection con) {
		try {
			// Failures while closing are ignored so they cannot change the probe's result.
			con.close();
		} catch (Exception e) {
		}
	}

	public static Hashtable getSystemStatus() {
		Hashtable results = new Hashtable();
		// Every entry runs its probe afresh, so the native loads and the connection attempt repeat
		// on each call.
		results.put("CFX", new Boolean(IsCFXEnabled()));
		results.put("COM", new Boolean(IsComEnabled()));
		results.put("Graph", new Boolean(IsGraphEnabled()));
		results.put("NativeRegistry", new Boolean(IsNativeRegistryEnabled()));
		results.put("SQLLink", new Boolean(IsSQLLinkEnabled()));
		return results;
	}
}
