/*
 * Checked exception that hands its message straight to Exception's constructor.
 */
package com.jalvivik.jnbcore;

/**
 * @qtp Hide
 */
public final class InternalException extends Exception {
	public InternalException(String msg) {
		super(msg);
	}
}
