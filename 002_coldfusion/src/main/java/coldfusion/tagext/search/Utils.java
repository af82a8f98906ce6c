/*
 * Static checks used around collections: folder sizes, folder tests, and whether a Solr collection
 * name is already taken.
 */
package coldfusion.tagext.search;

import coldfusion.server.ServiceFactory;

import java.io.File;
import java.util.Map;

/** Checks on the folders and collections of the search engine. */
public class Utils {

    /** The bytes of all files below the folder. */
    public static long getDirectorySize(File dir) {
        // Sums file lengths depth first; a plain file or an unreadable folder counts as 0, since
        // listFiles returns null for them.
        long size = 0;
        File[] children = dir.listFiles();
        if (children != null)
            for (File f : children)
                size += f.isDirectory() ? getDirectorySize(f) : f.length();
        return size;
    }

    public static boolean isDirectory(File f) {
        return f.isDirectory();
    }

    /** A collection of that name is on the Solr server already: the name can't be taken. */
    public static void checkCollectionExists(String name) {
        Map info;
        try {
            // Any failure of the SolrService lookup is wrapped in SearchEngineException, so
            // callers see one exception type.
            info = ServiceFactory.getSolrService().getCollectionInfo(name);
        } catch (Exception e) {
            throw new SearchEngineException(e);
        }
        // A collection counts as existing only when the info map has a non-null name; a null map
        // or a missing name passes the check.
        if (info != null && info.get("name") != null)
            throw new CollectionExistsException(name);
    }

    public static class CollectionExistsException extends SearchEngineException {
        private static final long serialVersionUID = 1L;
        /**
         * Names the collection in a public field.
         */
        public String collection;

        public CollectionExistsException(String collection) {
            this.collection = collection;
        }
    }

    public static class UnableToCreateSolrCollectionException extends SearchEngineException {
        private static final long serialVersionUID = 1L;
        /**
         * Names the collection in a public field, with the failure kept as the cause.
         */
        public String collection;

        public UnableToCreateSolrCollectionException(String collection, Throwable cause) {
            super(cause);
            this.collection = collection;
        }
    }
}
