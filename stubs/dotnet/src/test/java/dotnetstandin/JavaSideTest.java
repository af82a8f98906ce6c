package dotnetstandin;

import static org.junit.jupiter.api.Assertions.*;

import com.jalvivik.jnbcore.JNBDispatchMap;
import com.jalvivik.jnbcore.JNBException;
import com.jalvivik.jnbcore.JNBMain;
import com.jalvivik.jnbcore.JNBObjID;
import com.jalvivik.jnbcore.JNBServlet;
import com.jalvivik.jnbcore.JNBValueObject;
import com.jalvivik.jnbcore.JNBVoidResult;
import com.jalvivik.jnbcore.JNBArrayWrapper;
import com.jalvivik.jnbcore.ObjectRegistry;
import com.jalvivik.jnbcore.server.sharedmem.SharedMemRequestHandler;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.MouseWheelEvent;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.lang.reflect.Proxy;
import java.net.ConnectException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Calls into the Java side, made by the stand-in .NET client over TCP (JNBMain started from
 * the command line with the shipped properties), HTTP (JNBMain.start), the in-process entry, and
 * a TCP server started by JNBServlet.
 */
class JavaSideTest {
	static final String[] NONE = {};
	static final String STRING = "Ljava.lang.String;";
	static JavaSideClient tcp, http, inProcess;

	@BeforeAll
	static void startServers() throws Exception {
		int tcpPort = freePort(), httpPort = freePort();
		Thread main = new Thread(() -> JNBMain.main(new String[] { "/props",
				"../../001_com/src/main/resources/jnbcore.properties", "/p", "javaSide.port=" + tcpPort }));
		main.setDaemon(true);
		main.start();
		waitFor(tcpPort);
		Properties props = new Properties();
		props.setProperty("javaSide.serverType", "http");
		props.setProperty("javaSide.port", "" + httpPort);
		props.setProperty("javaSide.hostIP", "localhost");
		JNBMain.start(props);
		waitFor(httpPort);
		tcp = new JavaSideClient(JavaSideClient.TCP, "localhost", tcpPort);
		http = new JavaSideClient(JavaSideClient.HTTP, "localhost", httpPort);
		inProcess = new JavaSideClient(JavaSideClient.IN_PROCESS, null, 0);
	}

	@Test
	void callsOverTcp() throws Exception {
		long list = id(tcp.call("construct", "java.util.ArrayList", NONE, new Object[0]));
		assertEquals(true, tcp.call("booleanVirtualCall", list, "add", new String[] { "Ljava.lang.Object;" },
				new Object[] { "b" }));
		// a short from .NET is widened to the int the signature names
		tcp.call("voidVirtualCall", list, "add", new String[] { "I", "Ljava.lang.Object;" },
				new Object[] { (short) 0, "a" });
		assertEquals("[a, b]", tcp.call("objectVirtualCall", list, "toString", NONE, new Object[0]));
		assertEquals(42, tcp.call("intStaticCall", "java.lang.Integer", "parseInt", new String[] { STRING },
				new Object[] { "42" }));

		long point = id(tcp.call("construct", "java.awt.Point", new String[] { "I", "I" }, new Object[] { 3, 4 }));
		assertTrue(tcp.call("setIntInstanceField", point, "y", "I", 9) instanceof JNBVoidResult);
		assertEquals(9, tcp.call("getIntInstanceField", point, "y"));

		assertArrayEquals(new int[] { 5, 6 }, (int[]) tcp.call("objectStaticCall", "java.util.Arrays", "copyOf",
				new String[] { "[I", "I" }, new Object[] { new int[] { 5, 6, 7 }, 2 }));
		long comma = id(tcp.call("objectStaticCall", "java.util.regex.Pattern", "compile", new String[] { STRING },
				new Object[] { "," }));
		Object parts = tcp.call("objectVirtualCall", comma, "split", new String[] { "Ljava.lang.CharSequence;" },
				new Object[] { "x,y" });
		assertArrayEquals(new String[] { "x", "y" }, (Object[]) ((JNBArrayWrapper) parts).getArray());
		// an object reference as an argument is the registered object
		assertEquals("[a, b]", tcp.call("objectStaticCall", "java.util.Objects", "toString",
				new String[] { "Ljava.lang.Object;" }, new Object[] { new JNBObjID(list, "java.util.ArrayList") }));

		assertEquals(TimeUnit.SECONDS, tcp.call("objectStaticCall", "java.util.concurrent.TimeUnit", "valueOf",
				new String[] { STRING }, new Object[] { "SECONDS" }));
		assertEquals("MINUTES", tcp.call("objectStaticCall", "java.util.Objects", "toString",
				new String[] { "Ljava.lang.Object;" }, new Object[] { TimeUnit.MINUTES }));

		// request and reply both over 100000 bytes: both go deflated
		char[] big = new char[60000];
		Arrays.fill(big, 'z');
		assertEquals(new String(big), tcp.call("objectStaticCall", "java.lang.String", "valueOf",
				new String[] { "[C" }, new Object[] { big }));

		JNBException ex = (JNBException) tcp.call("intStaticCall", "java.lang.Integer", "parseInt",
				new String[] { STRING }, new Object[] { "x" });
		assertEquals("java.lang.NumberFormatException", ex.getClassNameStr());
		assertTrue(tcp.call("poll") instanceof JNBVoidResult);
	}

	@Test
	void valueObjectsAndMappedCollections() throws Exception {
		long size = id(tcp.call("construct", "java.awt.Dimension", new String[] { "I", "I" }, new Object[] { 2, 3 }));
		assertEquals(new Dimension(2, 3), ((JNBValueObject) tcp.call("getValue", size, false)).getObject());
		// from now on the class goes by value
		Object copy = tcp.call("construct", "java.awt.Dimension", new String[] { "I", "I" }, new Object[] { 4, 5 });
		assertEquals(new Dimension(4, 5), ((JNBValueObject) copy).getObject());

		long vector = id(tcp.call("construct", "java.util.Vector", NONE, new Object[0]));
		tcp.call("booleanVirtualCall", vector, "add", new String[] { "Ljava.lang.Object;" }, new Object[] { "v" });
		Object mapped = ((JNBValueObject) tcp.call("getValue", vector, false)).getObject();
		assertEquals("[v]", mapped.toString());
	}

	@Test
	void valueArrayOfIds() throws Exception {
		long rect = id(inProcess.call("construct", "java.awt.Rectangle", NONE, new Object[0]));
		byte[] reply = SharedMemRequestHandler.handleRequest(JavaSideClient.binaryRequest(
				JNBDispatchMap.getMethodID("getValueArray"), new Object[] { new long[] { rect }, false }), true);
		// a result (0xFF 0xFE), not an exception (0xFF 0xF0)
		assertEquals((byte) 0xFE, reply[1]);
	}

	@Test
	void callsOverHttp() throws Exception {
		long list = id(http.call("construct", "java.util.ArrayList", NONE, new Object[0]));
		assertEquals(true, http.call("booleanVirtualCall", list, "add", new String[] { "Ljava.lang.Object;" },
				new Object[] { "h" }));
		assertEquals("[h]", http.call("objectVirtualCall", list, "toString", NONE, new Object[0]));
		assertEquals(7, http.call("intStaticCall", "java.lang.Integer", "parseInt", new String[] { STRING },
				new Object[] { "7" }));
		assertEquals(true, http.call("booleanStaticCall", "java.lang.Character", "isDigit", new String[] { "C" },
				new Object[] { '7' }));
		long point = id(http.call("construct", "java.awt.Point", new String[] { "I", "I" }, new Object[] { 1, 2 }));
		http.call("setIntInstanceField", point, "x", "I", 8);
		assertEquals(8, http.call("getIntInstanceField", point, "x"));
		JNBException ex = (JNBException) http.call("intStaticCall", "java.lang.Integer", "parseInt",
				new String[] { STRING }, new Object[] { "x" });
		assertEquals("java.lang.NumberFormatException", ex.getClassNameStr());

		assertTrue(http.call("close") instanceof JNBVoidResult);
		assertThrows(IOException.class, () -> http.call("poll"));
	}

	@Test
	void inProcessErrorPaths() throws Exception {
		JNBException ex = (JNBException) inProcess.call("construct", "no.such.Clazz", NONE, new Object[0]);
		assertEquals("java.lang.ClassNotFoundException", ex.getClassNameStr());
		long list = id(inProcess.call("construct", "java.util.ArrayList", NONE, new Object[0]));
		ex = (JNBException) inProcess.call("voidVirtualCall", list, "noSuchMethod", NONE, new Object[0]);
		assertEquals("java.lang.NoSuchMethodException", ex.getClassNameStr());
		ex = (JNBException) inProcess.call("objectVirtualCall", list, "get", new String[] { "I" }, new Object[] { 5 });
		assertEquals("java.lang.IndexOutOfBoundsException", ex.getClassNameStr());
	}

	@Test
	void releasedIdsGoAfterTheReleaserDelayUnlessReferencedAgain() throws Exception {
		long released = id(inProcess.call("construct", "java.util.ArrayList", NONE, new Object[0]));
		long kept = id(inProcess.call("construct", "java.util.ArrayList", NONE, new Object[0]));
		inProcess.call("addReference", kept);
		inProcess.call("release", released);
		inProcess.call("release", kept);
		long readded = id(inProcess.call("construct", "java.util.ArrayList", NONE, new Object[0]));
		inProcess.call("release", readded);
		inProcess.call("addReference", readded);
		// the releaser runs every javaSide.releaseDelay (100 ms here) and drops an id on its second pass
		Thread.sleep(1000);
		JNBException ex = (JNBException) inProcess.call("intVirtualCall", released, "size", NONE, new Object[0]);
		assertEquals("java.lang.NullPointerException", ex.getClassNameStr());
		assertEquals(0, inProcess.call("intVirtualCall", kept, "size", NONE, new Object[0]));
		assertEquals(0, inProcess.call("intVirtualCall", readded, "size", NONE, new Object[0]));
	}

	@Test
	void wrapsAJavaComponentForDotNet() throws Exception {
		long button = id(inProcess.call("construct", "java.awt.Button", NONE, new Object[0]));
		inProcess.call("voidVirtualCall", button, "setSize", new String[] { "I", "I" }, new Object[] { 123, 45 });
		long wrapper = id(inProcess.call("construct", "com.jalvivik.embedding.JNBJavaWrapper",
				new String[] { "Ljava.lang.Object;" }, new Object[] { new JNBObjID(button, "java.awt.Button") }));
		assertEquals(123, inProcess.call("intVirtualCall", wrapper, "getWidth", NONE, new Object[0]));
		assertEquals(45, inProcess.call("intVirtualCall", wrapper, "getHeight", NONE, new Object[0]));
		assertEquals(0L, inProcess.call("longVirtualCall", wrapper, "fetchHwnd", NONE, new Object[0]));
		List<MouseWheelEvent> wheels = new ArrayList<>();
		((Component) ObjectRegistry.getObjectFromID(button)).addMouseWheelListener(wheels::add);
		// x, y, clicks, rotation, button 1, meta, alt, shift, AltGr, control
		inProcess.call("voidVirtualCall", wrapper, "mouseWheelEvent",
				new String[] { "I", "I", "I", "I", "Z", "Z", "Z", "Z", "Z", "Z" },
				new Object[] { 5, 6, 0, -2, false, false, false, true, true, false });
		MouseWheelEvent wheel = wheels.get(0);
		assertEquals(-2, wheel.getWheelRotation());
		// AltGr reads as Alt
		assertTrue(wheel.isShiftDown() && wheel.isAltDown() && !wheel.isControlDown());
	}

	@Test
	void servletStartsTheBridge() throws Exception {
		int port = freePort();
		String props = "javaSide.serverType=tcp\njavaSide.hostIP=localhost\njavaSide.port=" + port + "\n";
		ServletContext context = (ServletContext) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class[] { ServletContext.class }, (p, m, a) -> m.getName().equals("getResourceAsStream")
						&& "/WEB-INF/jnbcore.properties".equals(a[0]) ? new ByteArrayInputStream(props.getBytes()) : null);
		ServletConfig config = (ServletConfig) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class[] { ServletConfig.class }, (p, m, a) -> m.getName().equals("getServletContext") ? context : null);
		new JNBServlet().init(config);
		waitFor(port);
		JavaSideClient client = new JavaSideClient(JavaSideClient.TCP, "localhost", port);
		assertEquals(3, client.call("intStaticCall", "java.lang.Math", "max", new String[] { "I", "I" },
				new Object[] { 2, 3 }));
		// close stops the server
		assertTrue(client.call("close") instanceof JNBVoidResult);
		client.close();
		Thread.sleep(200);
		assertThrows(ConnectException.class, () -> new Socket("localhost", port).close());
	}

	static long id(Object reply) {
		return ((JNBObjID) reply).getObjID();
	}

	static int freePort() throws IOException {
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}

	static void waitFor(int port) throws InterruptedException {
		for (int i = 0; i < 100; i++) {
			try (Socket s = new Socket("localhost", port)) {
				return;
			} catch (IOException ex) {
				Thread.sleep(100);
			}
		}
		fail("no server on port " + port);
	}
}
