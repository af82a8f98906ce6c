package dotnetstandin;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

/**
 * The .NET classes that DotNetSideStandIn hosts, written in Java: the bridge's own .NET helpers
 * that the Java side calls (TargetReporter, DotNetCallbackIDGenerator, DotNetCallbackDispatcher,
 * DotNetCallbackInfo, the metadata service com.jalvivik.jnbproxy.DotNetClassInfo, the embedding
 * helper CalmeVik.JNBWrapper), a few System exceptions, a plain System.Windows.Forms.Control, and a small demo type Demo.Calculator with the delegate Demo.IntOp. A .NET property
 * X is a pair of methods get_X / set_X, as .NET compiles it. Each class is known by its .NET name
 * through TYPES; the metadata service describes a class from its Java reflection.
 */
public final class StandInTypes {
	private StandInTypes() {
	}

	/** .NET name to the Java class standing for it. */
	static final Map<String, Class<?>> TYPES = new LinkedHashMap<>();
	static {
		TYPES.put("System.Object", Object.class);
		TYPES.put("System.Type", NetType.class);
		TYPES.put("System.Exception", NetException.class);
		TYPES.put("System.ArithmeticException", ArithmeticException.class);
		TYPES.put("System.DivideByZeroException", DivideByZeroException.class);
		TYPES.put("com.jalvivik.jnbcore.DotNetClassNotFoundException", ClassNotFound.class);
		TYPES.put("com.jalvivik.jnbcore.TargetReporter", TargetReporter.class);
		TYPES.put("com.jalvivik.jnbcore.ArgConverter", ArgConverter.class);
		TYPES.put("com.jalvivik.jnbcore.DotNetCallbackIDGenerator", CallbackIDGenerator.class);
		TYPES.put("com.jalvivik.jnbcore.DotNetCallbackDispatcher", CallbackDispatcher.class);
		TYPES.put("com.jalvivik.jnbcore.DotNetCallbackInfo", CallbackInfo.class);
		TYPES.put("com.jalvivik.jnbproxy.DotNetClassInfo", ClassInfoService.class);
		TYPES.put("System.Windows.Forms.Control", Control.class);
		TYPES.put("CalmeVik.JNBWrapper", JNBWrapper.class);
		TYPES.put("Demo.Calculator", Calculator.class);
		TYPES.put("Demo.IntOp", IntOp.class);
	}

	/** The .NET name of a Java type of the stand-in. */
	static String netName(Class<?> c) {
		if (c.isArray())
			return netName(c.getComponentType()) + "[]";
		String[][] basic = {{"int", "System.Int32"}, {"long", "System.Int64"}, {"short", "System.Int16"},
			{"byte", "System.SByte"}, {"float", "System.Single"}, {"double", "System.Double"}, {"char", "System.Char"},
			{"boolean", "System.Boolean"}, {"void", "System.Void"}, {"java.lang.String", "System.String"}};
		for (String[] b : basic)
			if (b[0].equals(c.getName()))
				return b[1];
		for (Map.Entry<String, Class<?>> e : TYPES.entrySet())
			if (e.getValue() == c)
				return e.getKey();
		// A Java class that is neither a basic type nor in TYPES reports as System.Object, unlike
		// .NET, where every object's type has its own full name.
		return "System.Object";
	}

	static Class<?> type(String netName) {
		Class<?> c = TYPES.get(netName);
		if (c == null)
			throw new ClassNotFound(netName);
		return c;
	}

	/** System.Type, which every proxy names as the type of GetDotNetClass(). */
	public static class NetType {
		String name = "System.Type";

		/**
		 * A NetType made with new reports "System.Type" whatever it stands for, and only
		 * ArgConverter.getType sets another name, unlike a .NET Type, whose FullName is the name
		 * of the type it describes.
		 */
		public String get_FullName() {
			return name;
		}
	}

	/** The bridge's type lookup, which a proxy's GetDotNetClass() calls. */
	public static class ArgConverter {
		public static NetType getType(String netName) {
			type(netName);
			NetType t = new NetType();
			t.name = netName;
			return t;
		}
	}

	/** Marks a Java interface that stands for a .NET delegate. */
	public interface Delegate {
	}

	//
	// System exceptions
	//

	public static class NetException extends RuntimeException {
		public NetException(String message) {
			super(message);
		}

		public String get_Message() {
			return getMessage();
		}

		/**
		 * Unlike .NET's Exception.StackTrace, which lists one "   at" line for each frame between
		 * the throw and the catch, this gives a single line that names only the exception's type.
		 */
		public String get_StackTrace() {
			return "   at " + netName(getClass());
		}
	}

	public static class ArithmeticException extends NetException {
		public ArithmeticException(String message) {
			super(message);
		}
	}

	public static class DivideByZeroException extends ArithmeticException {
		public DivideByZeroException() {
			super("Attempted to divide by zero.");
		}
	}

	public static class ClassNotFound extends NetException {
		public ClassNotFound(String className) {
			super("Could not find the .NET class " + className);
		}
	}

	//
	// The bridge's .NET helpers
	//

	public static class TargetReporter {
		/** The stand-in is not a .NET 1.1 runtime. */
		public static boolean is1_1() {
			return false;
		}
	}

	public static class CallbackIDGenerator {
		private static final AtomicLong next = new AtomicLong(1);

		public static long getNewID() {
			return next.getAndIncrement();
		}
	}

	/**
	 * The .NET end of one Java callback: .NET code invoking the delegate queues a CallbackInfo here,
	 * the Java listener takes it with waitForCallback and reports the result with endCallback.
	 */
	public static class CallbackDispatcher {
		static final Map<Long, CallbackDispatcher> byCallbackID = new ConcurrentHashMap<>();
		static final Map<Long, CompletableFuture<Object>> results = new ConcurrentHashMap<>();
		static final AtomicLong nextContext = new AtomicLong(1);
		private final BlockingQueue<CallbackInfo> queue = new LinkedBlockingQueue<>();
		private final long callbackID;

		public CallbackDispatcher(long callbackID) {
			this.callbackID = callbackID;
			byCallbackID.put(callbackID, this);
		}

		/** The next queued call, or null after half a second without one. */
		public CallbackInfo waitForCallback() throws InterruptedException {
			return queue.poll(500, TimeUnit.MILLISECONDS);
		}

		public void endCallback(long resultContext, Object result) {
			CompletableFuture<Object> f = results.remove(resultContext);
			if (f != null) {
				if (result instanceof NetException)
					f.completeExceptionally((NetException) result);
				else
					f.complete(result);
			}
		}

		public void endCallback(long resultContext, String result) {
			endCallback(resultContext, (Object) result);
		}

		public void killCallback() {
			byCallbackID.remove(callbackID);
		}

		/** Runs one call of a delegate through the Java listener of the callback. */
		static Object invoke(long callbackID, boolean isSync, Method method, Object[] args) throws Exception {
			CallbackDispatcher d = null;
			for (int i = 0; i < 200 && (d = byCallbackID.get(callbackID)) == null; i++)
				Thread.sleep(50);
			if (d == null)
				throw new NetException("No listener for callback " + callbackID);
			long context = nextContext.getAndIncrement();
			CompletableFuture<Object> f = new CompletableFuture<>();
			results.put(context, f);
			String[] signature = new String[method.getParameterCount()];
			for (int i = 0; i < signature.length; i++)
				signature[i] = netName(method.getParameterTypes()[i]);
			d.queue.add(new CallbackInfo(method.getName(), signature, args == null ? new Object[0] : args, context));
			if (!isSync)
				return null;
			try {
				return f.get(30, TimeUnit.SECONDS);
			} catch (java.util.concurrent.ExecutionException e) {
				throw (Exception) e.getCause();
			}
		}
	}

	public static class CallbackInfo {
		private String methodName;
		private String[] signature;
		private Object[] arguments;
		private long resultContext;

		public CallbackInfo() {
			this("", new String[0], new Object[0], 0);
		}

		public CallbackInfo(String methodName, String[] signature, Object[] arguments, long resultContext) {
			this.methodName = methodName;
			this.signature = signature;
			this.arguments = arguments;
			this.resultContext = resultContext;
		}

		public String getMethodName() {
			return methodName;
		}

		public String[] getSignature() {
			return signature;
		}

		public Object[] getArguments() {
			return arguments;
		}

		public long getResultContext() {
			return resultContext;
		}
	}

	/**
	 * The metadata service: describes a hosted class in the line format that
	 * com.jalvivik.jnbproxy.DotNetClassInfo reads.
	 */
	public static class ClassInfoService {
		public static String[] getClassInfo(String name) {
			Class<?> c = type(name);
			List<String> lines = new ArrayList<>();
			List<String> bases = new ArrayList<>();
			if (!c.isInterface() && c != Object.class)
				bases.add(TYPES.containsValue(c.getSuperclass()) ? netName(c.getSuperclass()) : "System.Object");
			for (Class<?> i : c.getInterfaces())
				if (i == Delegate.class)
					bases.add("com.jalvivik.jnbcore.DelegateMarker");
				else if (TYPES.containsValue(i))
					bases.add(netName(i));
			lines.add((c.isInterface() ? "interface public abstract " : "class public ") + name
				+ (bases.isEmpty() ? "" : " : " + String.join(", ", bases)));
			if (c == Object.class)
				return lines.toArray(new String[0]);
			for (Constructor<?> k : c.getConstructors())
				lines.add("constructor public " + parameters(k.getParameterTypes()));
			Map<String, String> properties = new LinkedHashMap<>();
			List<String> setters = new ArrayList<>();
			for (Method m : c.getDeclaredMethods()) {
				if (!Modifier.isPublic(m.getModifiers()) || m.isSynthetic())
					continue;
				String mods = "public " + (Modifier.isStatic(m.getModifiers()) ? "static " : "")
					+ (Modifier.isAbstract(m.getModifiers()) ? "abstract " : "");
				String n = m.getName();
				if (n.startsWith("get_") && m.getParameterCount() == 0)
					properties.put(n.substring(4), mods + netName(m.getReturnType()) + " " + n.substring(4));
				else if (n.startsWith("set_") && m.getParameterCount() == 1)
					setters.add(n.substring(4));
				else
					lines.add("method " + mods + netName(m.getReturnType()) + " " + n + parameters(m.getParameterTypes()));
			}
			for (Map.Entry<String, String> p : properties.entrySet())
				lines.add("property " + p.getValue() + (setters.contains(p.getKey()) ? " {get; set;}" : " {get;}"));
			return lines.toArray(new String[0]);
		}

		private static String parameters(Class<?>[] types) {
			List<String> params = new ArrayList<>();
			for (int i = 0; i < types.length; i++)
				params.add(netName(types[i]) + " arg" + i);
			return "(" + String.join(", ", params) + ")";
		}
	}

	//
	// Embedding: there is no window system here, so nothing is drawn; each call is printed
	//

	/** System.Windows.Forms.Control: it keeps the window handle it is parented to (0 for none). */
	public static class Control {
		long parentHandle;

		public Control() {
		}
	}

	/** CalmeVik.JNBWrapper, which parents a control into a Java window by the window's handle. */
	public static class JNBWrapper {
		private final Control control;

		public JNBWrapper(Object control) {
			this.control = (Control) control;
			System.out.println("JNBWrapper: made with " + netName(control.getClass()));
		}

		public void doForm(long hWnd) {
			control.parentHandle = hWnd;
			System.out.println("JNBWrapper: doForm(" + hWnd + ")");
		}

		public void undoForm() {
			control.parentHandle = 0;
			System.out.println("JNBWrapper: undoForm()");
		}

		/** The control's window thread of .NET: none here. */
		public void releaseThreads() {
			System.out.println("JNBWrapper: releaseThreads()");
		}
	}

	//
	// Demo types
	//

	/** Demo.IntOp, a delegate System.Int32 (System.Int32, System.Int32). */
	public interface IntOp extends Delegate {
		int Invoke(int a, int b);
	}

	/** Demo.Calculator: arithmetic, a memory property, and a call through a delegate. */
	public static class Calculator {
		private int memory;

		public Calculator() {
		}

		public int Add(int a, int b) {
			return a + b;
		}

		public int Divide(int a, int b) {
			if (b == 0)
				throw new DivideByZeroException();
			return a / b;
		}

		public int Apply(IntOp op, int a, int b) {
			return op.Invoke(a, b);
		}

		public int get_Memory() {
			return memory;
		}

		public void set_Memory(int value) {
			memory = value;
		}
	}
}
