/*
 * Converts between Java enum constants and the class-and-name form sent over the bridge.
 */
package com.jalvivik.jnbcore.java50;

import com.jalvivik.jnbcore.ClassRegistry;

/**
 * Java enums as the bridge passes them: by class and constant name.
 */
public final class EnumInfo {

	private EnumInfo() {
	}

	public static boolean isEnum(Class cl) {
		// A constant with its own body is an anonymous subclass whose class isn't itself an enum,
		// so its superclass is checked as well.
		return cl != null && (cl.isEnum() || (cl.getSuperclass() != null && cl.getSuperclass().isEnum()));
	}

	public static String name(Object value) {
		return ((Enum) value).name();
	}

	public static Object getEnum(String className, String name) {
		try {
			// An unknown class becomes IllegalArgumentException, which is also what Enum.valueOf
			// throws for an unknown constant name.
			Class cl = ClassRegistry.getClass(className, Thread.currentThread().getContextClassLoader());
			return Enum.valueOf(cl, name);
		} catch (ClassNotFoundException ex) {
			throw new IllegalArgumentException(ex.toString());
		}
	}

	public static Object getEnumArray(int size) {
		return new Enum[size];
	}

	public static Class getEnumClass() {
		return Enum.class;
	}
}
