package com.jalvivik.jnbcore;

/**
 * Indicates that a method that is declared to return an object has actually returned void.
 */
public final class JNBVoidResult {
	
}
