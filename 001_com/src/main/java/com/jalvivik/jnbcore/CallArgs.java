/*
 * A name-keyed view of one call's arguments that can be read and written by name.
 */
package com.jalvivik.jnbcore;

/**
 * The named arguments of one call, as a formatter has read them from a request.
 */
public interface CallArgs {
	public Object getArg(String name);

	public void setArg(String name, Object value);
}
