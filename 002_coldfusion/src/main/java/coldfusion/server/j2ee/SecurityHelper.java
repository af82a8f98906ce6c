/*
 * Turns the Java security manager on or off by rewriting the java.args entry of the JVM config
 * file. Enabling first strips any existing security-manager and policy switches, then appends new
 * ones naming the canonical Java and JAAS policy paths taken from the service; disabling only
 * strips them. Nothing changes outside standalone mode or when the args already match the request.
 * The file streams are opened inside doPrivileged, so the permission check stops at this class's
 * own permissions.
 */
package coldfusion.server.j2ee;

import coldfusion.server.CFService;
import coldfusion.server.ServiceException;
import coldfusion.server.SystemInfo;
import coldfusion.util.OrderedProperties;
import coldfusion.util.Utils;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.StringTokenizer;

public final class SecurityHelper {

	private String java_policy;
	private String jaas_policy;
	private String jvm_config;

	private boolean isJRun = false;

	public SecurityHelper(CFService service, boolean isJRun) {
		this.isJRun = isJRun;
		// Path of the JVM config file that both stream helpers open.
		jvm_config = service.getJvmConfigFile();
		java_policy = Utils.getCanonicalPath(service.getJavaPolicyFile());
		jaas_policy = Utils.getCanonicalPath(service.getJassPolicyFile());
	}

	public void setSanboxSecuritySwitches(boolean bEnabled) throws ServiceException {

		// Outside standalone mode this returns with no change and no error.
		if(!SystemInfo.isStandalone()) return;

		OrderedProperties p = new OrderedProperties();
		try {
			p.load(getJVMFileInputStream());

			// If java.args is missing, vmArgs is null, and the resulting NullPointerException is
			// rethrown as ServiceException.
			String vmArgs = p.getProperty( "java.args" );

			if(bEnabled) { // needs to enable

				// This is a plain substring test, so a manager switch anywhere in the args counts
				// as already enabled.
				if(vmArgs.indexOf( "-Djava.security.manager" ) != -1) return; // no changes made.

				if(SystemInfo.isMac()) {
					// On macOS the switches are written unquoted. Elsewhere each policy switch is
					// wrapped in double quotes, which removeSecurityProperty treats as a single
					// token when stripping later.
					p.setProperty( "java.args", removeSecurityProperty(vmArgs).trim() + " -Djava.security.manager -Djava.security.policy=" + java_policy + " -Djava.security.auth.policy=" + jaas_policy );
				}else {
					p.setProperty( "java.args", removeSecurityProperty( vmArgs ).trim() + " -Djava.security.manager \"-Djava.security.policy=" + java_policy + "\" " +
																																							"\"-Djava.security.auth.policy=" + jaas_policy + "\" " );
				}

			} else {

				if(vmArgs.indexOf( "-Djava.security.manager" ) == -1) return; // no changes made.
				p.setProperty( "java.args", removeSecurityProperty( vmArgs ).trim() );

			}

			// The whole file is rewritten from p, and only when a change was made.
			p.store(getJVMFileOutputStream());

		} catch (Exception ex){
			throw new ServiceException(ex);
		}

	}

	private FileInputStream getJVMFileInputStream() throws ServiceException {

		try{
			FileInputStream fis = (FileInputStream) AccessController.doPrivileged(
				new PrivilegedExceptionAction() {
					public Object run() throws Exception {
						return new FileInputStream(jvm_config);
					}
				}
			);
			return fis;
		} catch (PrivilegedActionException pae){
			 // The checked exception thrown inside the action is unwrapped before being rethrown.
			 throw new ServiceException(pae.getException());
		}

	}

	private FileOutputStream getJVMFileOutputStream() throws ServiceException {

		try{
			FileOutputStream fos = (FileOutputStream) AccessController.doPrivileged(
						new PrivilegedExceptionAction() {
							public Object run() throws Exception {
								return new FileOutputStream(jvm_config);
							}
						}
			);
			return fos;
		} catch (PrivilegedActionException pae){
			throw new ServiceException(pae.getException());
		}

	}

	/**
	 * Drops every space- or tab-separated token (a double-quoted run counts as one token)
	 * containing a security-manager or policy switch.
	 * For example, "-Xmx512m -Djava.security.manager -Dfoo=1" becomes "-Xmx512m -Dfoo=1 ". The
	 * trailing space is trimmed by callers.
	 */
	private String removeSecurityProperty(String vmArgs) {

		StringBuffer buffer = new StringBuffer();

		StringTokenizer st = new StringTokenizer(vmArgs, " \t");
		while (st.hasMoreTokens()) {
			String t = st.nextToken();
			// A token with an odd number of quotes is joined with the following tokens until its
			// quotes balance. For "\"-Djava.security.policy=/my dir/cf.policy\" -Xmx1g" the first
			// two tokens merge into one and are dropped, while -Xmx1g is kept; tabs inside a
			// joined token become single spaces.
			while (hasOpenQuote(t) && st.hasMoreTokens()) {
				t = t + " " + st.nextToken();
			}
			if (t.indexOf( "-Djava.security.manager" ) == -1 &&
						t.indexOf( "-Djava.security.policy" ) == -1 &&
						t.indexOf( "-Djava.security.auth.policy" ) == -1 ) {
				buffer.append(t);
				buffer.append(" ");
			}
		}
		return buffer.toString();
	}

	/**
	 * True when the string holds an odd number of double-quote characters, such as the single
	 * quote in "\"-Dx=a".
	 */
	private static boolean hasOpenQuote(String s) {
		int count = 0;
		for (int i = 0; i < s.length(); i++) {
			if (s.charAt(i) == '"') count++;
		}
		return (count % 2) != 0;
	}
}
