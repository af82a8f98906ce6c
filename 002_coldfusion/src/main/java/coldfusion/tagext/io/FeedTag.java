/*
 * Runs the cffeed tag: doStartTag dispatches on action to read or create. Each puts its results
 * into page attributes and, with outputFile, into a file through write. The attributes name, query
 * and properties each keep two forms: the raw value used by create and a String variable name used
 * by read. Settings for the source (user agent, timeout, proxy) are only stored here and exposed
 * by getters. release restores every default so that a handler reused for another tag starts
 * clean.
 */
package coldfusion.tagext.io;

import coldfusion.runtime.ApplicationException;
import coldfusion.runtime.Struct;
import coldfusion.sql.QueryTable;
import coldfusion.syndication.FeedGenerator;
import coldfusion.syndication.FeedReader;
import coldfusion.tagext.GenericTag;
import coldfusion.util.Utils;

import java.io.File;

import javax.servlet.jsp.JspException;

/**
 * cffeed. action read takes an RSS or Atom feed from source (a URL or file) into a struct (name),
 * or into a query of its entries (query) with its metadata (properties), its XML (xmlVar or
 * outputFile) and its enclosures (enclosureDir). action create makes a feed from a struct (name)
 * or from a query with properties and columnMap.
 */
public class FeedTag extends GenericTag {
    private static final long serialVersionUID = 1L;

    private String action = "read";
    private String source;
    private String name;
    private String query;
    private String properties;
    /**
     * Raw attribute values; create needs them as a Struct or QueryTable, while a String here means
     * a variable name for read.
     */
    private Object nameValue;
    private Object queryValue;
    private Object propertiesValue;
    private Struct columnMap;
    private String outputFile;
    private boolean overwrite;
    private String xmlVar;
    private String enclosureDir;
    private boolean overwriteEnclosure;
    private boolean ignoreEnclosureError;
    private boolean escapeChars;
    private String userAgent;
    private int timeout;
    private String proxyServer;
    private int proxyPort = 80;
    private String proxyUser;
    private String proxyPassword;

    public void setAction(String action) {
        // Trimmed, so " create " still matches in doStartTag.
        this.action = action.trim();
    }

    public void setSource(String source) {
        this.source = source.trim();
    }

    public String getSource() {
        return source;
    }

    /** read: the variable for the feed struct; create: the feed struct itself. */
    public void setName(Object name) {
        nameValue = name;
        // Only a String can name a variable, so any other value leaves name null and read skips
        // it.
        this.name = name instanceof String ? (String) name : null;
    }

    /** read: the variable for the entries; create: the query of the entries. */
    public void setQuery(Object query) {
        queryValue = query;
        this.query = query instanceof String ? (String) query : null;
    }

    /** read: the variable for the feed's metadata; create: the metadata struct. */
    public void setProperties(Object properties) {
        propertiesValue = properties;
        this.properties = properties instanceof String ? (String) properties : null;
    }

    public void setColumnMap(Struct columnMap) {
        this.columnMap = columnMap;
    }

    public void setOutputFile(String outputFile) {
        this.outputFile = outputFile;
    }

    public void setOverwrite(boolean overwrite) {
        this.overwrite = overwrite;
    }

    public void setXmlVar(String xmlVar) {
        this.xmlVar = xmlVar;
    }

    public void setEnclosureDir(String enclosureDir) {
        this.enclosureDir = enclosureDir;
    }

    public void setOverwriteEnclosure(boolean overwriteEnclosure) {
        this.overwriteEnclosure = overwriteEnclosure;
    }

    public void setIgnoreEnclosureError(boolean ignoreEnclosureError) {
        this.ignoreEnclosureError = ignoreEnclosureError;
    }

    public void setEscapeChars(boolean escapeChars) {
        this.escapeChars = escapeChars;
    }

    public void setUserAgent(String userAgent) {
        this.userAgent = userAgent;
    }

    public String getUserAgent() {
        return userAgent;
    }

    /** Seconds to wait for the source; kept in milliseconds. */
    public void setTimeout(int timeout) {
        // Example: 30 seconds is stored, and returned by getTimeout, as 30000.
        this.timeout = timeout * 1000;
    }

    public int getTimeout() {
        return timeout;
    }

    public void setProxyServer(String proxyServer) {
        this.proxyServer = proxyServer;
    }

    public String getProxyserver() {
        return proxyServer;
    }

    public void setProxyPort(int proxyPort) {
        this.proxyPort = proxyPort;
    }

    public int getProxyport() {
        return proxyPort;
    }

    public void setProxyUser(String proxyUser) {
        this.proxyUser = proxyUser;
    }

    public String getProxyUser() {
        return proxyUser;
    }

    public void setProxyPassword(String proxyPassword) {
        this.proxyPassword = proxyPassword;
    }

    public String getProxyPassword() {
        return proxyPassword;
    }

    public int doStartTag() throws JspException {
        onTagStart();
        // Compared case-insensitively; any other action throws before onTagEnd runs.
        if (action.equalsIgnoreCase("read"))
            read();
        else if (action.equalsIgnoreCase("create"))
            create();
        else
            throw new InvalidFeedActionException(action);
        onTagEnd();
        return SKIP_BODY;
    }

    private void read() {
        if (source == null)
            throw new FeedAttributeMissingException("source");
        if (!source.startsWith("http://") && !source.startsWith("https://"))
            source = Utils.getFileFullPath(source, pageContext);
        FeedReader reader = new FeedReader(this, tagNameFromClass());
        // Each output is independent, so a single read may fill several variables and a file; any
        // left unset are skipped.
        if (name != null)
            pageContext.setAttribute(name, reader.getFeedStruct());
        if (query != null)
            pageContext.setAttribute(query, reader.getFeedEntriesQuery());
        if (properties != null)
            pageContext.setAttribute(properties, reader.getFeedMetadataStruct());
        if (xmlVar != null)
            pageContext.setAttribute(xmlVar, reader.getFeedXML());
        if (outputFile != null)
            write(reader.getFeedXML());
        // Enclosures are saved only when a directory is given, resolved like source; the two flags
        // are passed on as they are.
        if (enclosureDir != null)
            reader.saveEnclosures(Utils.getFileFullPath(enclosureDir, pageContext), overwriteEnclosure,
                    ignoreEnclosureError);
    }

    private void create() {
        // escapeChars is a static field of FeedGenerator shared by every generator, so it is set
        // from this tag each time before the generator is built.
        FeedGenerator.escapeChars = escapeChars;
        FeedGenerator generator = new FeedGenerator();
        // A Struct in name wins. Otherwise query must be a QueryTable and properties a Struct,
        // with columnMap passed as set, even null. Anything else is reported as a missing name
        // attribute.
        if (nameValue instanceof Struct)
            generator.createFeed((Struct) nameValue);
        else if (queryValue instanceof QueryTable && propertiesValue instanceof Struct)
            generator.createFeed((QueryTable) queryValue, (Struct) propertiesValue, columnMap);
        else
            throw new FeedAttributeMissingException("name");
        String xml = generator.getFeedXML();
        if (xmlVar != null)
            pageContext.setAttribute(xmlVar, xml);
        if (outputFile != null)
            write(xml);
    }

    private void write(String xml) {
        String path = Utils.getFileFullPath(outputFile, pageContext, true);
        // An existing file is replaced only when overwrite is set; otherwise the call fails with
        // the resolved path.
        if (new File(path).exists() && !overwrite)
            throw new FeedFileExistsException(path);
        FileUtils.writeFile(path, xml, FileUtils.DEFAULT_CHARSET);
    }

    public void release() {
        // Values match the field initialisers: action read, port 80, flags false, timeout 0.
        action = "read";
        source = name = query = properties = null;
        nameValue = queryValue = propertiesValue = null;
        columnMap = null;
        outputFile = xmlVar = enclosureDir = userAgent = null;
        overwrite = overwriteEnclosure = ignoreEnclosureError = escapeChars = false;
        timeout = 0;
        proxyServer = proxyUser = proxyPassword = null;
        proxyPort = 80;
        super.release();
    }

    /**
     * Thrown by doStartTag with the action as given, after trimming.
     */
    public static class InvalidFeedActionException extends ApplicationException {
        private static final long serialVersionUID = 1L;
        public String action;

        public InvalidFeedActionException(String action) {
            this.action = action;
        }
    }

    /**
     * Carries the attribute that read or create found missing: source, or name when neither a
     * struct nor a query with properties was given.
     */
    public static class FeedAttributeMissingException extends ApplicationException {
        private static final long serialVersionUID = 1L;
        public String attribute;

        public FeedAttributeMissingException(String attribute) {
            this.attribute = attribute;
        }
    }

    public static class FeedFileExistsException extends ApplicationException {
        private static final long serialVersionUID = 1L;
        public String path;

        public FeedFileExistsException(String path) {
            this.path = path;
        }
    }
}
