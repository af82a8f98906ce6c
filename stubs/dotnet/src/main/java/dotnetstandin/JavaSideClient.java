/*
 * A client sends one call at a time. For TCP and in-process calls, binaryRequest encodes the op
 * and its tagged arguments, and the reply bytes are patched and then parsed by BinaryFormatter.
 * For HTTP, callHttp builds a SOAP envelope in which arrays and JNBObjIDs follow the call element
 * and are referenced by href ids counted from ref-3, and it opens a new connection for each call.
 * The TCP socket is opened on first use and kept for later calls until close.
 */
package dotnetstandin;

import com.jalvivik.jnbcore.JNBDispatchMap;
import com.jalvivik.jnbcore.JNBObjID;
import com.jalvivik.jnbcore.formatters.binary.BinaryFormatter;
import com.jalvivik.jnbcore.formatters.soap.SOAPFormatter;
import com.jalvivik.jnbcore.server.binary.BinaryException;
import com.jalvivik.jnbcore.server.sharedmem.SharedMemRequestHandler;
import com.jalvivik.jnbcore.streams.DotNetDataInputStream;
import com.jalvivik.jnbcore.streams.DotNetDataOutputStream;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

/**
 * Stand-in for the .NET program that calls Java objects through the bridge: the real caller is a
 * .NET process, which can't run here. It sends the requests that program sends to a running Java
 * side: the binary protocol over TCP with the JNB7 framing (deflated from 100000 bytes on, as the
 * .NET side does), SOAP over HTTP, or the binary bytes
 * straight into the in-process entry (SharedMemRequestHandler). Values are written with the Java
 * side's own DotNetDataOutputStream; binary replies are read with its BinaryFormatter and SOAP
 * replies with its SOAPFormatter.
 *
 * call(op, args...) takes the arguments in the order JNBDispatchMap names them and returns the
 * reply's value: a JNBObjID for an object, or the exception object (JNBException,
 * JNBInternalException) for an exception reply.
 */
public final class JavaSideClient {
	public static final String TCP = "tcp", HTTP = "http", IN_PROCESS = "sharedmem";

	private final String kind;
	private final String host;
	private final int port;
	private Socket socket;

	public JavaSideClient(String kind, String host, int port) {
		this.kind = kind;
		this.host = host;
		this.port = port;
	}

	public Object call(String op, Object... args) throws Exception {
		if (kind.equals(HTTP))
			return callHttp(op, args);
		byte[] request = binaryRequest(JNBDispatchMap.getMethodID(op), args);
		byte[] reply = kind.equals(TCP) ? sendTcp(request) : SharedMemRequestHandler.handleRequest(request, true);
		// a reply of the Java side names target 0; the formatter reads replies as the .NET side
		// writes them, with 1 in that byte
		reply[2] = 1;
		return new BinaryFormatter().deserializeResponse(new ByteArrayInputStream(reply));
	}

	public void close() throws IOException {
		if (socket != null)
			socket.close();
		socket = null;
	}

	// ---- binary protocol

	static byte[] binaryRequest(int op, Object[] args) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DotNetDataOutputStream out = new DotNetDataOutputStream(bytes);
		out.write(new byte[] { (byte) 0xFF, (byte) 0xFF, 0, (byte) op });
		for (Object arg : args)
			writeValue(out, arg);
		out.write(new byte[] { 0, 0 });
		return bytes.toByteArray();
	}

	private static void writeValue(DotNetDataOutputStream out, Object v) throws IOException {
		if (v == null) {
			out.write(0);
		} else if (v instanceof Integer) {
			out.write(1);
			out.writeInt((Integer) v);
		} else if (v instanceof Short) {
			out.write(2);
			out.writeShort((Short) v);
		} else if (v instanceof Long) {
			out.write(3);
			out.writeLong((Long) v);
		} else if (v instanceof Float) {
			out.write(4);
			out.writeFloat((Float) v);
		} else if (v instanceof Double) {
			out.write(5);
			out.writeDouble((Double) v);
		} else if (v instanceof Character) {
			out.write(6);
			out.write(0);
			out.writeChar((Character) v);
		} else if (v instanceof Byte) {
			out.write(7);
			out.writeByte((Byte) v);
		} else if (v instanceof Boolean) {
			out.write(8);
			out.writeBoolean((Boolean) v);
		} else if (v instanceof JNBObjID) {
			out.write(9);
			out.writeLong(((JNBObjID) v).getObjID());
			out.write(((JNBObjID) v).getClassName());
		} else if (v instanceof String) {
			out.write(10);
			out.write((String) v);
		} else if (v instanceof Enum) {
			out.write(20);
			out.write(((Enum) v).getDeclaringClass().getName());
			out.write(((Enum) v).name());
		} else if (v instanceof int[]) {
			out.writeIntArray((int[]) v, ((int[]) v).length);
		} else if (v instanceof long[]) {
			out.writeLongArray((long[]) v, ((long[]) v).length);
		} else if (v instanceof char[]) {
			out.writeCharArray((char[]) v, ((char[]) v).length);
		} else if (v instanceof Object[]) {
			Object[] a = (Object[]) v;
			boolean strings = v instanceof String[];
			out.write(11);
			out.write(1);
			out.writeInt(a.length);
			out.write(strings ? 10 : 12);
			out.write(strings ? "System.String[]" : "System.Object[]");
			for (Object e : a)
				writeValue(out, e);
		} else {
			throw new IllegalArgumentException("no .NET encoding for " + v.getClass());
		}
	}

	private byte[] sendTcp(byte[] request) throws IOException {
		if (socket == null)
			socket = new Socket(host, port);
		OutputStream os = socket.getOutputStream();
		DotNetDataOutputStream out = new DotNetDataOutputStream(os);
		ByteArrayOutputStream content = new ByteArrayOutputStream();
		content.write(request);
		// large requests go deflated, as the .NET side sends them
		out.copyByteArrayStream(content, false);
		out.flush();
		DotNetDataInputStream in = new DotNetDataInputStream(new DataInputStream(socket.getInputStream()));
		boolean compressed;
		try {
			compressed = in.readPreamble();
		} catch (BinaryException ex) {
			throw new IOException(ex.getMessage());
		}
		byte[] reply = new byte[in.readInt()];
		if (!compressed) {
			in.read(reply);
			return reply;
		}
		byte[] deflated = new byte[reply.length];
		reply = new byte[in.readInt()];
		in.read(deflated);
		Inflater inflater = new Inflater(true);
		inflater.setInput(deflated);
		try {
			inflater.inflate(reply);
		} catch (DataFormatException ex) {
			throw new IOException(ex.getMessage());
		} finally {
			inflater.end();
		}
		return reply;
	}

	// ---- SOAP over HTTP

	private static final String ENCODING_STYLE = "SOAP-ENV:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\"";
	private static final String NS_CALL = "http://schemas.microsoft.com/clr/nsassem/com.jalvivik.jnbcore.IJNBDispatcher/JNBShare";

	private Object callHttp(String op, Object[] args) throws Exception {
		String[] names = JNBDispatchMap.getN2JArgName(JNBDispatchMap.getMethodID(op));
		StringBuilder call = new StringBuilder();
		StringBuilder refs = new StringBuilder();
		int[] nextRef = { 3 };
		call.append("<i2:").append(op).append(" id=\"ref-1\" xmlns:i2=\"").append(NS_CALL).append("\">");
		for (int i = 0; i < names.length && i < args.length; i++)
			call.append(soapValue(names[i], args[i], refs, nextRef));
		call.append("</i2:").append(op).append(">");
		String envelope = "<SOAP-ENV:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\""
				+ " xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\""
				+ " xmlns:SOAP-ENC=\"http://schemas.xmlsoap.org/soap/encoding/\""
				+ " xmlns:SOAP-ENV=\"http://schemas.xmlsoap.org/soap/envelope/\""
				+ " xmlns:a1=\"http://schemas.microsoft.com/clr/nsassem/com.jalvivik.jnbcore/JNBShare\""
				+ " " + ENCODING_STYLE + "><SOAP-ENV:Body>"
				+ call + refs + "</SOAP-ENV:Body></SOAP-ENV:Envelope>";
		byte[] body = envelope.getBytes(StandardCharsets.UTF_8);
		try (Socket s = new Socket(host, port)) {
			OutputStream os = s.getOutputStream();
			String head = "POST /JNBDispatcher HTTP/1.1\r\nHost: " + host + ":" + port
					+ "\r\nContent-Type: text/xml; charset=\"utf-8\"\r\nSOAPAction: \"" + NS_CALL + "#" + op
					+ "\"\r\nContent-Length: " + body.length + "\r\n\r\n";
			os.write(head.getBytes(StandardCharsets.ISO_8859_1));
			os.write(body);
			os.flush();
			InputStream in = s.getInputStream();
			int length = -1;
			for (String line = readLine(in); !line.isEmpty(); line = readLine(in)) {
				if (line.toLowerCase().startsWith("content-length:"))
					length = Integer.parseInt(line.substring(15).trim());
			}
			String reply = new String(in.readNBytes(length), StandardCharsets.UTF_8);
			// the formatter checks the encoding style that .NET's own replies declare; the Java
			// side leaves it out of its envelope
			reply = reply.replace("<SOAP-ENV:Envelope ", "<SOAP-ENV:Envelope " + ENCODING_STYLE + " ");
			return new SOAPFormatter().deserializeResponse(new ByteArrayInputStream(reply.getBytes(StandardCharsets.UTF_8)));
		}
	}

	private static String readLine(InputStream in) throws IOException {
		StringBuilder line = new StringBuilder();
		for (int c = in.read(); c != '\n'; c = in.read()) {
			if (c < 0)
				throw new IOException("connection closed");
			if (c != '\r')
				line.append((char) c);
		}
		return line.toString();
	}

	// one element named name; arrays and objects go to refs and are pointed at by href
	private static String soapValue(String name, Object v, StringBuilder refs, int[] nextRef) {
		if (v == null)
			return "<" + name + " xsi:null=\"1\"/>";
		if (v instanceof JNBObjID) {
			String id = "ref-" + nextRef[0]++;
			refs.append("<a1:JNBObjID id=\"").append(id).append("\"><javaObjID>").append(((JNBObjID) v).getObjID())
					.append("</javaObjID><actualClassName>").append(escape(((JNBObjID) v).getClassName()))
					.append("</actualClassName></a1:JNBObjID>");
			return "<" + name + " href=\"#" + id + "\"/>";
		}
		if (v instanceof Object[] || v instanceof int[]) {
			String id = "ref-" + nextRef[0]++;
			Object[] a = v instanceof int[] ? java.util.Arrays.stream((int[]) v).boxed().toArray() : (Object[]) v;
			String type = v instanceof String[] ? "xsd:string" : v instanceof int[] ? "xsd:int" : "xsd:anyType";
			StringBuilder array = new StringBuilder("<SOAP-ENC:Array id=\"" + id + "\" SOAP-ENC:arrayType=\"" + type
					+ "[" + a.length + "]\">");
			for (Object e : a)
				array.append(soapValue("item", e, refs, nextRef));
			refs.append(array).append("</SOAP-ENC:Array>");
			return "<" + name + " href=\"#" + id + "\"/>";
		}
		String type = v instanceof Integer ? "int" : v instanceof Long ? "long" : v instanceof Short ? "short"
				: v instanceof Double ? "double" : v instanceof Float ? "float" : v instanceof Boolean ? "boolean"
						: v instanceof Byte ? "byte" : v instanceof Character ? "unsignedShort" : "string";
		// a char goes as its numeric code, as the Java side's SOAPSerializer writes one
		String text = v instanceof Character ? String.valueOf((int) (Character) v) : v.toString();
		return "<" + name + " xsi:type=\"xsd:" + type + "\">" + escape(text) + "</" + name + ">";
	}

	private static String escape(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}
}
