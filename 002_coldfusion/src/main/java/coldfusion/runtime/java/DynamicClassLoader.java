/*
 * A URLClassLoader that starts with an empty path and gains entries through addToClasspath while
 * it is in use. By the usual delegation the parent is asked first, then the added entries in the
 * order they were added. release closes the loader.
 */
package coldfusion.runtime.java;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;

/** A class loader whose class path grows while it is in use (jars and class directories). */
public class DynamicClassLoader extends URLClassLoader {
    public DynamicClassLoader(ClassLoader parent) {
        super(new URL[0], parent);
    }

    public void addToClasspath(File f) {
        try {
            // File.toURI ends a directory's URI with a slash when the directory exists, and
            // URLClassLoader reads such a URL as a class directory rather than a jar.
            addURL(f.toURI().toURL());
        } catch (MalformedURLException e) {
            // The checked exception becomes an unchecked one that names the file's path.
            throw new IllegalArgumentException(f.getPath(), e);
        }
    }

    /** Closes the jars, after which no more classes load from them. */
    public void release() {
        try {
            close();
        } catch (IOException e) {
        }
    }
}
