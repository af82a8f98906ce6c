/*
 * A checked exception that keeps its own message field, which getMessage returns, or null when
 * none is given.
 */
package com.jalvivik.jnbcore;

public final class UnsupportedClassVersionError extends Exception 
{
	private String message;

	public UnsupportedClassVersionError() {}

	public UnsupportedClassVersionError(String message)
	{
		this.message = message;
	}
	
	public String getMessage()
	{
		return message;
	}
}
