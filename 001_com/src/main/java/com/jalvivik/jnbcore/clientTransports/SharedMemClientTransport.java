/*
 * Stands for the shared-memory route, which has no connection. open, close and dontCompress do
 * nothing and isSocketBased reports false. Every sendRequest or getResponse throws a
 * ClientTransportException, so no request is ever delivered.
 */
package com.jalvivik.jnbcore.clientTransports;

import com.jalvivik.jnbcore.MessageKeys;
import com.jalvivik.jnbcore.Messages;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

/**
 * STAND-IN. The shared-memory transport hands requests to a .NET runtime hosting this JVM through
 * native code, which exists only on Windows with the .NET side loaded; no such library exists
 * here. This stand-in keeps the shared-memory path of DotNetSideProxy compiling and reports every
 * request as undeliverable.
 */
public class SharedMemClientTransport implements ClientTransport, MessageKeys {

	public void open(String host, int port) {
	}

	/**
	 * Because this throws, a caller following open, sendRequest, getResponse never reaches
	 * getResponse.
	 */
	public void sendRequest(ByteArrayOutputStream request, String methodName) throws ClientTransportException {
		throw new ClientTransportException(Messages.getString("SHAREDMEMCLIENTTRANSPORT_STATIC_1"));
	}

	public ByteArrayInputStream getResponse() throws ClientTransportException {
		throw new ClientTransportException(Messages.getString("SHAREDMEMCLIENTTRANSPORT_STATIC_2"));
	}

	public boolean isSocketBased() {
		return false;
	}

	public void dontCompress() {
	}

	public void close() {
	}
}
