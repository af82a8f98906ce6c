/*
 * Keeps two static tables: a cache of Class objects by name, filled on the first lookup of each
 * name, and a map from by-value classes to a Boolean JavaBeans flag.
 */
package com.jalvivik.jnbcore;

import java.util.Hashtable;

/**
 * The classes the bridge has seen, by name, and the classes whose objects go by value (with
 * whether they go as JavaBeans).
 */
public final class ClassRegistry {

	private static Hashtable classes = new Hashtable();
	private static Hashtable byValueClasses = new Hashtable();

	private ClassRegistry() {
	}

	// names are as Class.getName gives them: "java.lang.String", "[I", "[Ljava.lang.String;"
	public static Class getClass(String className, ClassLoader loader) throws ClassNotFoundException {
		Class cl = (Class) classes.get(className);
		if (cl != null)
			return cl;
		// The given loader is tried first and then ClassHelper's chain; only the last failure
		// propagates.
		if (loader != null) {
			try {
				cl = Class.forName(className, true, loader);
			} catch (ClassNotFoundException ex) {
			}
		}
		if (cl == null)
			cl = ClassHelper.forName(className);
		// The first class found is cached under its name, so later lookups return it whatever
		// loader they pass.
		classes.put(className, cl);
		return cl;
	}

	public static void registerClass(String className, Class cl) {
		classes.put(className, cl);
	}

	public static void addByValueClass(Class cl, boolean isJavaBean) {
		byValueClasses.put(cl, Boolean.valueOf(isJavaBean));
	}

	public static boolean isByValueClass(Class cl) {
		return byValueClasses.containsKey(cl);
	}

	public static boolean isJavaBeanClass(Class cl) {
		return Boolean.TRUE.equals(byValueClasses.get(cl));
	}
}
