/*
 * Chooses and builds the Java-side server from the server type string, matched without regard to
 * case, so "TCP" works like "tcp". Null and unknown types fail with their own messages. A server
 * whose constructor rejects the properties is reported with a message naming the type, followed by
 * the server's own message.
 */
package com.jalvivik.jnbcore.server;

import com.jalvivik.jnbcore.JavaSideProperties;
import com.jalvivik.jnbcore.MessageKeys;
import com.jalvivik.jnbcore.Messages;
import com.jalvivik.jnbcore.server.binary.BinaryServer;
import com.jalvivik.jnbcore.server.http.HttpServer;

/**
 * Makes the server of a javaSide.serverType: "tcp" (binary) or "http" (SOAP).
 */
public final class ServerFactory implements MessageKeys {

	private ServerFactory() {
	}

	// fromCommandLine is true when JNBMain.main starts the server, false when it is embedded
	public static Server createServer(String serverType, JavaSideProperties props, boolean fromCommandLine)
			throws ServerFactoryException {
		if (serverType == null)
			throw new ServerFactoryException(Messages.getString(SERVERFACTORY_CREATESERVER_1));
		// Separate try blocks tie each constructor's failure to its own message.
		try {
			if (serverType.equalsIgnoreCase("tcp"))
				return new BinaryServer(props);
		} catch (ServerException ex) {
			throw new ServerFactoryException(Messages.getString(SERVERFACTORY_CREATESERVER_3) + " " + ex.getMessage());
		}
		try {
			if (serverType.equalsIgnoreCase("http"))
				return new HttpServer(props);
		} catch (ServerException ex) {
			throw new ServerFactoryException(Messages.getString(SERVERFACTORY_CREATESERVER_4) + " " + ex.getMessage());
		}
		throw new ServerFactoryException(Messages.getString(SERVERFACTORY_CREATESERVER_2) + " " + serverType);
	}
}
