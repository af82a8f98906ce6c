package dotnetstandin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalvivik.embedding.DotNetControl;
import com.jalvivik.embedding.DotNetSWTControl;
import com.jalvivik.jnbcore.DotNetCallbackIDGenerator;
import com.jalvivik.jnbcore.DotNetClassRegistry;
import com.jalvivik.jnbcore.DotNetSide;
import com.jalvivik.jnbcore.DotNetObjectBase;
import com.jalvivik.jnbcore.JNBDotNetObjID;
import com.jalvivik.jnbcore.DotNetWrapper;
import com.jalvivik.jnbcore.JNBInternalException;
import com.jalvivik.jnbcore.JavaProxyClass;
import com.jalvivik.jnbcore.ProxyJarFile;
import com.jalvivik.jnbcore.clientTransports.ClientTransportException;

import java.awt.Frame;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Properties;

import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

/**
 * Java calling .NET, through DotNetSide and the proxies, against the .NET side stand-in:
 * TCP is the default server, HTTP a second one.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class DotNetSideTest {
	static DotNetSideStandIn dotNet;

	@BeforeAll
	static void start() throws Exception {
		dotNet = new DotNetSideStandIn(0, 0);
		DotNetSide.init(props("tcp", dotNet.getTcpPort()));
		DotNetSide.addServer("http", props("http", dotNet.getHttpPort()));
	}

	static Properties props(String type, int port) {
		Properties p = new Properties();
		p.setProperty("dotNetSide.serverType", type);
		p.setProperty("dotNetSide.host", "localhost");
		p.setProperty("dotNetSide.port", String.valueOf(port));
		return p;
	}

	@Test
	@Order(1)
	void createsADotNetObjectAndCallsIt() throws Exception {
		assertTrue(DotNetSide.isAlive());
		Class<?> calculator = calculator();
		DotNetSide.setServer("http", false);
		try {
			Object calc = calculator.getConstructor().newInstance();
			assertEquals("http", DotNetSide.boundServer(calc));
			assertEquals(5, calculator.getMethod("Add", int.class, int.class).invoke(calc, 2, 3));
			// an internal error of the .NET side (a SOAP fault without an exception object) is thrown
			assertThrows(JNBInternalException.class,
				() -> DotNetObjectBase.getCurrentDotNetSideProxy().getIntStaticField("Demo.Calculator", "none", null));
		} finally {
			DotNetSide.resetDefaultServer();
		}
	}

	@Test
	@Order(2)
	void callsAStaticMethod() {
		// the id comes from the counter of the .NET side
		long id = DotNetCallbackIDGenerator.getNewID();
		assertEquals(id + 1, StandInTypes.CallbackIDGenerator.getNewID());
	}

	/**
	 * The run-time proxy of Demo.Calculator, after those of the types its members name (the
	 * delegate of Apply and System.Type of GetDotNetClass), which reflection must be able to load.
	 */
	static Class<?> calculator() {
		DotNetClassRegistry.getClass("System.Type");
		DotNetClassRegistry.getClass("Demo.IntOp");
		return DotNetClassRegistry.getClass("Demo.Calculator");
	}

	@Test
	@Order(3)
	void makesAProxyClassAtRunTime() throws Exception {
		Class<?> calculator = calculator();
		Object calc = calculator.getConstructor().newInstance();
		calculator.getMethod("Set_Memory", int.class).invoke(calc, 9);
		assertEquals(9, calculator.getMethod("Get_Memory").invoke(calc));
		// the members every .NET object has, and the proxy's .NET type
		assertEquals("Demo.Calculator", calc.toString());
		Object type = calculator.getMethod("GetDotNetClass").invoke(null);
		assertEquals("Demo.Calculator", type.getClass().getMethod("Get_FullName").invoke(type));
	}

	@Test
	@Order(4)
	void throwsADotNetExceptionAsAJavaException() throws Exception {
		Class<?> calculator = calculator();
		Object calc = calculator.getConstructor().newInstance();
		InvocationTargetException e = assertThrows(InvocationTargetException.class,
			() -> calculator.getMethod("Divide", int.class, int.class).invoke(calc, 1, 0));
		Throwable thrown = e.getTargetException();
		assertEquals("System.DivideByZeroException", thrown.getClass().getName());
		assertEquals("System.ArithmeticException", thrown.getClass().getSuperclass().getName());
		assertEquals("Attempted to divide by zero.", thrown.getClass().getMethod("Get_Message").invoke(thrown));
	}

	@Test
	@Order(5)
	void callsBackIntoJava() throws Exception {
		Class<?> calculator = calculator();
		Class<?> intOp = DotNetClassRegistry.getClass("Demo.IntOp");
		for (String server : new String[] {"default", "http"}) {
			// the callback's listener thread takes the global server
			DotNetSide.setServer(server);
			try {
				Object times = Proxy.newProxyInstance(intOp.getClassLoader(), new Class<?>[] {intOp},
					(proxy, method, args) -> method.getName().equals("Invoke") ? (Integer) args[0] * (Integer) args[1] : null);
				Object calc = calculator.getConstructor().newInstance();
				assertEquals(42, calculator.getMethod("Apply", intOp, int.class, int.class).invoke(calc, times, 6, 7));
			} finally {
				DotNetSide.resetDefaultServer();
			}
		}
	}

	@Test
	@Order(5)
	void releasesTheDotNetObjectOfADroppedProxy() throws Exception {
		Class<?> calculator = calculator();
		Object calc = calculator.getConstructor().newInstance();
		long id = ((JNBDotNetObjID) DotNetObjectBase.convertArgFromJava("Demo.Calculator", calc)).getObjID();
		calc = null;
		// once the proxy is collected, the next proxy registered releases its .NET object
		for (int i = 0; i < 100 && hosts(id); i++) {
			System.gc();
			sleep(10);
			calculator.getConstructor().newInstance();
		}
		assertFalse(hosts(id));
	}

	static boolean hosts(long id) {
		try {
			dotNet.objectFor(id);
			return true;
		} catch (StandInTypes.NetException e) {
			return false;
		}
	}

	/** What the stand-in prints (its JNBWrapper's calls) while a job runs. */
	static String printed(Runnable job) {
		PrintStream out = System.out;
		ByteArrayOutputStream seen = new ByteArrayOutputStream();
		System.setOut(new PrintStream(seen, true));
		try {
			job.run();
		} finally {
			System.setOut(out);
		}
		return seen.toString();
	}

	static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			throw new IllegalStateException(e);
		}
	}

	static Object control() throws Exception {
		DotNetClassRegistry.getClass("System.Type");
		return DotNetClassRegistry.getClass("System.Windows.Forms.Control").getConstructor().newInstance();
	}

	@Test
	@Order(5)
	void showsADotNetControlInAFrame() throws Exception {
		DotNetControl canvas = new DotNetControl(control());
		Frame frame = new Frame();
		try {
			String out = printed(() -> {
				frame.add(canvas);
				frame.setVisible(true);
			});
			// the canvas's hierarchy listener also calls the wrapper, later, on the event thread
			assertTrue(out.matches("(?s).*made with System.Windows.Forms.Control\n.*doForm\\(0\\)\n.*"), out);
			assertTrue(printed(() -> frame.remove(canvas)).contains("JNBWrapper: undoForm()\n"));
			// added again: the old wrapper lets go, a new one takes the new handle
			out = printed(() -> frame.add(canvas));
			assertTrue(out.matches("(?s).*releaseThreads\\(\\)\n.*made with System.Windows.Forms.Control\n.*doForm\\(0\\)\n.*"), out);
		} finally {
			frame.dispose();
		}
		Object calc = calculator().getConstructor().newInstance();
		assertEquals("The object is not a .NET control.",
			assertThrows(IllegalArgumentException.class, () -> new DotNetControl(calc)).getMessage());
	}

	@Test
	@Order(5)
	void showsADotNetControlInAnSwtShell() throws Exception {
		Object control = control();
		Display display = new Display();
		try {
			String out = printed(() -> {
				Shell shell = new Shell(display);
				new DotNetSWTControl(control, shell);
				shell.open();
				// SWT_AWT makes the embedded frame on the display's thread, which runs until then
				for (long end = System.currentTimeMillis() + 3000; System.currentTimeMillis() < end;)
					if (!display.readAndDispatch())
						sleep(10);
			});
			assertTrue(out.matches("(?s).*made with System.Windows.Forms.Control\n.*doForm\\(0\\)\n.*"), out);
		} finally {
			display.dispose();
		}
	}

	// last: a proxy jar resets the record of generated methods that run-time proxies also use
	@Test
	@Order(6)
	void writesAProxyJarAndLoadsIt(@TempDir File dir) throws Exception {
		File jar = new File(dir, "proxies.jar");
		ProxyJarFile proxies = new ProxyJarFile(jar.getPath(), true, false);
		proxies.addClass("System.Object", null, new String[0], new String[0], new String[0], new boolean[0],
			false, false, 0, true, false, false, null, false);
		proxies.addClass("System.Type", "System.Object", new String[0], new String[0], new String[] {"System.Object"},
			new boolean[0], false, false, 0, true, false, false, null, false);
		JavaProxyClass calc = proxies.addClass("Demo.Calculator", "System.Object", new String[0], new String[0],
			new String[] {"System.Object"}, new boolean[0], false, false, 0, true, false, false, null, false);
		calc.addConstructor(new String[0], new String[0], false, true);
		calc.addMethod(new String[] {"public"}, "Add", new String[] {"System.Int32", "System.Int32"},
			new String[] {"a", "b"}, "System.Int32", false, true, false, new boolean[2]);
		proxies.close();

		try (URLClassLoader loader = new URLClassLoader(new URL[] {jar.toURI().toURL()}, getClass().getClassLoader())) {
			Class<?> calculator = loader.loadClass("Demo.Calculator");
			Object o = calculator.getConstructor().newInstance();
			assertEquals(7, calculator.getMethod("Add", int.class, int.class).invoke(o, 3, 4));
			Object boxed = loader.loadClass("System.BoxedInt").getConstructor(int.class).newInstance(5);
			assertEquals(5, ((DotNetWrapper) boxed).getWrappedValue());
			int[] array = {1, 2};
			assertEquals(array, ((DotNetWrapper) loader.loadClass("System.DotNetArray").getConstructor(Object.class)
				.newInstance((Object) array)).getWrappedValue());
		}
	}

	@Test
	@Order(7)
	void aSharedMemInitMakesTheDefaultServer() {
		Properties sharedMem = new Properties();
		sharedMem.setProperty("dotNetSide.serverType", "sharedmem");
		DotNetSide.init(sharedMem);
		DotNetSide.resetDefaultServer();
		try {
			// shared memory is native to .NET: its transport delivers nothing here
			assertFalse(DotNetSide.isAlive());
			assertThrows(ClientTransportException.class, DotNetCallbackIDGenerator::getNewID);
		} finally {
			DotNetSide.init(props("tcp", dotNet.getTcpPort()));
			DotNetSide.resetDefaultServer();
		}
	}
}
