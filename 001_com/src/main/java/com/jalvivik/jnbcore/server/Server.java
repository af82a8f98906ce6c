/*
 * Lifecycle contract of a Java-side transport server: start, then stop.
 */
package com.jalvivik.jnbcore.server;

/**
 * A transport of the Java side: start serves calls until stop.
 */
public interface Server {
	public void start() throws ServerException;

	public void stop();
}
