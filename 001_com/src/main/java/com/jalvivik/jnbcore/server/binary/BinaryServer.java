/*
 * Accepts TCP connections and passes each one to a pooled BinaryWorker. The constructor fixes the
 * settings from the properties; start creates the pool, binds the socket and loops on accept until
 * stop closes the socket. The idle-worker vector is the one lock shared with the workers: the
 * server takes idle workers from it and waits on it when none is free, and a worker puts itself
 * back and notifies when its connection ends.
 */
package com.jalvivik.jnbcore.server.binary;

import com.jalvivik.jnbcore.JavaSideProperties;
import com.jalvivik.jnbcore.MessageKeys;
import com.jalvivik.jnbcore.Messages;
import com.jalvivik.jnbcore.PropertiesConstants;
import com.jalvivik.jnbcore.server.Server;
import com.jalvivik.jnbcore.server.ServerException;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.BindException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Vector;

import javax.net.ssl.SSLServerSocketFactory;

/**
 * The TCP server of the binary protocol (javaSide.serverType "tcp"). It reads the same keys as
 * the HTTP server and hands each connection to a BinaryWorker, which serves the JNB7-framed
 * requests on it until the client closes it.
 */
public final class BinaryServer implements Server, PropertiesConstants, MessageKeys {
	/** Idle workers. */
	Vector threads = new Vector();
	int timeout = 5000;
	/**
	 * The number of workers start creates, and also the most the idle pool may hold: a worker that
	 * finishes a connection when the pool already has this many ends its thread.
	 */
	int workers = 5;
	int port = 8085;
	int backlog = 50;
	boolean noDelay = true;
	private int awNumber = 0;
	InetAddress hostIP = null;
	/**
	 * When true, a connection that arrives with no idle worker gets a new worker at once instead
	 * of waiting for one.
	 */
	boolean allocateAdditional = true;
	boolean useSSL = false;
	private boolean isStopped = false;
	private ServerSocket ss = null;

	public BinaryServer(JavaSideProperties properties) throws ServerException {
		// Each setting is read under its long key, then under its short key; if neither is present
		// the field's default stays, so no port key keeps 8085.
		timeout = intProperty(properties, JSIDE_TIMEOUT, TIMEOUT, timeout, BINARYSERVER_CONSTRUCTOR_1);
		workers = intProperty(properties, JSIDE_WORKERS, WORKERS, workers, BINARYSERVER_CONSTRUCTOR_2);
		port = intProperty(properties, JSIDE_PORT, PORT, port, BINARYSERVER_CONSTRUCTOR_3);
		backlog = intProperty(properties, JSIDE_BACKLOG, BACKLOG, backlog, BINARYSERVER_CONSTRUCTOR_4);
		allocateAdditional = boolProperty(properties, JSIDE_ALLOCATEADDITIONAL, ALLOCATEADDITIONAL, allocateAdditional);
		noDelay = boolProperty(properties, JSIDE_NODELAY, NODELAY, noDelay);
		// SSL has no short key, so only the long key can turn it on.
		useSSL = boolProperty(properties, JSIDE_USESSL, null, useSSL);
		String s = properties.getProperty(JSIDE_HOSTIP);
		if (s != null) {
			try {
				hostIP = InetAddress.getByName(s);
			} catch (UnknownHostException e) {
				throw new ServerException(Messages.getString(BINARYSERVER_CONSTRUCTOR_5));
			}
		}
	}

	private static String property(JavaSideProperties properties, String key, String shortKey) {
		String s = properties.getProperty(key);
		if (s == null && shortKey != null)
			s = properties.getProperty(shortKey);
		return s;
	}

	/**
	 * Surrounding spaces are trimmed; a value that still isn't an integer fails construction with
	 * the setting's own message.
	 */
	private static int intProperty(JavaSideProperties properties, String key, String shortKey, int value,
			String msgKey) throws ServerException {
		String s = property(properties, key, shortKey);
		if (s == null)
			return value;
		try {
			return Integer.parseInt(s.trim());
		} catch (NumberFormatException e) {
			throw new ServerException(Messages.getString(msgKey));
		}
	}

	/**
	 * Only "true" or "false", in any case, change the value; anything else, such as "yes", leaves
	 * the default.
	 */
	private static boolean boolProperty(JavaSideProperties properties, String key, String shortKey, boolean value) {
		String s = property(properties, key, shortKey);
		if (s != null && s.equalsIgnoreCase("true"))
			return true;
		if (s != null && s.equalsIgnoreCase("false"))
			return false;
		return value;
	}

	/** Starts the workers, then accepts connections until stop is called. */
	public void start() throws ServerException {
		ss = null;
		try {
			for (int i = 0; i < workers; i++) {
				BinaryWorker w = new BinaryWorker(this);
				Thread t = new Thread(w, "binary worker #" + i);
				t.setDaemon(true);
				t.start();
				threads.addElement(w);
			}
			if (useSSL) {
				SSLServerSocketFactory ssf = (SSLServerSocketFactory) SSLServerSocketFactory.getDefault();
				ss = ssf.createServerSocket(port, backlog, hostIP);
			} else {
				ss = new ServerSocket(port, backlog, hostIP);
			}
			// accept wakes every 5 seconds to check isStopped; a timeout without a stop just loops
			// again.
			ss.setSoTimeout(5000);

			while (true) {
				Socket s = null;
				try {
					s = ss.accept();
				} catch (InterruptedIOException iie) {
					if (isStopped) {
						stopWorkers();
						return;
					}
					continue;
				} catch (SocketException se) {
					stopWorkers();
					return;
				}
				synchronized (threads) {
					BinaryWorker w;
					// An extra worker receives the socket directly and joins the pool only when
					// its connection ends and the pool has room.
					if (threads.isEmpty() && allocateAdditional) {
						w = new BinaryWorker(this);
						Thread t = new Thread(w, "additional binary worker #" + awNumber++);
						t.setDaemon(true);
						t.start();
					} else {
						// Without extra workers, accepting pauses until a worker returns to the
						// pool and notifies; wait releases the lock so that it can.
						while (threads.isEmpty())
							threads.wait();
						w = (BinaryWorker) threads.elementAt(0);
						threads.removeElementAt(0);
					}
					w.setSocket(s);
				}
			}
		} catch (BindException be) {
			throw new ServerException(Messages.getString(BINARYSERVER_START_1) + "\n" + Messages.getString(BINARYSERVER_START_2));
		} catch (IOException e) {
			throw new ServerException(Messages.getString(BINARYSERVER_START_3) + " " + e.getMessage());
		} catch (InterruptedException e) {
			// end the server
		} finally {
			try {
				if (ss != null)
					ss.close();
			} catch (IOException e) {
			}
		}
	}

	/**
	 * Stops only the workers idle in the pool, removing each one before telling it to stop.
	 */
	private void stopWorkers() {
		synchronized (threads) {
			while (!threads.isEmpty()) {
				BinaryWorker w = (BinaryWorker) threads.elementAt(0);
				threads.removeElementAt(0);
				w.stopWorker();
			}
		}
	}

	/** Stops accepting connections; the accept loop ends within its 5 second timeout. */
	public void stop() {
		isStopped = true;
		try {
			if (ss != null)
				ss.close();
		} catch (IOException ie) {
		}
	}
}
