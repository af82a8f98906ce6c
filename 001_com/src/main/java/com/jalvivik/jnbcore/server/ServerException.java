/*
 * Checked failure raised when a server can't be configured, started or kept running.
 */
package com.jalvivik.jnbcore.server;

/**
 * A server that cannot start or that stops on an error.
 */
public class ServerException extends Exception {
	public ServerException(String msg) {
		super(msg);
	}
}
