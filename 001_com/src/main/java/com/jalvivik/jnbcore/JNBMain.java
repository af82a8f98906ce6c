package com.jalvivik.jnbcore;

import com.jalvivik.jnbcore.licensing.LMConstants;
import com.jalvivik.jnbcore.licensing.LMFactory;
import com.jalvivik.jnbcore.licensing.LicenseManager;
import com.jalvivik.jnbcore.server.Server;
import com.jalvivik.jnbcore.server.ServerException;
import com.jalvivik.jnbcore.server.ServerFactory;
import com.jalvivik.jnbcore.server.ServerFactoryException;

import java.net.SocketPermission;
import java.security.AccessControlException;
import java.util.ArrayList;
import java.util.Properties;

public final class JNBMain implements LMConstants, PropertiesConstants, DebugConstants, MessageKeys {

	// main server object
	private static Server server;

	// properties file name
	private static String propertyFileName = null;
	private static ArrayList propertyList = new ArrayList();
	private static ServerException serverException = null;
	private static Object serverExceptionLock = new Object();

	private JNBMain() {
	};

	// the main entry point for jnbcore.jar when started from the command line
	public static void main(String[] args) {
		// get the command-line options
		getOptions(args);

		// create the objects that control server operation
		//   (properties, socket factory, security manager, etc.)
		JavaSideProperties jsprops = null;
		try {
			JavaSideProperties.setPropsFile(propertyFileName);
		} catch (JavaSidePropertiesException ex) {
			// A properties-file failure does not stop startup here; the /p pairs are still
			// applied, and getInstance below reports any remaining error.
			if (propertyList == null) {
				System.out.println(Messages.getString("JNBMAIN_MAIN_1") + " " + ex.getMessage());
				return;
			}
		}
		JavaSideProperties.setPropsPairs(propertyList);
		try {
			jsprops = JavaSideProperties.getInstance();
		} catch (JavaSidePropertiesException ex) {
			System.out.println(Messages.getString("JNBMAIN_MAIN_2") + " " + ex.getMessage());
			return;
		}
		runJNBMain(jsprops);
	}

	// run the programmatic launcher for the server
	static void runJNBMain(JavaSideProperties jsprops) {
		LicenseManager licMgr = LMFactory.getInstance("alpha_lm");
		// report version and license info
		System.out.println(licMgr.getLicenseInfo());

		// create the server object
		try {
			// "javaSide.serverType" takes precedence; the plain "serverType" key is accepted when
			// it is absent.
			String serverKind = jsprops.getProperty("javaSide.serverType");
			if (serverKind == null) {
				serverKind = jsprops.getProperty("serverType");
			}
			server = ServerFactory.createServer(serverKind, jsprops, true);
		} catch (ServerFactoryException ex) {
			System.out.println(Messages.getString("JNBMAIN_RUNJNBMAIN_1") + " " + ex.getMessage());
			return;
		}

		// try to register the singletons
		try {
			// Singletons are registered before server.start, so a registration failure skips
			// starting the server. Here the server runs on the caller's thread.
			registerSingletons(jsprops);
			// start the server
			server.start();
		} catch (AccessControlException ace) {
			if (ace.getPermission() instanceof SocketPermission)
				System.out.println(Messages.getString("JNBMAIN_RUNJNBMAIN_2"));
			else
				System.out.println(Messages.getString("JNBMAIN_RUNJNBMAIN_3") + " " + ace.getPermission());
		} catch (ObjectRegistry.SingletonRegistrationException ex) {
			System.out.println(Messages.getString("JNBMAIN_RUNJNBMAIN_4"));
		} catch (ServerException ex) {
			System.out.println(Messages.getString("JNBMAIN_RUNJNBMAIN_5") + " " + ex.getMessage());
		}
		// Printed on every path that gets past server creation, including after the failures
		// caught above.
		System.out.println(Messages.getString("JNBMAIN_RUNJNBMAIN_6"));
	}

	// register all the singletons
	//    the server is started upon return
	private static void registerSingletons(JavaSideProperties jsprops) throws ObjectRegistry.SingletonRegistrationException {
		// register the singletons
		int numSingletons = 0;
		// Singletons are read as javaSide.singleton0, 1, 2… and the first missing index ends the
		// list. With entries 0, 1 and 3, only 0 and 1 are registered. Each factory method defaults
		// to "getInstance".
		String singletonClassName = jsprops.getProperty("javaSide.singleton" + numSingletons);
		String factoryMethodName = jsprops.getProperty("javaSide.singletonFactoryMethod" + numSingletons, "getInstance");
		while (singletonClassName != null) {
			ObjectRegistry.createAndRegisterSingleton(singletonClassName, factoryMethodName, numSingletons);
			numSingletons++;
			singletonClassName = jsprops.getProperty("javaSide.singleton" + numSingletons);
			factoryMethodName = jsprops.getProperty("javaSide.singletonFactoryMethod" + numSingletons, "getInstance");
		}
	}

	// read the command-line options
	private static void getOptions(String[] args) {
		int nextArg = 0;

		// "/props" is tested before the startsWith("/p") branch, which would otherwise capture it,
		// and exact "/p" is tested before the attached form "/pkey=value". "/props" and "/p" must
		// be followed by a value, or args[ii + 1] is out of bounds.
		for (int ii = nextArg; ii < args.length;) {
			if (args[ii].equals("/props")) {
				propertyFileName = args[ii + 1];
				ii += 2;
			} else if (args[ii].equals("/p")) {
				String propVal = args[ii + 1];
				propertyList.add(propVal);
				ii += 2;
			} else if (args[ii].startsWith("/p")) {
				String propVal = args[ii].substring(2);
				propertyList.add(propVal);
				ii += 1;
			} else {
				// skip unrecognized arguments
				ii++;
			}
		}
	}

	// start the JavaBridge server using a properties object
	public static void start(Properties props) throws ServerException {
		// The Properties object is handed over before start_common reads it through getInstance.
		JavaSideProperties.setPropsObject(props);
		start_common();
	}

	// start technology server using a properties file name
	public static void start(String propFileName) throws ServerException {
		// set the properties file name
		propertyFileName = propFileName;
		try {
			JavaSideProperties.setPropsFile(propFileName);
		} catch (JavaSidePropertiesException ex) {
			throw new ServerException(Messages.getString("JNBMAIN_START") + " " + ex.getMessage());
		}

		// create and start the server thread
		start_common();
	}

	// common actions for starting the JavaBridge server
	private static void start_common() throws ServerException {
		try {
			// read the properties object
			JavaSideProperties jsprops = JavaSideProperties.getInstance();

			// create the server object
			String serverKind = jsprops.getProperty("javaSide.serverType");
			if (serverKind == null) {
				serverKind = jsprops.getProperty("serverType");
			}
			server = ServerFactory.createServer(serverKind, jsprops, false);

			// create and start the server thread
			ServerThread svrThread = new ServerThread();
			// start returns without waiting for the server. A later ServerException is recorded
			// for getServerException rather than thrown to the caller.
			svrThread.start();
		} catch (JavaSidePropertiesException ex) {
			throw new ServerException(Messages.getString("JNBMAIN_START_COMMON_1") + " " + ex.getMessage());
		} catch (ServerFactoryException ex) {
			throw new ServerException(Messages.getString("JNBMAIN_START_COMMON_2") + " " + ex.getMessage());
		}
	}

	// stop the JavaBridge server
	public static void stop() throws ServerException {
		// stop before a successful start throws instead of doing nothing.
		if (server == null)
			throw new ServerException(Messages.getString("JNBMAIN_STOP"));
		server.stop();
		try {
			// give the server five seconds to break out if the accept call is blocking
			Thread.sleep(5 * 1000);
		} catch (InterruptedException ex) {
		}
	}

	// thread used to run the JavaBridge server
	private static class ServerThread extends Thread {
		public ServerThread() {
			super("ServerThread");
			// A daemon thread, so a running server does not keep the JVM alive on its own.
			setDaemon(true);
		}

		public void run() {
			try {
				// run the server
				server.start();
			} catch (ServerException ex) {
				// Written on the server thread and read by callers of getServerException, so both
				// sides use serverExceptionLock.
				synchronized (serverExceptionLock) {
					serverException = ex;
				}
			}
		}
	}

	// return an exception that occurred while running the Server
	// this is set as a side effect of exceptions occurring on the ServerThread
	public static ServerException getServerException() {
		synchronized (serverExceptionLock) {
			return JNBMain.serverException;
		}
	}

}
