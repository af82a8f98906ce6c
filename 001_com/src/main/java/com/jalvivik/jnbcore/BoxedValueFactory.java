/*
 * Converts between Java wrapper objects and generated boxed-value proxies, driven by the boxes
 * table. box looks up the exact class of the value, loads the proxy class by name through
 * ClassHelper and calls its one-argument primitive constructor. unbox and isBoxedValue recognise a
 * proxy by a System.BoxedValue class anywhere in its superclass chain, and unbox reads the value
 * back through DotNetWrapper.
 */
package com.jalvivik.jnbcore;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;

/**
 * Boxes Java primitive wrappers into the proxies of boxed .NET primitives (System.BoxedInt, ...,
 * written into a proxy jar by ProxyJarFile) and unboxes them again.
 */
public final class BoxedValueFactory implements MessageKeys {

	// Java wrapper class -> { boxed proxy class name, primitive type of its constructor }
	private static HashMap boxes = new HashMap();

	static {
		// Keys are exact classes, and each proxy constructor takes the primitive, for example
		// System.BoxedInt(int). Byte maps to the signed System.BoxedSByte.
		boxes.put(Integer.class, new Object[] { "System.BoxedInt", Integer.TYPE });
		boxes.put(Short.class, new Object[] { "System.BoxedShort", Short.TYPE });
		boxes.put(Long.class, new Object[] { "System.BoxedLong", Long.TYPE });
		boxes.put(Float.class, new Object[] { "System.BoxedFloat", Float.TYPE });
		boxes.put(Double.class, new Object[] { "System.BoxedDouble", Double.TYPE });
		boxes.put(Boolean.class, new Object[] { "System.BoxedBoolean", Boolean.TYPE });
		boxes.put(Byte.class, new Object[] { "System.BoxedSByte", Byte.TYPE });
		boxes.put(Character.class, new Object[] { "System.BoxedChar", Character.TYPE });
	}

	private BoxedValueFactory() {
	}

	public static boolean isBoxable(Object value) {
		// Null is never boxable.
		return value != null && boxes.containsKey(value.getClass());
	}

	public static boolean isBoxedValue(Object value) {
		if (!(value instanceof DotNetWrapper))
			return false;
		// The match is by name, so no System.BoxedValue class has to be loaded here, and
		// subclasses at any depth match.
		for (Class c = value.getClass(); c != null; c = c.getSuperclass()) {
			if (c.getName().equals("System.BoxedValue"))
				return true;
		}
		return false;
	}

	public static Object box(Object value) {
		// HashMap accepts a null key, so a null value finds no entry and raises the first
		// DotNetSideException instead of a NullPointerException.
		Object[] box = (Object[]) boxes.get(value == null ? null : value.getClass());
		if (box == null)
			throw new DotNetSideException(Messages.getString(BOXEDVALUEFACTORY_BOX_1) + " " + value);
		String className = (String) box[0];
		try {
			Constructor ctor = ClassHelper.forName(className).getConstructor(new Class[] { (Class) box[1] });
			// Reflection unwraps the wrapper to the primitive parameter, so the Integer 5 arrives
			// as the int 5.
			return ctor.newInstance(new Object[] { value });
		} catch (ClassNotFoundException ex) {
			throw new DotNetSideException(Messages.getString(BOXEDVALUEFACTORY_BOX_2) + " " + className, ex);
		} catch (NoSuchMethodException ex) {
			throw new DotNetSideException(Messages.getString(BOXEDVALUEFACTORY_BOX_3) + " " + className, ex);
		} catch (InstantiationException ex) {
			throw new DotNetSideException(Messages.getString(BOXEDVALUEFACTORY_BOX_4) + " " + className, ex);
		} catch (IllegalAccessException ex) {
			throw new DotNetSideException(Messages.getString(BOXEDVALUEFACTORY_BOX_5) + " " + className, ex);
		} catch (InvocationTargetException ex) {
			// The exception thrown by the proxy constructor itself, not the reflective wrapper
			// around it, becomes the cause.
			throw new DotNetSideException(Messages.getString(BOXEDVALUEFACTORY_BOX_6) + " " + className,
					ex.getTargetException());
		}
	}

	// the Java wrapper of a boxed value; any other value comes back as it is
	public static Object unbox(Object value) {
		if (value instanceof DotNetWrapper && isBoxedValue(value))
			return ((DotNetWrapper) value).getWrappedValue();
		return value;
	}
}
