/*
 * Tries up to three class loaders in turn and returns the first class found, initialised.
 */
package com.jalvivik.jnbcore;

/**
 * Loads a class by name through the thread's context class loader, then the loader of the
 * run-time proxies made from .NET metadata (DotNetClassRegistry), falling back to the loader of
 * the bridge itself.
 */
public final class ClassHelper {

	private ClassHelper() {
	}

	public static Class forName(String className) throws ClassNotFoundException {
		ClassLoader loader = Thread.currentThread().getContextClassLoader();
		if (loader != null) {
			try {
				return Class.forName(className, true, loader);
			} catch (ClassNotFoundException ex) {
			}
			try {
				return Class.forName(className, true, JavaProxyClassLoader.instance());
			} catch (ClassNotFoundException ex) {
			}
		}
		// Without a context loader the proxy loader is skipped as well, and only this class's own
		// loader is asked; its ClassNotFoundException reaches the caller.
		return Class.forName(className);
	}
}
