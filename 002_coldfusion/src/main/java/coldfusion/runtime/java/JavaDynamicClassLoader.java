/*
 * A growing class-path loader for one application's load paths, which also holds the
 * AppClassLoaderHelper it was made with so that callers can read it back. When childFirst is
 * false, loadClass keeps the usual parent-first order. When it is true, the load paths are
 * searched before the parent.
 */
package coldfusion.runtime.java;

import coldfusion.runtime.AppClassLoaderHelper;

/**
 * The class loader of an application's this.javaSettings load paths. With childFirst, classes
 * of the load paths win over the parent's.
 */
public class JavaDynamicClassLoader extends DynamicClassLoader {
    private final boolean childFirst;
    private final AppClassLoaderHelper helper;

    public JavaDynamicClassLoader(ClassLoader parent, boolean childFirst, boolean unused, AppClassLoaderHelper helper) {
        super(parent);
        this.childFirst = childFirst;
        this.helper = helper;
    }

    public AppClassLoaderHelper getHelper() {
        return helper;
    }

    protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        if (!childFirst) return super.loadClass(name, resolve);
        // ClassLoader's lock for this name keeps two threads from defining the same class twice.
        synchronized (getClassLoadingLock(name)) {
            Class<?> c = findLoadedClass(name);
            if (c == null) {
                try {
                    // findClass searches only this loader's own URLs.
                    c = findClass(name);
                } catch (ClassNotFoundException e) {
                    // Falls back to normal delegation; resolve is false here because the resolving
                    // is done once, below, for both paths.
                    c = super.loadClass(name, false);
                }
            }
            if (resolve) resolveClass(c);
            return c;
        }
    }
}
