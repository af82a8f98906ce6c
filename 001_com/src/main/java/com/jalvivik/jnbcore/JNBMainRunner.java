/*
 * Runnable that launches the server on whichever thread runs it. With a file name, it passes
 * "/props" and that name to JNBMain.main; otherwise it hands the ready properties to
 * JNBMain.runJNBMain. stop ignores any ServerException.
 */
package com.jalvivik.jnbcore;

import com.jalvivik.jnbcore.server.ServerException;

class JNBMainRunner implements Runnable, MessageKeys {
	JavaSideProperties props = null;
	String propsFile = null;
	boolean usePropsFile;

	// constructors
	public JNBMainRunner(JavaSideProperties props) {
		this.props = props;
		usePropsFile = false;
	}
	public JNBMainRunner(String propsFile) {
		this.propsFile = propsFile;
		usePropsFile = true;
	}

	// Runnable
	public void run() {
		System.out.println(Messages.getString("JNBSERVLET_RUN"));
		if (usePropsFile) {
			JNBMain.main(new String[] {"/props", propsFile});
		} else {
			JNBMain.runJNBMain(props);
		}
	}

	// stop the main application
	public void stop() {
		try {
			JNBMain.stop();
		} catch (ServerException e) {}
	}
}
