/*
 * Tag handler whose doStartTag makes the Solr client for the collection, runs the action and
 * stores a result struct under the status name. index builds the documents: from query rows for
 * type custom, by handing the query to SolrUtils for any other type, or from the files found under
 * the key folder with ExtensionMatcher. The static helpers findKey, getIndexData, formatUrlpath
 * and getSolrLanguageSuffix are public statics, and every nested exception extends
 * SearchEngineException.
 */
package coldfusion.tagext.search;

import coldfusion.runtime.QueryVector;
import coldfusion.runtime.Struct;
import coldfusion.server.ServiceFactory;
import coldfusion.sql.QueryTable;
import coldfusion.tagext.GenericTag;
import coldfusion.tagext.QueryLoop;
import coldfusion.vfs.VFSFileFactory;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import javax.servlet.jsp.JspException;

import org.apache.solr.client.solrj.SolrClient;
import org.apache.solr.client.solrj.SolrServerException;
import org.apache.solr.common.SolrException;

/**
 * The cfindex tag: adds documents to a collection of the Solr server (the server's SolrService
 * settings), through SolrUtils. Action update (refresh empties the collection first) indexes the
 * files of a folder (type path: key is the folder, extensions and recurse choose the files), a
 * file (type file) or the rows of a query (type custom: key, title, body, urlpath, category and
 * categorytree name columns, or are the text itself); delete removes the document of a key, purge
 * every document. status names a struct for the count of documents added. It also holds what the
 * search helpers share with it: reading the columns of a query, and its errors.
 */
public class IndexTag extends GenericTag {
    private static final long serialVersionUID = 1L;

    private String collection;
    /**
     * Defaults: action update and type custom.
     */
    private String action = "update";
    private String type = "custom";
    private String key;
    private String query;
    private String title = "";
    private String body = "";
    private String urlpath = "";
    /**
     * The file types indexed for type path when the tag gives no extensions attribute.
     */
    private String extensions = ".htm,.html,.cfm,.cfml,.dbm,.dbml";
    private String category = "";
    private String categorytree = "";
    private String status;
    private boolean recurse;
    /**
     * autocommit is on by default and passed to every SolrUtils.addDocument call; throwonerror
     * goes only to the custom-row and file calls.
     */
    private boolean autocommit = true;
    private boolean throwonerror;

    public void setCollection(String collection) {
        this.collection = collection;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public void setQuery(String query) {
        this.query = query;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public void setUrlpath(String urlpath) {
        this.urlpath = urlpath;
    }

    public void setExtensions(String extensions) {
        this.extensions = extensions;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public void setCategorytree(String categorytree) {
        this.categorytree = categorytree;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public void setRecurse(boolean recurse) {
        this.recurse = recurse;
    }

    public void setAutocommit(boolean autocommit) {
        this.autocommit = autocommit;
    }

    public void setThrowonerror(boolean throwonerror) {
        this.throwonerror = throwonerror;
    }

    public int doStartTag() throws JspException {
        // The Solr URL comes from the server's SolrService settings; the client is made before the
        // action is checked.
        SolrClient client = SolrUtils.getSolrClient(SolrUtils.getSolrURL(ServiceFactory.getSolrService()), collection);
        // Stays an empty struct for purge and delete, so status then names an empty struct.
        Struct result = new Struct();
        try {
            // refresh empties the collection here and then reaches the update branch below, so it
            // rebuilds the collection from scratch.
            if ("purge".equalsIgnoreCase(action) || "refresh".equalsIgnoreCase(action)) {
                SolrUtils.purgeCollection(client);
            }
            if ("delete".equalsIgnoreCase(action)) {
                SolrUtils.deleteKey(client, key);
                // A delete is committed at once, whatever the autocommit attribute says.
                SolrUtils.forceCommit(client);
            } else if ("update".equalsIgnoreCase(action) || "refresh".equalsIgnoreCase(action)) {
                result = index(client);
            } else if (!"purge".equalsIgnoreCase(action)) {
                throw new IndexInvalidAttributevalueException(new IllegalArgumentException("action=" + action));
            }
        } catch (SolrServerException e) {
            throw new IndexProblemException(e);
        } catch (IOException e) {
            throw new IndexProblemException(e);
        } catch (SolrException e) {
            throw new IndexProblemException(e);
        }
        if (status != null) {
            // Stored in page scope under the status name.
            pageContext.setAttribute(status, result);
        }
        return SKIP_BODY;
    }

    private Struct index(SolrClient client) {
        Map<String, String> custom = new HashMap<String, String>();
        // findAttribute searches the page, request, session and application scopes in turn; a name
        // that resolves to anything but a QueryTable is rejected before type is looked at.
        Object found = query == null ? null : pageContext.findAttribute(query);
        if (query != null && !(found instanceof QueryTable))
            throw new QueryLoop.InvalidQueryException(query);
        // Type custom with a query: one document map per row, rows numbered from 1, the key read
        // from the key column and the other fields through getIndexData.
        if (query != null && "custom".equalsIgnoreCase(type)) {
            QueryTable table = (QueryTable) found;
            QueryVector rows = new QueryVector(table);
            // Fails before any row is read when key names no column.
            int keyCol = findKey(table, key);
            ArrayList<HashMap> docs = new ArrayList<HashMap>();
            for (int row = 1; row <= table.getRowCount(); row++) {
                HashMap doc = new HashMap();
                doc.put("key", rows.getData(row, keyCol));
                doc.put("title", getIndexData(rows, title, row));
                doc.put("body", getIndexData(rows, body, row));
                doc.put("url", getIndexData(rows, urlpath, row));
                doc.put("category", getIndexData(rows, category, row));
                doc.put("categorytree", getIndexData(rows, categorytree, row));
                // Every document gets the same empty custom map.
                doc.put("customFieldsData", custom);
                docs.add(doc);
            }
            return SolrUtils.addDocument(client, docs, autocommit, throwonerror);
        }
        if (query != null) {
            // A query with any other type is handed whole to SolrUtils together with the attribute
            // values.
            return SolrUtils.addDocument(client, (QueryTable) found, key, title, urlpath, category, categorytree,
                    "", custom, null, null, autocommit);
        }
        // Without a query the key is a path, resolved through VFSFileFactory.
        File base = VFSFileFactory.getFileObject(key);
        ArrayList<File> files = new ArrayList<File>();
        if ("path".equalsIgnoreCase(type)) {
            // Type path needs a folder; any other type takes the key as one file.
            if (!base.isDirectory()) {
                throw new KeyIsNotDirectoryException(key);
            }
            new ExtensionMatcher(extensions).getFiles(files, base, recurse);
        } else {
            files.add(base);
        }
        // The absolute base path is passed along with the list of files.
        return SolrUtils.addDocument(client, base.getAbsolutePath(), files, urlpath, title, category, categorytree, "", custom, null, null,
                autocommit, throwonerror);
    }

    /** The number (from 1) of the key column, matched without regard to case. */
    public static int findKey(QueryTable query, String key) {
        // findColumn reports a missing column as 0, which becomes KeyColumnNotFoundException.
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
        // For example, title "Notes" with no Notes column gives "Notes" for every row, while a
        // column named title gives that row's value.
        int col = query.findColumn(column);
        return col == 0 ? column : query.getData(row, col);
    }

    /** A document's URL: the urlpath with the file's path (from the key) appended, "/" separated. */
    public static String formatUrlpath(String urlpath, String key) {
        if (urlpath == null || urlpath.length() == 0)
            return "";
        // Backslashes in the key become slashes, then exactly one slash is kept at the join:
        // ("docs/", "/a/b.htm") and ("docs", "a\b.htm") both give "docs/a/b.htm".
        String path = key == null ? "" : key.replace('\\', '/');
        if (urlpath.endsWith("/") && path.startsWith("/"))
            path = path.substring(1);
        else if (!urlpath.endsWith("/") && path.length() > 0 && !path.startsWith("/"))
            path = "/" + path;
        return urlpath + path;
    }

    /** The field suffix of the language from the server's languages; unknown languages are an error. */
    public static String getSolrLanguageSuffix(Vector<Map> languages, String language, String collections) {
        // The first language map whose language value matches, ignoring case, wins; collections is
        // only carried into the error.
        for (Map m : languages)
            if (language.equalsIgnoreCase(String.valueOf(m.get("language"))))
                return String.valueOf(m.get("suffix"));
        throw new UnsupportedLanguageException(language, collections);
    }

    /**
     * Carries the key that matched no column in a public field.
     */
    public static class KeyColumnNotFoundException extends SearchEngineException {
        private static final long serialVersionUID = 1L;
        public String key;

        public KeyColumnNotFoundException(String key) {
            this.key = key;
        }
    }

    /**
     * Carries the key that is not a folder in a public field.
     */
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

    /**
     * Wraps the Solr or I/O failure caught in doStartTag.
     */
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

    /**
     * Thrown by doStartTag for an action that is not update, refresh, delete or purge.
     */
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
