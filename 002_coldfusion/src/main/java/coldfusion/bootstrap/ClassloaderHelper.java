/*
 * One shared, stateless instance turns a path list into class loader URLs; getURLs holds nothing
 * between calls.
 */
package coldfusion.bootstrap;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Builds class loader paths from lists of folders and files.
 */
public class ClassloaderHelper {

    private static final ClassloaderHelper instance = new ClassloaderHelper();

    public static ClassloaderHelper getInstance() {
        return instance;
    }

    /**
     * For a comma-separated list of paths, in its order: each folder, followed by the jars in it
     * (by name), and each file.
     */
    public URL[] getURLs(String paths) throws MalformedURLException {
        List<URL> urls = new ArrayList<URL>();
        for (String path : paths.split(",")) {
            File file = new File(path.trim());
            // A missing path is skipped without error, and so is an empty entry from ',,', since
            // new File("") does not exist.
            if (!file.exists()) {
                continue;
            }
            urls.add(file.toURI().toURL());
            // For a plain file listFiles returns null, so only its own URL is added. A folder's
            // toURI ends in '/', which a URL class loader reads as a directory.
            File[] jars = file.listFiles((dir, name) -> name.toLowerCase().endsWith(".jar"));
            if (jars != null) {
                // File order is by pathname, so the class path comes out the same on every run.
                Arrays.sort(jars);
                for (File jar : jars) {
                    urls.add(jar.toURI().toURL());
                }
            }
        }
        return urls.toArray(new URL[0]);
    }
}
