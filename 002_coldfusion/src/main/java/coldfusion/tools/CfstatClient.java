package coldfusion.tools;

import coldfusion.runtime.ApplicationException;
import coldfusion.util.IPAddressUtils;
import coldfusion.util.RB;

import java.io.InputStream;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.Socket;
import java.util.Hashtable;

/**
 * This is client to get monitor data from CFServer. It connects to the
 * server through socket.
 */
public class CfstatClient implements CfstatConstants {
	private Socket socket;
	private InputStream socketIn;
	private OutputStream socketOut;
	private ObjectOutputStream out;
	private ObjectInputStream in;
	private Hashtable metricData;

	/**
	 * Creates a connection to CF server monitor on the local host using the
	 * port number
	 * 
	 * @param port
	 *            TCP port
	 */

	public CfstatClient(int port) {
		init(IPAddressUtils.getLocalHostIP(), port);
	}

	/**
	 * Initialize methods required by the constructors
	 * 
	 * @param host
	 *            String repersenting IP number
	 * @param port
	 *            int representing port number
	 */
	private void init(String host, int port) {
		try {
			// A port of 0 selects DEFAULT_PORT.
			if (port == 0) {
				socket = new Socket(host, DEFAULT_PORT);
			} else
				socket = new Socket(host, port);
			socketIn = socket.getInputStream();
			socketOut = socket.getOutputStream();
		} catch (ConnectException ex) {
			throw new CFServerNotFoundException();
		} catch (Exception ex) {
			throw new CfstatException(ex);
		}
		// ping to check if the server is up and running
		ping();
	}

	/** ping server and check if the cfserver listener is alive */
	private void ping() {
		try {
			// The output stream must be created and flushed first, because the ObjectInputStream
			// constructor blocks until it reads the header the server sends back.
			out = new ObjectOutputStream(socketOut);
			out.writeInt(COMMAND_PING);
			out.flush();
			in = new ObjectInputStream(socketIn);
			// The filter is installed before any object is read, so it also covers the snapshot
			// Hashtable.
			in.setObjectInputFilter(CfstatClient::checkMetricClass);
			int status = in.readInt();
			if (status == STATUS_ERROR)
				throw new CfstatException(new Exception(in.readUTF()));
			// The second int of the ping reply is read and discarded.
			in.readInt();
		} catch (Exception ioe) {
			// Exceptions without a message are given the localized "no cfstat server" text.
			if (ioe.getMessage() != null)
				throw new CfstatException(ioe);
			else
				throw new CfstatException(RB.getString(this, "CfstatClient.NoCfstatServer"), ioe);
		}

	}

	/** accept only platform classes (and arrays of them) in monitor data */
	private static ObjectInputFilter.Status checkMetricClass(ObjectInputFilter.FilterInfo info) {
		Class<?> type = info.serialClass();
		if (type == null)
			return ObjectInputFilter.Status.UNDECIDED;
		// Arrays are judged by their innermost component type.
		while (type.isArray())
			type = type.getComponentType();
		// Only classes from the bootstrap loader (null class loader) are left to the default
		// checks; everything else is rejected.
		return type.getClassLoader() == null ? ObjectInputFilter.Status.UNDECIDED
				: ObjectInputFilter.Status.REJECTED;
	}

	/** get data from monitor server */
	public Hashtable getMetricData() {
		try {
			out.writeInt(COMMAND_SNAPSHOT);
			out.flush();
			int status = in.readInt();
			if (status == STATUS_ERROR)
				throw new CfstatException(in.readUTF());
			metricData = (Hashtable) in.readObject();
		} catch (Exception ex) {
			// A server-reported error is rethrown as is rather than wrapped a second time.
			if (ex instanceof CfstatException)
				throw (CfstatException) ex;
			throw new CfstatException(ex);
		}
		return metricData;
	}

	/**
	 * cleanup client class
	 */
	public void destroy() {
		// Close failures are ignored; a failure stops the remaining closes.
		try {
			if (out != null)
				out.close();
			if (in != null)
				in.close();
			if (socketIn != null)
				socketIn.close();
			if (socketOut != null)
				socketOut.close();
			if (socket != null)
				socket.close();
		} catch (Exception e) {
		}
	}

	public class CfstatException extends ApplicationException {
		public String errorDetail;

		public CfstatException(Throwable rootCause) {
			super(rootCause);
			errorDetail = rootCause.getMessage();
		}

		public CfstatException(String message, Throwable rootCause) {
			super(rootCause);
			errorDetail = message;
		}

		public CfstatException(String message) {
			errorDetail = message;
		}

		@Override
		public String getMessage() {
			// The message is errorDetail, which is the root cause's message or the given text.
			return errorDetail;
		}
	}

	public class CFServerNotFoundException extends ApplicationException {
	}
}
