/*
 * Runs one cfftp action per tag. doStartTag picks FtpHandler or SftpHandler by secure and has it
 * get or open the connection. It then dispatches on the lower-cased action after checking that the
 * attributes the action needs are set. Both handlers get this tag and the page context. A
 * connection opened without a name is closed again in the same tag, and the page's result struct
 * is kept across that close. release restores the same defaults as the field declarations, so the
 * two must change together.
 */
package coldfusion.tagext.net;

import coldfusion.runtime.ApplicationException;
import coldfusion.tagext.GenericTag;
import coldfusion.tagext.GenericTagPermission;
import coldfusion.tagext.InvalidTagAttributeException;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.Permission;

import javax.servlet.jsp.JspException;

/**
 * The cfftp tag: opens, uses and closes FTP connections (SFTP with secure="yes") on behalf of a
 * page. The work is done by an FtpHandler or SftpHandler; each action leaves its result struct
 * in the page under the name given by result (default "cfftp"). Without a connection name the
 * connection lives for this one tag only.
 */
public class FtpTag extends GenericTag {

    /**
     * Shared by all instances and returned by getPermission for cfftp.
     */
    private static final GenericTagPermission tp = new GenericTagPermission("cfftp");

    protected Permission getPermission() {
        return tp;
    }

    private String action;
    private String connection;
    private String server;
    /**
     * -1 means not given; getPort then uses the protocol's default port.
     */
    private int port = -1;
    private String username;
    private String password;
    /**
     * Held in milliseconds: the default 30000 is 30 seconds, and setTimeout(10) stores 10000.
     */
    private long timeout = 30000;
    private int retrycount = 1;
    private boolean stoponerror = true;
    private boolean passive;
    /**
     * Set by setPassive, so a passive="no" on the tag differs from no passive attribute.
     */
    private boolean passiveSet;
    private String proxyserver;
    /**
     * Name of the page attribute that receives each action's result struct.
     */
    private String result = "cfftp";
    private String directory;
    private String name;
    private String localfile;
    private String remotefile;
    private String transfermode = "auto";
    private String asciiextensionlist = "txt;htm;html;cfm;cfml;shtm;shtml;css;asp;asa";
    private boolean failifexists = true;
    private String item;
    private String existing;
    private String newName;
    private String systemType;
    /**
     * -1 leaves the handler's buffer size alone; any value from 0 up goes to setBufferSize before
     * the action.
     */
    private int bufferSize = -1;
    private boolean secure;
    private String key;
    private String passphrase;
    private String fingerPrint;
    private boolean debug;

    public int doStartTag() throws JspException {
        onTagStart();
        // A missing action is reported as an invalid action attribute with a null value.
        if (action == null)
            throw new InvalidTagAttributeException(getTagPublicName(), "action", null);
        // Actions match in any case, so GetFile is treated as getfile; the field keeps the
        // spelling as given, for messages.
        String act = action.toLowerCase();
        // One handler per tag, chosen by secure, and given this tag and the page context.
        FtpInterface handler = secure ? (FtpInterface) new SftpHandler(this, pageContext) : new FtpHandler(this, pageContext);
        // every action, close too, starts from the connection stored under the connection name
        handler.createConnection();
        // close ends the tag here, and no other attribute is checked.
        if ("close".equals(act)) {
            handler.closeConnection();
            return SKIP_BODY;
        }
        // open only records the connection's result; without a connection name nothing can keep
        // the connection, so it is closed at once, and the result struct read before closing is
        // set again afterwards.
        if ("open".equals(act)) {
            handler.setConnectionResult();
            if (connection == null) {
                Object actionResult = pageContext.getAttribute(result);
                handler.closeConnection();
                if (actionResult != null)
                    pageContext.setAttribute(result, actionResult);
            }
            return SKIP_BODY;
        }
        try {
            // Applied before the action, and only when bufferSize was given.
            if (bufferSize > -1)
                handler.setBufferSize(bufferSize);
            // Each branch checks its attributes with required before the handler is called, so a
            // missing one fails with FtpAttributeRequiredException; rename needs existing and new,
            // and allo needs item as an integer, where a non-numeric item makes Integer.parseInt
            // throw NumberFormatException, which only the finally block sees.
            if ("changedir".equals(act))
                handler.changeDir(required("directory", directory));
            else if ("createdir".equals(act))
                handler.createDir(required("directory", directory));
            else if ("removedir".equals(act))
                handler.removeDir(required("directory", directory));
            else if ("listdir".equals(act))
                handler.listDir(required("directory", directory), required("name", name));
            else if ("existsdir".equals(act))
                handler.existsDir(required("directory", directory));
            else if ("existsfile".equals(act))
                handler.existsFile(required("remotefile", remotefile));
            else if ("exists".equals(act))
                handler.existsFile(required("item", item));
            else if ("getfile".equals(act)) {
                // getfile and putfile pass no arguments, so their paths are only checked here,
                // localfile first.
                required("localfile", localfile);
                required("remotefile", remotefile);
                handler.getFile();
            } else if ("putfile".equals(act)) {
                required("localfile", localfile);
                required("remotefile", remotefile);
                handler.putFile();
            } else if ("rename".equals(act))
                handler.rename(required("existing", existing), required("new", newName));
            else if ("remove".equals(act))
                handler.remove(required("item", item));
            else if ("getcurrentdir".equals(act))
                handler.getCurrentDir();
            else if ("getcurrenturl".equals(act))
                handler.getCurrentURL();
            else if ("site".equals(act))
                handler.site(required("item", item));
            else if ("quote".equals(act))
                handler.quote(required("item", item));
            else if ("acct".equals(act))
                handler.acct(required("item", item));
            else if ("allo".equals(act))
                handler.allo(Integer.parseInt(required("item", item).trim()));
            else
                throw new InvalidTagAttributeException(getTagPublicName(), "action", action);
        } catch (IOException e) {
            // IO failures go to the handler together with the action as given; other exceptions,
            // such as a missing attribute, leave doStartTag after the finally block.
            handler.checkError(action, e);
        } finally {
            // a connection opened for this tag alone is closed again; the action's result stays
            if (connection == null) {
                // The result is read before closing and set again only if it existed, so a missing
                // result stays missing.
                Object actionResult = pageContext.getAttribute(result);
                handler.closeConnection();
                if (actionResult != null)
                    pageContext.setAttribute(result, actionResult);
            }
        }
        // Runs only when nothing escaped the action.
        onTagEnd();
        return SKIP_BODY;
    }

    private String required(String attribute, String value) {
        // Only null counts as missing; an empty string is passed on to the handler.
        if (value == null)
            throw new FtpAttributeRequiredException(action, attribute);
        return value;
    }

    /**
     * File names go over the control connection one byte per char (ISO-8859-1): this turns a
     * name into the chars of its bytes in the platform encoding, the reverse of what a listing
     * does with the names it gets back.
     */
    public static String adjustCharset(String fileName) {
        if (fileName == null)
            return null;
        try {
            // With file.encoding UTF-8, "é" becomes the two bytes C3 A9 and so the two chars "Ã©",
            // which an ISO-8859-1 control connection sends as those same two bytes.
            return new String(fileName.getBytes(System.getProperty("file.encoding")), "ISO-8859-1");
        } catch (UnsupportedEncodingException e) {
            // An encoding that Java doesn't know leaves the name unchanged.
            return fileName;
        }
    }

    public void release() {
        // Chained assignments reset every String attribute to null; the values below must match
        // the defaults in the field declarations.
        action = connection = server = username = password = proxyserver = null;
        directory = name = localfile = remotefile = item = existing = newName = systemType = null;
        key = passphrase = fingerPrint = null;
        port = -1;
        timeout = 30000;
        retrycount = 1;
        stoponerror = true;
        passive = passiveSet = secure = debug = false;
        result = "cfftp";
        transfermode = "auto";
        asciiextensionlist = "txt;htm;html;cfm;cfml;shtm;shtml;css;asp;asa";
        failifexists = true;
        bufferSize = -1;
        super.release();
    }

    public String getAction() { return action; }
    public void setAction(String action) { this.action = action; }
    public String getConnection() { return connection; }
    public void setConnection(String connection) { this.connection = connection; }
    public String getServer() { return server; }
    public void setServer(String server) { this.server = server; }
    /** The port given, else 21 for FTP and 22 for SFTP. */
    public int getPort() { return port > 0 ? port : (secure ? 22 : 21); }
    public void setPort(int port) { this.port = port; }
    public String getUsername() { return username; }
    public void setUsername(String username) { this.username = username; }
    public String getPassword() { return password; }
    public void setPassword(String password) { this.password = password; }
    /** In milliseconds; the attribute is in seconds. */
    public long getTimeout() { return timeout; }
    /**
     * seconds * 1000L multiplies in long, so 3000000 seconds gives 3000000000 ms without
     * overflowing an int.
     */
    public void setTimeout(int seconds) { this.timeout = seconds * 1000L; }
    public int getRetrycount() { return retrycount; }
    public void setRetrycount(int retrycount) { this.retrycount = retrycount; }
    public boolean isStoponerror() { return stoponerror; }
    public void setStoponerror(boolean stoponerror) { this.stoponerror = stoponerror; }
    public boolean getPassive() { return passive; }
    /**
     * Any call marks passive as given, setPassive(false) included.
     */
    public void setPassive(boolean passive) { this.passive = passive; this.passiveSet = true; }
    public boolean isPassiveSet() { return passiveSet; }
    public String getProxyserver() { return proxyserver; }
    public void setProxyserver(String proxyserver) { this.proxyserver = proxyserver; }
    public String getResult() { return result; }
    public void setResult(String result) { this.result = result; }
    public String getDirectory() { return directory; }
    public void setDirectory(String directory) { this.directory = directory; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getLocalfile() { return localfile; }
    public void setLocalfile(String localfile) { this.localfile = localfile; }
    public String getRemotefile() { return remotefile; }
    public void setRemotefile(String remotefile) { this.remotefile = remotefile; }
    public String getTransfermode() { return transfermode; }
    public void setTransfermode(String transfermode) { this.transfermode = transfermode; }
    public String getAsciiextensionlist() { return asciiextensionlist; }
    public void setAsciiextensionlist(String asciiextensionlist) { this.asciiextensionlist = asciiextensionlist; }
    public boolean isFailifexists() { return failifexists; }
    public void setFailifexists(boolean failifexists) { this.failifexists = failifexists; }
    public String getItem() { return item; }
    public void setItem(String item) { this.item = item; }
    public String getExisting() { return existing; }
    public void setExisting(String existing) { this.existing = existing; }
    public String getNew() { return newName; }
    /**
     * The attribute is named new, a Java keyword, so the field is called newName.
     */
    public void setNew(String newName) { this.newName = newName; }
    public String getSystemType() { return systemType; }
    public void setSystemType(String systemType) { this.systemType = systemType; }
    /**
     * There is no getter; doStartTag reads the field itself.
     */
    public void setBufferSize(int bufferSize) { this.bufferSize = bufferSize; }
    public boolean isSecure() { return secure; }
    public void setSecure(boolean secure) { this.secure = secure; }
    public String getKey() { return key; }
    public void setKey(String key) { this.key = key; }
    public String getPassphrase() { return passphrase; }
    public void setPassphrase(String passphrase) { this.passphrase = passphrase; }
    public String getFingerPrint() { return fingerPrint; }
    public void setFingerPrint(String fingerPrint) { this.fingerPrint = fingerPrint; }
    public boolean isDebug() { return debug; }
    public void setDebug(boolean debug) { this.debug = debug; }

    /** An action was used without an attribute it needs. */
    public static class FtpAttributeRequiredException extends ApplicationException {
        /**
         * action is as given on the tag, not lower-cased; attribute is the tag attribute that was
         * null.
         */
        public String action;
        public String attribute;

        public FtpAttributeRequiredException(String action, String attribute) {
            this.action = action;
            this.attribute = attribute;
        }
    }
}
