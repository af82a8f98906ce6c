/*
 * A checked exception with only a message, such as the class name or the rejected description
 * line.
 */
package com.jalvivik.jnbproxy;

/**
 * The .NET metadata of a class could not be had or a member description could not be read.
 */
public class DotNetMemberParseException extends Exception {
	public DotNetMemberParseException(String message) {
		super(message);
	}
}
