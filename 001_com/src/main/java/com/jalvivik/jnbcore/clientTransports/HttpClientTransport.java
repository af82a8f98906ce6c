/*
 * Carries a SOAP request over HTTP. sendRequest writes a POST header sized to the request and then
 * the request bytes; getResponse reads headers until it gets a final status and returns exactly
 * Content-Length bytes of body. The host and port recorded by open go into the header.
 */
package com.jalvivik.jnbcore.clientTransports;

import com.jalvivik.jnbcore.Messages;
import com.jalvivik.jnbcore.server.http.HttpRequestHeader;
import com.jalvivik.jnbcore.server.http.HttpResponseHeader;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;

/**
 * Sends SOAP requests to the .NET side as HTTP POSTs to /JNBDotNetDispatcher and reads the
 * reply body (a result or a SOAP fault).
 */
public class HttpClientTransport extends AbstractClientTransport {
	private static final String PATH = "/JNBDotNetDispatcher";

	public void sendRequest(ByteArrayOutputStream request, String methodName) throws ClientTransportException {
		// out stays null until open succeeds.
		if (out == null)
			throw new ClientTransportException(Messages.getString("HTTPCLIENTTRANSPORT_SENDREQUEST_1"));
		try {
			new HttpRequestHeader(request.size(), methodName, PATH, host, port).printToStream(out);
			request.writeTo(out);
			// The output is buffered, so without this flush the request could sit unsent while
			// getResponse waits.
			out.flush();
		} catch (IOException e) {
			throw new ClientTransportException(Messages.getString("HTTPCLIENTTRANSPORT_SENDREQUEST_2") + " " + e.getMessage(), e);
		}
	}

	public ByteArrayInputStream getResponse() throws ClientTransportException {
		try {
			HttpResponseHeader header = new HttpResponseHeader(in);
			// an interim "100 Continue" is followed by the real reply
			while (header.getStatus() == 100)
				header = new HttpResponseHeader(in);
			String length = header.getProperty("Content-Length");
			if (length == null)
				throw new ClientTransportException(Messages.getString("HTTPCLIENTTRANSPORT_GETRESPONSE_1"));
			// The header value is trimmed before parsing, so "512 " gives a 512-byte body; text
			// that isn't a number becomes a transport exception.
			byte[] body = new byte[Integer.parseInt(length.trim())];
			// readFully waits for every byte; a connection that ends early throws EOFException,
			// which is reported as a read failure.
			new DataInputStream(in).readFully(body);
			return new ByteArrayInputStream(body);
		} catch (NumberFormatException e) {
			throw new ClientTransportException(Messages.getString("HTTPCLIENTTRANSPORT_GETRESPONSE_2") + " " + e.getMessage(), e);
		} catch (IOException e) {
			throw new ClientTransportException(Messages.getString("HTTPCLIENTTRANSPORT_GETRESPONSE_3") + " " + e.getMessage(), e);
		}
	}
}
