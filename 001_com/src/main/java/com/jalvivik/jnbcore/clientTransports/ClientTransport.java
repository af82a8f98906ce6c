/*
 * Abstracts how a request reaches the .NET side. Each implementation frames the caller's bytes in
 * its own way and returns the reply bytes for the formatter to read, and one instance serves one
 * exchange.
 */
package com.jalvivik.jnbcore.clientTransports;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

/**
 * Carries one formatted request from the Java side to the .NET side and brings back the reply.
 * DotNetSideProxy makes a new transport for every call: open, sendRequest, getResponse, close.
 */
public interface ClientTransport {
	public void open(String host, int port) throws ClientTransportException;

	/**
	 * @param request the formatted request
	 * @param methodName the dispatcher operation being sent, e.g. "objectVirtualCall"
	 */
	public void sendRequest(ByteArrayOutputStream request, String methodName) throws ClientTransportException;

	/**
	 * Returns the reply body alone, held in memory, with the transport's framing removed.
	 */
	public ByteArrayInputStream getResponse() throws ClientTransportException;

	/** Whether the transport talks to the .NET side over a socket. */
	public boolean isSocketBased();

	/** Asks for requests to be sent uncompressed, whatever their size. */
	public void dontCompress();

	public void close();
}
