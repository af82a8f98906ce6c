package coldfusion.util;

import java.io.File;
import java.io.IOException;

/**
 * Path and string helpers.
 */
public class Utils {
    /** The canonical form of a path, or the absolute form where it cannot be resolved. */
    public static String getCanonicalPath(String path) {
        return getCanonicalFile(path).getPath();
    }

    public static File getCanonicalFile(String path) {
        File f = new File(path);
        try {
            return f.getCanonicalFile();
        } catch (IOException e) {
            return f.getAbsoluteFile();
        }
    }

    /** The parts joined with the separator between them, e.g. ("," , "a", "b") gives "a,b". */
    public static String joinStrings(String separator, String... parts) {
        return String.join(separator, parts);
    }
}
