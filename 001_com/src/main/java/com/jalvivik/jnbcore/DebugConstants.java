/*
 * Two shared string constants, which implementors of this interface can use without qualification.
 */
package com.jalvivik.jnbcore;

/**
 * Defaults for the parts of an exception reply that Java cannot supply.
 */
public interface DebugConstants {
	public static final String DEFAULT_REMOTE_STACK_TRACE = "";
	public static final String DEFAULT_EXCEPTION_METHOD = "";
}
