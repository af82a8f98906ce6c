/*
 * Opens the TCP connection that the socket transports share, and keeps its buffered streams, host
 * and port for the subclass's sendRequest and getResponse. open must succeed before sending: until
 * then out stays null, and the subclasses reject a null out.
 */
package com.jalvivik.jnbcore.clientTransports;

import com.jalvivik.jnbcore.MessageKeys;
import com.jalvivik.jnbcore.Messages;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.UnknownHostException;

/**
 * The socket that the TCP and HTTP transports share.
 */
abstract class AbstractClientTransport implements ClientTransport, MessageKeys {
	protected Socket socket;
	protected InputStream in;
	protected OutputStream out;
	protected String host;
	protected int port;
	protected boolean noCompression = false;

	public void open(String host, int port) throws ClientTransportException {
		this.host = host;
		this.port = port;
		try {
			// Nagle's algorithm is turned off so small requests go out at once; unknown hosts and
			// other connect failures give different messages, each keeping the cause.
			socket = new Socket(host, port);
			socket.setTcpNoDelay(true);
			in = new BufferedInputStream(socket.getInputStream());
			out = new BufferedOutputStream(socket.getOutputStream());
		} catch (UnknownHostException e) {
			throw new ClientTransportException(Messages.getString("ABSTRACTCLIENTTRANSPORT_OPEN_1") + " " + host, e);
		} catch (IOException e) {
			throw new ClientTransportException(Messages.getString("ABSTRACTCLIENTTRANSPORT_OPEN_2") + " " + host + ":" + port, e);
		}
	}

	public boolean isSocketBased() {
		return true;
	}

	public void dontCompress() {
		noCompression = true;
	}

	/**
	 * Closing the socket also closes its streams; a failure here is only reported on standard
	 * error.
	 */
	public void close() {
		try {
			if (socket != null)
				socket.close();
		} catch (IOException e) {
			System.err.println(Messages.getString("ABSTRACTCLIENTTRANSPORT_CLOSE") + " " + e.getMessage());
		}
	}
}
