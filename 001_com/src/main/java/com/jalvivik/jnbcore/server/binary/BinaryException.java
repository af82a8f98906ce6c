/*
 * Checked failure for binary data that can't be framed or decoded.
 */
package com.jalvivik.jnbcore.server.binary;

/**
 * A malformed binary request or reply.
 */
public class BinaryException extends Exception {
	public BinaryException(String msg) {
		super(msg);
	}
}
