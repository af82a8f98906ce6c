/*
 * Static accessors over AppNameRootPair; getRestDirectory also fills in a default and stores it on
 * the pair, so later calls return that same array.
 */
package coldfusion.rest;

import java.io.File;

/**
 * Reads the registration data of a REST application from its AppNameRootPair for the REST servlet
 * and the JAX-RS service.
 */
public final class RestAppAdapter {

    private RestAppAdapter() {
    }

    public static String getAppKey(AppNameRootPair pair) {
        return pair.getAppKey();
    }

    public static String getAppName(AppNameRootPair pair) {
        return pair.getAppName();
    }

    /**
     * The directories scanned for REST components; until they are decided, the application root
     * alone, which is then kept on the pair.
     */
    public static File[] getRestDirectory(AppNameRootPair pair) {
        // When both the directories and the root are null, null is returned.
        if (pair.getRestDirectory() == null && pair.getAppRoot() != null) {
            pair.setRestDirectory(new File[] { pair.getAppRoot() });
        }
        return pair.getRestDirectory();
    }

    public static Boolean getSkipCFCOnError(AppNameRootPair pair) {
        return pair.getSkipCFCOnError();
    }
}
