/*
 * Checked failure raised when no server can be built for a type.
 */
package com.jalvivik.jnbcore.server;

/**
 * No server can be made for the given server type and properties.
 */
public class ServerFactoryException extends Exception {
	public ServerFactoryException(String msg) {
		super(msg);
	}
}
