/*
 * Each accepted loopback connection gets its own daemon worker, which serves requests one after
 * another until the peer closes. TCP frames are unwrapped, with modes '1' and '4' inflated, and
 * passed to BinaryWire; HTTP bodies go to SoapWire. Both call dispatch, which finds its targets in
 * the shared id table. idOf and release both lock the identity map ids, so an object keeps one id
 * however often it is returned, while objects is read without that lock. Replies always go out
 * framed in mode '0', uncompressed.
 */
package dotnetstandin;

import static com.jalvivik.jnbcore.JNBDispatcherConstants.*;

import com.jalvivik.jnbcore.JNBDispatchMap;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.zip.Inflater;

/**
 * STAND-IN for the .NET side of the bridge, the .NET program that Java calls through DotNetSide
 * and its proxies; it can't run here. It listens on loopback and answers the Java side's requests
 * (target /JNBDotNetDispatcher) over TCP, in the binary format with the JNB7 framing, and over
 * HTTP, in SOAP. It keeps its own table of objects by id and carries out each request for real on
 * the Java classes of StandInTypes: construct, static and instance calls, fields, properties,
 * release, poll. A method matches by name and by the .NET types of the request's signature. An
 * exception thrown by a hosted method goes back as a .NET exception reply, with the exception kept
 * in the table. A callback argument becomes a delegate whose calls go through the callback's
 * dispatcher to the Java listener.
 *
 * Run: java dotnetstandin.DotNetSideStandIn TCPPORT [HTTPPORT]; it serves until the process is stopped.
 */
public class DotNetSideStandIn {
	/** The result of a void call. */
	static final Object VOID = new Object();

	private final Map<Long, Object> objects = new ConcurrentHashMap<>();
	private final Map<Object, Long> ids = new IdentityHashMap<>();
	private final AtomicLong nextID = new AtomicLong(1);
	private final ServerSocket tcp, http;

	/** A port of 0 takes a free port; a negative port leaves that transport off. */
	public DotNetSideStandIn(int tcpPort, int httpPort) throws IOException {
		tcp = listen(tcpPort, false);
		http = listen(httpPort, true);
	}

	public static void main(String[] args) throws IOException, InterruptedException {
		DotNetSideStandIn s = new DotNetSideStandIn(Integer.parseInt(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : -1);
		System.out.println(".NET side stand-in: tcp " + s.getTcpPort() + ", http " + s.getHttpPort());
		// the listeners are daemon threads: main waits for them until the process is stopped
		Thread.currentThread().join();
	}

	public int getTcpPort() {
		return tcp == null ? -1 : tcp.getLocalPort();
	}

	public int getHttpPort() {
		return http == null ? -1 : http.getLocalPort();
	}

	public void close() throws IOException {
		if (tcp != null)
			tcp.close();
		if (http != null)
			http.close();
	}

	private ServerSocket listen(int port, boolean isHttp) throws IOException {
		if (port < 0)
			return null;
		ServerSocket server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		Thread t = new Thread(() -> {
			while (!server.isClosed()) {
				try {
					Socket s = server.accept();
					Thread worker = new Thread(() -> serve(s, isHttp), "dotnet-standin-worker");
					worker.setDaemon(true);
					worker.start();
				} catch (IOException e) {
					// closed
				}
			}
		}, "dotnet-standin-" + (isHttp ? "http" : "tcp"));
		t.setDaemon(true);
		t.start();
		return server;
	}

	private void serve(Socket s, boolean isHttp) {
		try (Socket socket = s) {
			DataInputStream in = new DataInputStream(socket.getInputStream());
			OutputStream out = socket.getOutputStream();
			while (true) {
				if (isHttp)
					serveHttp(in, out);
				else
					serveTcp(in, out);
			}
		} catch (EOFException | java.net.SocketException e) {
			// the Java side closed the connection (or ended while a call waited for its reply)
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	//
	// TCP: preamble JNB7 + mode, length, payload (deflated in mode '1')
	//

	private void serveTcp(DataInputStream in, OutputStream out) throws Exception {
		byte[] preamble = new byte[5];
		in.readFully(preamble);
		if (preamble[0] != 'J' || preamble[1] != 'N' || preamble[2] != 'B' || preamble[3] != '7')
			throw new IOException("bad preamble");
		byte[] request;
		if (preamble[4] == '1' || preamble[4] == '4') {
			byte[] deflated = new byte[readIntLE(in)];
			request = new byte[readIntLE(in)];
			in.readFully(deflated);
			Inflater inflater = new Inflater(true);
			inflater.setInput(deflated);
			inflater.inflate(request);
		} else {
			request = new byte[readIntLE(in)];
			in.readFully(request);
		}
		byte[] reply = new BinaryWire(this).handle(request);
		ByteArrayOutputStream framed = new ByteArrayOutputStream();
		framed.write(new byte[] {'J', 'N', 'B', '7', '0'});
		writeIntLE(framed, reply.length);
		framed.write(reply);
		out.write(framed.toByteArray());
		out.flush();
	}

	static int readIntLE(InputStream in) throws IOException {
		int v = 0;
		for (int i = 0; i < 4; i++) {
			int b = in.read();
			if (b < 0)
				throw new EOFException();
			v |= b << (8 * i);
		}
		return v;
	}

	static void writeIntLE(OutputStream out, int v) throws IOException {
		for (int i = 0; i < 4; i++)
			out.write(v >> (8 * i));
	}

	//
	// HTTP: a POST to /JNBDotNetDispatcher carrying a SOAP call
	//

	private void serveHttp(DataInputStream in, OutputStream out) throws Exception {
		int length = -1;
		String line;
		boolean first = true;
		while (!(line = readLine(in)).isEmpty()) {
			if (first && !line.startsWith("POST /JNBDotNetDispatcher "))
				throw new IOException("unexpected request " + line);
			first = false;
			if (line.toLowerCase().startsWith("content-length:"))
				length = Integer.parseInt(line.substring(15).trim());
		}
		byte[] body = new byte[length];
		in.readFully(body);
		SoapWire.Reply reply = new SoapWire(this).handle(body);
		String header = "HTTP/1.1 " + (reply.fault ? "500 Internal Server Error" : "200 OK") + "\r\n"
			+ "Content-Type: text/xml; charset=\"utf-8\"\r\nContent-Length: " + reply.body.length + "\r\n\r\n";
		out.write(header.getBytes(StandardCharsets.US_ASCII));
		out.write(reply.body);
		out.flush();
	}

	private static String readLine(InputStream in) throws IOException {
		StringBuilder sb = new StringBuilder();
		int c;
		while ((c = in.read()) != '\n') {
			if (c < 0)
				throw new EOFException();
			if (c != '\r')
				sb.append((char) c);
		}
		return sb.toString();
	}

	//
	// The object table
	//

	/** The id of a hosted object, registering it on first sight. */
	long idOf(Object o) {
		synchronized (ids) {
			Long id = ids.get(o);
			if (id == null) {
				id = nextID.getAndIncrement();
				ids.put(o, id);
				objects.put(id, o);
			}
			return id;
		}
	}

	Object objectFor(long id) {
		Object o = objects.get(id);
		if (o == null)
			throw new StandInTypes.NetException("No .NET object with id " + id);
		return o;
	}

	/** A callback argument: the Java object behind it stays on the Java side. */
	static final class CallbackRef {
		final boolean isSync;
		final long callbackID;

		CallbackRef(boolean isSync, long callbackID) {
			this.isSync = isSync;
			this.callbackID = callbackID;
		}
	}

	//
	// Carrying out a request
	//

	/**
	 * Carries out dispatcher operation op with the named arguments (JNBDispatchMap's j2n names).
	 * Returns the result, or VOID.
	 */
	Object dispatch(int op, Map<String, Object> a) throws Throwable {
		String className = (String) a.get("className");
		Object target = a.containsKey("objID") ? objectFor(((Number) a.get("objID")).longValue()) : null;
		if (op == JNBD_CONSTRUCT_ID) {
			Class<?> c = StandInTypes.type(className);
			Object[] args = (Object[]) a.get("args");
			for (java.lang.reflect.Constructor<?> k : c.getConstructors())
				if (matches(k.getParameterTypes(), (String[]) a.get("signature"), args.length))
					return run(() -> k.newInstance(convertArgs(k.getParameterTypes(), args)));
			throw new StandInTypes.NetException("No constructor of " + className + " matches");
		}
		if (op == JNBD_RELEASE_ID) {
			synchronized (ids) {
				ids.remove(objects.remove(((Number) a.get("objID")).longValue()));
			}
			return VOID;
		}
		if ((op >= JNBD_VOIDSTATICCALL_ID && op <= JNBD_OBJVIRTUALCALL_ID) || op == JNBD_SYNCHRONIZEDCALL_ID) {
			boolean isStatic = op <= JNBD_OBJSTATICCALL_ID;
			Object result = call(isStatic ? StandInTypes.type(className) : target.getClass(), isStatic ? null : target,
				(String) a.get("methodName"), (String[]) a.get("signature"), (Object[]) a.get("args"));
			return (op == JNBD_VOIDSTATICCALL_ID || op == JNBD_VOIDVIRTUALCALL_ID) ? VOID : result;
		}
		if (op >= JNBD_GETINTINSTANCEFIELD_ID && op <= JNBD_SETOBJSTATICFIELD_ID) {
			boolean isStatic = op >= JNBD_GETINTSTATICFIELD_ID;
			Field f = (isStatic ? StandInTypes.type(className) : target.getClass()).getField((String) a.get("fieldName"));
			if ((op >= JNBD_SETINTINSTANCEFIELD_ID && op <= JNBD_SETOBJINSTANCEFIELD_ID) || op >= JNBD_SETINTSTATICFIELD_ID) {
				f.set(target, convert(a.get("val"), f.getType()));
				return VOID;
			}
			return f.get(target);
		}
		if (op == JNBD_POLL_ID || op == JNBD_CLOSE_ID)
			return VOID;
		if (op >= JNBD_GETINTINSTANCEPROPERTY_ID && op <= JNBD_SETOBJSTATICPROPERTY_ID) {
			boolean isStatic = op >= JNBD_GETINTSTATICPROPERTY_ID;
			boolean isSet = (op >= JNBD_SETINTINSTANCEPROPERTY_ID && op <= JNBD_SETOBJINSTANCEPROPERTY_ID) || op >= JNBD_SETINTSTATICPROPERTY_ID;
			Object[] indexes = a.get("indexes") == null ? new Object[0] : (Object[]) a.get("indexes");
			Object[] args = indexes;
			if (isSet) {
				args = new Object[indexes.length + 1];
				System.arraycopy(indexes, 0, args, 0, indexes.length);
				args[indexes.length] = a.get("val");
			}
			Object result = call(isStatic ? StandInTypes.type(className) : target.getClass(), isStatic ? null : target,
				(isSet ? "set_" : "get_") + a.get("propertyName"), null, args);
			return isSet ? VOID : result;
		}
		throw new StandInTypes.NetException("Operation " + op + " is not supported by the .NET side stand-in");
	}

	private Object call(Class<?> c, Object target, String name, String[] signature, Object[] args) throws Throwable {
		// the members of System.Object, which every .NET object has
		if (name.equals("ToString") && args.length == 0 && target != null)
			return StandInTypes.netName(c) + (target instanceof Throwable ? ": " + ((Throwable) target).getMessage() : "");
		name = name.equals("GetHashCode") ? "hashCode" : name.equals("Equals") ? "equals" : name;
		for (Method m : c.getMethods())
			if (m.getName().equals(name) && (target == null) == Modifier.isStatic(m.getModifiers())
					&& matches(m.getParameterTypes(), signature, args.length))
				return run(() -> m.invoke(target, convertArgs(m.getParameterTypes(), args)));
		throw new StandInTypes.NetException("No method " + name + " of " + StandInTypes.netName(c) + " matches");
	}

	/** Matches the .NET parameter types against the signature, or only the count without one. */
	private static boolean matches(Class<?>[] params, String[] signature, int count) {
		if (params.length != count)
			return false;
		if (signature == null)
			return true;
		for (int i = 0; i < params.length; i++)
			if (!StandInTypes.netName(params[i]).equals(signature[i].replace("&", "")))
				return false;
		return true;
	}

	private interface Call {
		Object run() throws Exception;
	}

	/** Runs a reflective call, passing on what the hosted code threw. */
	private static Object run(Call call) throws Throwable {
		try {
			return call.run();
		} catch (InvocationTargetException e) {
			throw e.getTargetException();
		}
	}

	private Object[] convertArgs(Class<?>[] types, Object[] args) {
		Object[] result = new Object[args.length];
		for (int i = 0; i < args.length; i++)
			result[i] = convert(args[i], types[i]);
		return result;
	}

	/** Turns a value read from a request into the value a hosted method takes. */
	Object convert(Object v, Class<?> type) {
		if (v instanceof CallbackRef && type.isInterface()) {
			CallbackRef ref = (CallbackRef) v;
			return Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (proxy, m, args) -> {
				if (m.getDeclaringClass() == Object.class)
					return m.getName().equals("equals") ? proxy == args[0] : m.getName().equals("hashCode")
						? System.identityHashCode(proxy) : "delegate " + ref.callbackID;
				return convert(StandInTypes.CallbackDispatcher.invoke(ref.callbackID, ref.isSync, m, args), m.getReturnType());
			});
		}
		if (v != null && v.getClass().isArray() && type.isArray()) {
			int n = Array.getLength(v);
			Object result = Array.newInstance(type.getComponentType(), n);
			for (int i = 0; i < n; i++)
				Array.set(result, i, convert(Array.get(v, i), type.getComponentType()));
			return result;
		}
		if (v instanceof Number && type.isPrimitive()) {
			Number n = (Number) v;
			if (type == int.class) return n.intValue();
			if (type == long.class) return n.longValue();
			if (type == short.class) return n.shortValue();
			if (type == byte.class) return n.byteValue();
			if (type == float.class) return n.floatValue();
			if (type == double.class) return n.doubleValue();
		}
		return v;
	}

	/** The .NET message and stack of a thrown exception, for an exception reply. */
	static String[] describe(Throwable t) {
		if (t instanceof StandInTypes.NetException)
			return new String[] {t.getMessage(), ((StandInTypes.NetException) t).get_StackTrace()};
		return new String[] {t.toString(), ""};
	}

	/** Reads the named arguments of a binary request. */
	static String[] argNames(int op) {
		String[] names = JNBDispatchMap.getJ2NArgName(op);
		return names == null ? new String[0] : names;
	}

	static void writeString(DataOutputStream out, String s) throws IOException {
		out.write(0);
		writeIntLE(out, s.length());
		out.write(s.getBytes(StandardCharsets.UTF_16BE));
	}

	static ByteArrayInputStream bytes(byte[] b) {
		return new ByteArrayInputStream(b);
	}
}
