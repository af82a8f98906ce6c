/*
 * Looks up the class loader that an application's Java objects come from, through the helper
 * object held by the application scope.
 */
package coldfusion.runtime.java;

import coldfusion.runtime.AppClassLoaderHelper;
import coldfusion.runtime.ApplicationScope;

/** The class loaders that Java objects of an application come from. */
public final class JavaProxyFactory {

    private JavaProxyFactory() {
    }

    /** The loader of the application's this.javaSettings load paths, or null when it has none. */
    public static ClassLoader getAppClassLoader(ApplicationScope app) {
        Object helper = app.getAppClassLoaderHelper();
        // instanceof is also false for null, so an application with no helper gives null rather
        // than an exception.
        return helper instanceof AppClassLoaderHelper ? ((AppClassLoaderHelper) helper).getApplicationClassLoader() : null;
    }
}
