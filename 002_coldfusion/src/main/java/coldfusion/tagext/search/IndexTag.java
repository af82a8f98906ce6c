package coldfusion.tagext.search;

import coldfusion.runtime.QueryVector;
import coldfusion.sql.QueryTable;
import coldfusion.tagext.GenericTag;

import java.util.Map;
import java.util.Vector;

/**
 * The cfindex tag. Here it holds what the search helpers (SolrUtils) share with it: reading the
 * columns that name a document's key, title, URL and categories out of a query, and its errors.
 */
public class IndexTag extends GenericTag {
    private static final long serialVersionUID = 1L;

    /** The number (from 1) of the key column, matched without regard to case. */
    public static int findKey(QueryTable query, String key) {
        int col = query.findColumn(key);
        if (col == 0)
            throw new KeyColumnNotFoundException(key);
        return col;
    }

    /**
     * The text of the named column in that row; a name that is no column is the text itself, no
     * name is "".
     */
    public static String getIndexData(QueryVector query, String column, int row) {
        if (column == null || column.length() == 0)
            return "";
        int col = query.findColumn(column);
        return col == 0 ? column : query.getData(row, col);
    }

    /** A document's URL: the urlpath with the file's path (from the key) appended, "/" separated. */
    public static String formatUrlpath(String urlpath, String key) {
        if (urlpath == null || urlpath.length() == 0)
            return "";
        String path = key == null ? "" : key.replace('\\', '/');
        if (urlpath.endsWith("/") && path.startsWith("/"))
            path = path.substring(1);
        else if (!urlpath.endsWith("/") && path.length() > 0 && !path.startsWith("/"))
            path = "/" + path;
        return urlpath + path;
    }

    /** The field suffix of the language from the server's languages; unknown languages are an error. */
    public static String getSolrLanguageSuffix(Vector<Map> languages, String language, String collections) {
        for (Map m : languages)
            if (language.equalsIgnoreCase(String.valueOf(m.get("language"))))
                return String.valueOf(m.get("suffix"));
        throw new UnsupportedLanguageException(language, collections);
    }

    public static class KeyColumnNotFoundException extends SearchEngineException {
        private static final long serialVersionUID = 1L;
        public String key;

        public KeyColumnNotFoundException(String key) {
            this.key = key;
        }
    }

    public static class KeyIsNotDirectoryException extends SearchEngineException {
        private static final long serialVersionUID = 1L;
        public String key;

        public KeyIsNotDirectoryException(String key) {
            this.key = key;
        }
    }

    public static class UnsupportedLanguageException extends SearchEngineException {
        private static final long serialVersionUID = 1L;
        public String language;
        public String collections;

        public UnsupportedLanguageException(String language, String collections) {
            this.language = language;
            this.collections = collections;
        }
    }

    public static class IndexProblemException extends SearchEngineException {
        private static final long serialVersionUID = 1L;

        public IndexProblemException(Throwable cause) {
            super(cause);
        }
    }

    public static class IndexInvalidAttributeException extends SearchEngineException {
        private static final long serialVersionUID = 1L;

        public IndexInvalidAttributeException(Throwable cause) {
            super(cause);
        }
    }

    public static class IndexInvalidAttributevalueException extends SearchEngineException {
        private static final long serialVersionUID = 1L;

        public IndexInvalidAttributevalueException(Throwable cause) {
            super(cause);
        }
    }

    /** The data import handler of the collection failed. */
    public static class DIHIndexingException extends SearchEngineException {
        private static final long serialVersionUID = 1L;

        public DIHIndexingException(Throwable cause) {
            super(cause);
        }
    }
}
