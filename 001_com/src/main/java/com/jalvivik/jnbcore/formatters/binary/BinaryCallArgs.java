/*
 * Holds a binary request's arguments by name in a map; setting a name again replaces its value,
 * and unknown names read as null.
 */
package com.jalvivik.jnbcore.formatters.binary;

import com.jalvivik.jnbcore.CallArgs;

import java.util.HashMap;

/**
 * The named arguments of a binary request.
 */
class BinaryCallArgs implements CallArgs {
	private HashMap args = new HashMap();

	public Object getArg(String name) {
		return args.get(name);
	}

	public void setArg(String name, Object value) {
		args.put(name, value);
	}
}
