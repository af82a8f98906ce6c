/*
 * Exchanges binary requests over the socket opened by the parent class. sendRequest leaves the
 * framing, and the choice to compress, to DotNetDataOutputStream and passes it the dontCompress
 * flag. getResponse reads the preamble, which says whether the reply is deflated, then the lengths
 * and bytes that follow.
 */
package com.jalvivik.jnbcore.clientTransports;

import com.jalvivik.jnbcore.Messages;
import com.jalvivik.jnbcore.server.binary.BinaryException;
import com.jalvivik.jnbcore.streams.DotNetDataInputStream;
import com.jalvivik.jnbcore.streams.DotNetDataOutputStream;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

/**
 * Sends binary requests to the .NET side over TCP, framed as JNB7 preamble, length and payload
 * (deflated when large), and reads the reply in the same framing.
 */
public class TcpClientTransport extends AbstractClientTransport {

	public void sendRequest(ByteArrayOutputStream request, String methodName) throws ClientTransportException {
		if (out == null)
			throw new ClientTransportException(Messages.getString("TCPCLIENTTRANSPORT_SENDREQUEST_1"));
		try {
			DotNetDataOutputStream dos = new DotNetDataOutputStream(out);
			dos.copyByteArrayStream(request, noCompression);
			// The socket's output is buffered, so the frame is only sent once it is flushed.
			dos.flush();
		} catch (IOException e) {
			throw new ClientTransportException(Messages.getString("TCPCLIENTTRANSPORT_SENDREQUEST_2") + " " + e.getMessage(), e);
		}
	}

	public ByteArrayInputStream getResponse() throws ClientTransportException {
		try {
			DotNetDataInputStream dis = new DotNetDataInputStream(new DataInputStream(in));
			boolean compressed = dis.readPreamble();
			byte[] reply;
			// A compressed reply carries the deflated length, then the original length, then the
			// deflated bytes; for example, 300 and 1200 give a 300-byte input that is inflated
			// into a 1200-byte array.
			if (compressed) {
				byte[] deflated = new byte[dis.readInt()];
				reply = new byte[dis.readInt()];
				dis.read(deflated);
				// true selects raw deflate data with no zlib header or checksum; end releases the
				// inflater's native memory.
				Inflater inflater = new Inflater(true);
				inflater.setInput(deflated);
				inflater.inflate(reply);
				inflater.end();
			} else {
				reply = new byte[dis.readInt()];
				dis.read(reply);
			}
			return new ByteArrayInputStream(reply);
		} catch (BinaryException e) {
			throw new ClientTransportException(Messages.getString("TCPCLIENTTRANSPORT_GETRESPONSE_1") + " " + e.getMessage(), e);
		} catch (DataFormatException e) {
			throw new ClientTransportException(Messages.getString("TCPCLIENTTRANSPORT_GETRESPONSE_2") + " " + e.getMessage(), e);
		} catch (IOException e) {
			throw new ClientTransportException(Messages.getString("TCPCLIENTTRANSPORT_GETRESPONSE_3") + " " + e.getMessage(), e);
		}
	}
}
