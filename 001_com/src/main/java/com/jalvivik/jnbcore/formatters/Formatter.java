/*
 * Defines the encoder and decoder of one wire format, used in both directions. A call going out is
 * written from a map of named arguments and its reply is read back, while a call coming in is read
 * into CallArgs and answered with a result or an exception.
 */
package com.jalvivik.jnbcore.formatters;

import com.jalvivik.jnbcore.CallArgs;
import com.jalvivik.jnbcore.CallbackException;

import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.util.HashMap;

/**
 * Writes and reads the calls, results and exceptions of one wire format.
 */
public interface Formatter {
	public void serializeCall(OutputStream os, HashMap argList) throws SerializationException;

	public void serializeResult(OutputStream os, int targetObjectID, int targetMethodID, Object result,
			boolean serTypeInfo) throws SerializationException;

	public void serializeException(OutputStream os, Throwable t) throws SerializationException;

	public CallArgs deserializeCall(InputStream is)
			throws SerializationException, InterruptedIOException, CallbackException;

	public Object deserializeResponse(InputStream is) throws SerializationException, InterruptedIOException;
}
