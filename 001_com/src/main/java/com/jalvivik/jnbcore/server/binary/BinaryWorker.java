/*
 * Serves the connections that BinaryServer hands it, one at a time, on its own thread. run waits
 * on the worker's monitor until setSocket or stopWorker notifies it, serves the connection with
 * handleClient, and then returns to the server's idle pool. handleClient loops over requests:
 * readRequest unframes and inflates the bytes, handleRequest decodes and dispatches them, and
 * every reply, whether a result or an exception, is framed back on the same socket.
 */
package com.jalvivik.jnbcore.server.binary;

import com.jalvivik.jnbcore.CallArgs;
import com.jalvivik.jnbcore.JNBDispatcher;
import com.jalvivik.jnbcore.JNBDispatcherConstants;
import com.jalvivik.jnbcore.JNBVoidResult;
import com.jalvivik.jnbcore.MessageKeys;
import com.jalvivik.jnbcore.Messages;
import com.jalvivik.jnbcore.formatters.Formatter;
import com.jalvivik.jnbcore.formatters.SerializationException;
import com.jalvivik.jnbcore.formatters.binary.BinaryFormatter;
import com.jalvivik.jnbcore.streams.DotNetDataInputStream;
import com.jalvivik.jnbcore.streams.DotNetDataOutputStream;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketException;
import java.util.Vector;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

/**
 * Serves one connection of the binary server at a time. Each request is a JNB7 preamble, a
 * length (or compressed and original lengths, then raw-deflate bytes) and the request bytes; each
 * reply is framed the same way.
 */
final class BinaryWorker implements Runnable, MessageKeys {
	private Socket s;
	private boolean isStopped = false;
	private Formatter formatter = new BinaryFormatter(true);
	BinaryServer binaryServer;

	BinaryWorker(BinaryServer binaryServer) {
		this.binaryServer = binaryServer;
	}

	synchronized void setSocket(Socket s) {
		this.s = s;
		notify();
	}

	synchronized void stopWorker() {
		isStopped = true;
		notify();
	}

	public synchronized void run() {
		while (true) {
			while (s == null && !isStopped) {
				try {
					wait();
				} catch (InterruptedException e) {
				}
			}
			if (isStopped)
				return;
			try {
				handleClient();
			} catch (Exception e) {
				System.out.println(Messages.getString(BINARYWORKER_RUN_1));
				System.out.println(Messages.getString(BINARYWORKER_RUN_2));
				e.printStackTrace();
			}
			s = null;
			Vector threads = binaryServer.threads;
			synchronized (threads) {
				// When the pool already holds the configured number of idle workers this thread
				// ends, which is how extra workers retire; otherwise it rejoins the pool and wakes
				// a server waiting for an idle worker.
				if (threads.size() >= binaryServer.workers)
					return;
				threads.addElement(this);
				threads.notify();
			}
		}
	}

	void handleClient() throws IOException, SerializationException {
		InputStream is = new BufferedInputStream(s.getInputStream());
		OutputStream os = new BufferedOutputStream(s.getOutputStream());
		try {
			s.setTcpNoDelay(binaryServer.noDelay);
			while (true) {
				DotNetDataInputStream dotNetIS = new DotNetDataInputStream(new DataInputStream(is));
				ByteArrayOutputStream reply = new ByteArrayOutputStream();
				boolean close = false;
				boolean inSync = true;
				try {
					boolean compressed = dotNetIS.readPreamble();
					byte[] request = readRequest(dotNetIS, compressed);
					close = handleRequest(request, dotNetIS.MapEnums(), reply);
				} catch (BinaryException be) {
					// the rest of the stream can't be framed: answer, then close
					inSync = false;
					// The exception itself becomes the reply, so the client learns the cause
					// before the connection closes.
					formatter.serializeException(reply, be);
				}
				DotNetDataOutputStream dotNetOS = new DotNetDataOutputStream(os);
				// The reply is compressed unless the request's stream asked for an uncompressed
				// response.
				dotNetOS.copyByteArrayStream(reply, dotNetIS.DontCompressResponse());
				os.flush();
				// The flush above comes first, so the client receives the reply to its close
				// before the server stops.
				if (close)
					binaryServer.stop();
				// After a request that can't be framed, the following bytes can't be trusted, so
				// the connection ends.
				if (close || !inSync)
					return;
			}
		} catch (EOFException eof) {
			// the client closed the connection
		} catch (SocketException se) {
		} finally {
			// Runs on every exit, including a client hang-up between requests, which arrives as
			// EOFException; the socket is closed each time.
			try {
				os.flush();
			} catch (IOException e) {
			}
			s.close();
		}
	}

	private byte[] readRequest(DotNetDataInputStream dotNetIS, boolean compressed)
			throws IOException, BinaryException {
		// Both lengths come from the client; a negative one is rejected before anything is
		// allocated.
		int length = dotNetIS.readInt();
		int originalLength = compressed ? dotNetIS.readInt() : length;
		if (length < 0 || originalLength < 0)
			throw new BinaryException(Messages.getString(BINARYWORKER_HANDLECLIENT_3));
		ByteArrayOutputStream received = new ByteArrayOutputStream();
		try {
			// Reading in parts of at most 8192 bytes makes memory grow only with bytes that
			// actually arrive, so 20000 is read as 8192, 8192 and 3616; a stream that ends early
			// means the framing is lost.
			for (int left = length; left > 0;) {
				byte[] part = new byte[Math.min(left, 8192)];
				dotNetIS.read(part);
				received.write(part, 0, part.length);
				left -= part.length;
			}
		} catch (EOFException eof) {
			throw new BinaryException(Messages.getString(BINARYWORKER_HANDLECLIENT_1));
		}
		byte[] bytes = received.toByteArray();
		if (!compressed)
			return bytes;
		Inflater inflater = new Inflater(true);
		inflater.setInput(bytes);
		ByteArrayOutputStream request = new ByteArrayOutputStream();
		byte[] chunk = new byte[8192];
		try {
			int n = 0;
			while (n < originalLength && !inflater.finished()) {
				// Each step asks for no more than is still owed, so the output never exceeds
				// originalLength: 10000 bytes come as 8192, then 1808.
				int got = inflater.inflate(chunk, 0, Math.min(chunk.length, originalLength - n));
				// Getting no output while the inflater needs more input or a dictionary means the
				// data is truncated or unusable; without this break the loop would never end.
				if (got == 0 && (inflater.needsInput() || inflater.needsDictionary()))
					break;
				request.write(chunk, 0, got);
				n += got;
			}
			// A short result is reported as a BinaryException, the same as corrupt data, and end
			// in finally frees the native inflater.
			if (n != originalLength)
				throw new BinaryException(Messages.getString(BINARYWORKER_HANDLECLIENT_2));
		} catch (DataFormatException dfe) {
			throw new BinaryException(Messages.getString(BINARYWORKER_HANDLECLIENT_2));
		} finally {
			inflater.end();
		}
		return request.toByteArray();
	}

	// runs one request; returns true when it is a close (op 59), which stops the server
	private boolean handleRequest(byte[] request, boolean mapEnums, ByteArrayOutputStream reply)
			throws SerializationException {
		try {
			CallArgs callArgs = formatter.deserializeCall(new ByteArrayInputStream(request));
			// A missing argument fails here with an exception, which the catch below turns into an
			// exception reply.
			int targetMethodID = ((Integer) callArgs.getArg("targetMethodID")).intValue();
			int targetObjectID = ((Integer) callArgs.getArg("targetObjectID")).intValue();
			boolean isThreadTrue = ((Boolean) callArgs.getArg("isThreadTrue")).booleanValue();
			byte[] threadID = (byte[]) callArgs.getArg("threadID");
			// Poll and close are answered here with a void result, without going through the
			// dispatcher.
			if (targetMethodID == JNBDispatcherConstants.JNBD_POLL_ID || targetMethodID == JNBDispatcherConstants.JNBD_CLOSE_ID) {
				formatter.serializeResult(reply, targetObjectID, targetMethodID, new JNBVoidResult(), mapEnums);
				return targetMethodID == JNBDispatcherConstants.JNBD_CLOSE_ID;
			}
			Object result = JNBDispatcher.getInstance().call(targetMethodID, callArgs, isThreadTrue, threadID, mapEnums);
			formatter.serializeResult(reply, targetObjectID, targetMethodID, result, mapEnums);
		} catch (Exception e) {
			// reset drops any partly written result so the reply holds only the exception; an
			// error while writing the exception itself propagates to handleClient.
			reply.reset();
			formatter.serializeException(reply, e);
		}
		return false;
	}
}
