/*
 * URLClassLoader with a third source: a server loader that is tried last.
 */
package coldfusion.server;

import java.net.URL;
import java.net.URLClassLoader;

/**
 * Class loader of the API manager: its own class path first (after the parent), then the
 * server's classes for what the class path does not hold.
 */
public class GrootClassLoader extends URLClassLoader {

    private final ClassLoader serverLoader;

    public GrootClassLoader(URL[] urls, ClassLoader parent, ClassLoader serverLoader) {
        super(urls, parent);
        this.serverLoader = serverLoader;
    }

    /**
     * Reached only after parent delegation in loadClass has failed, so the server loader comes
     * last. When it also lacks the class, its ClassNotFoundException propagates.
     */
    protected Class<?> findClass(String name) throws ClassNotFoundException {
        try {
            return super.findClass(name);
        } catch (ClassNotFoundException e) {
            return serverLoader.loadClass(name);
        }
    }
}
