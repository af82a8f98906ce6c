/*
 * Security service that loads neo-security.xml into a ConfigMap and password.properties and
 * customroles.properties into Properties, and registers all three as watch files when constructed.
 * load must run before any check, since the checks read settings and passwords. Login checks
 * compare plain stored passwords; administrator authentication always fails because isAdminUser
 * always returns false; permission checks reach the AccessController only when the sandbox flag in
 * the settings is true; the installed JVM policy is exposed when it is a BasicPolicy.
 */
package coldfusion.security;

import coldfusion.server.ConfigMap;
import coldfusion.server.SecurityService;
import coldfusion.server.ServiceBase;
import coldfusion.server.ServiceException;
import coldfusion.server.j2ee.SecurityHelper;

import java.io.File;
import java.security.Permission;
import java.security.AccessController;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import javax.servlet.ServletContext;

/**
 * The security service: the settings of neo-security.xml, the administrator and RDS passwords of
 * password.properties and the roles of customroles.properties, reloaded when one of them changes.
 */
public class SecurityManager extends ServiceBase implements SecurityService {

    /*
     * The sandbox permissions that the built-in functions check before touching files, caches,
     * gateways, the system or the page context, one for each guarded operation.
     */
    public static final Permission CACHE_EXISTS = new RuntimePermission("coldfusion.function.CACHE_EXISTS");
    public static final Permission CACHE_GET = new RuntimePermission("coldfusion.function.CACHE_GET");
    public static final Permission CACHE_GET_ALL_IDS = new RuntimePermission("coldfusion.function.CACHE_GET_ALL_IDS");
    public static final Permission CACHE_GET_METADATA = new RuntimePermission("coldfusion.function.CACHE_GET_METADATA");
    public static final Permission CACHE_GET_PROPERTIES = new RuntimePermission("coldfusion.function.CACHE_GET_PROPERTIES");
    public static final Permission CACHE_GET_SESSION = new RuntimePermission("coldfusion.function.CACHE_GET_SESSION");
    public static final Permission CACHE_PUT = new RuntimePermission("coldfusion.function.CACHE_PUT");
    public static final Permission CACHE_REGION_EXISTS = new RuntimePermission("coldfusion.function.CACHE_REGION_EXISTS");
    public static final Permission CACHE_REGION_NEW = new RuntimePermission("coldfusion.function.CACHE_REGION_NEW");
    public static final Permission CACHE_REGION_REMOVE = new RuntimePermission("coldfusion.function.CACHE_REGION_REMOVE");
    public static final Permission CACHE_REMOVE = new RuntimePermission("coldfusion.function.CACHE_REMOVE");
    public static final Permission CACHE_REMOVE_ALL = new RuntimePermission("coldfusion.function.CACHE_REMOVE_ALL");
    public static final Permission CACHE_SET_PROPERTIES = new RuntimePermission("coldfusion.function.CACHE_SET_PROPERTIES");
    public static final Permission CREATE_DYNAMICPROXY = new RuntimePermission("coldfusion.function.CREATE_DYNAMICPROXY");
    public static final Permission DIR_COPY = new RuntimePermission("coldfusion.function.DIR_COPY");
    public static final Permission DIR_CREATE = new RuntimePermission("coldfusion.function.DIR_CREATE");
    public static final Permission DIR_DELETE = new RuntimePermission("coldfusion.function.DIR_DELETE");
    public static final Permission DIR_EXISTS = new RuntimePermission("coldfusion.function.DIR_EXISTS");
    public static final Permission DIR_LIST = new RuntimePermission("coldfusion.function.DIR_LIST");
    public static final Permission DIR_RENAME = new RuntimePermission("coldfusion.function.DIR_RENAME");
    public static final Permission FILE_COPY = new RuntimePermission("coldfusion.function.FILE_COPY");
    public static final Permission FILE_DELETE = new RuntimePermission("coldfusion.function.FILE_DELETE");
    public static final Permission FILE_EXISTS = new RuntimePermission("coldfusion.function.FILE_EXISTS");
    public static final Permission FILE_GET_INFO = new RuntimePermission("coldfusion.function.FILE_GET_INFO");
    public static final Permission FILE_MOVE = new RuntimePermission("coldfusion.function.FILE_MOVE");
    public static final Permission FILE_OPEN = new RuntimePermission("coldfusion.function.FILE_OPEN");
    public static final Permission FILE_READ = new RuntimePermission("coldfusion.function.FILE_READ");
    public static final Permission FILE_SET_ACCESSMODE = new RuntimePermission("coldfusion.function.FILE_SET_ACCESSMODE");
    public static final Permission FILE_SET_ATTRIBUTE = new RuntimePermission("coldfusion.function.FILE_SET_ATTRIBUTE");
    public static final Permission FILE_SET_LASTMODIFIED = new RuntimePermission("coldfusion.function.FILE_SET_LASTMODIFIED");
    public static final Permission FILE_UPLOAD = new RuntimePermission("coldfusion.function.FILE_UPLOAD");
    public static final Permission FILE_UPLOADALL = new RuntimePermission("coldfusion.function.FILE_UPLOADALL");
    public static final Permission FILE_WRITE = new RuntimePermission("coldfusion.function.FILE_WRITE");
    public static final Permission GET_CPUUSAGE_DEFAULT = new RuntimePermission("coldfusion.function.GET_CPUUSAGE_DEFAULT");
    public static final Permission GET_FREE_SPACE = new RuntimePermission("coldfusion.function.GET_FREE_SPACE");
    public static final Permission GET_GATEWAY_HELPER = new RuntimePermission("coldfusion.function.GET_GATEWAY_HELPER");
    public static final Permission GET_PAGE_CONTEXT = new RuntimePermission("coldfusion.function.GET_PAGE_CONTEXT");
    public static final Permission GET_PRINTER_INFO = new RuntimePermission("coldfusion.function.GET_PRINTER_INFO");
    public static final Permission GET_SYSTEMFREEMEMORY = new RuntimePermission("coldfusion.function.GET_SYSTEMFREEMEMORY");
    public static final Permission GET_SYSTEMTOTALMEMORY = new RuntimePermission("coldfusion.function.GET_SYSTEMTOTALMEMORY");
    public static final Permission GET_TOTAL_SPACE = new RuntimePermission("coldfusion.function.GET_TOTAL_SPACE");
    public static final Permission REMOVE_CACHED_QUERY = new RuntimePermission("coldfusion.function.REMOVE_CACHED_QUERY");
    public static final Permission SEND_GATEWAY_MESSAGE = new RuntimePermission("coldfusion.function.SEND_GATEWAY_MESSAGE");
    public static final Permission SET_PROFILE_STRING = new RuntimePermission("coldfusion.function.SET_PROFILE_STRING");
    public static final Permission TEMPLATE_PATH = new RuntimePermission("coldfusion.function.TEMPLATE_PATH");

    /**
     * The three files are fixed at construction; load and store always use the same paths.
     */
    private final File configFile;
    private final File passwordFile;
    private final File rolesFile;
    private final String rootDir;
    private final SecurityHelper helper;
    private final ServletContext context;
    /**
     * Replaced as a whole by each load; store writes this map back to configFile.
     */
    private ConfigMap settings;
    /**
     * Read by checkAdminUserIdPassword; this class never writes the properties back.
     */
    private Properties passwords;
    private Properties roles;

    public SecurityManager(File configFile, File passwordFile, File rolesFile, String rootDir, SecurityHelper helper, ServletContext context) {
        this.configFile = configFile;
        this.passwordFile = passwordFile;
        this.rolesFile = rolesFile;
        this.rootDir = rootDir;
        this.helper = helper;
        this.context = context;
        // All three files are watched, and load rereads every one of them, so a change to
        // password.properties alone reloads the settings too.
        setWatchFile(configFile);
        setWatchFile(passwordFile);
        setWatchFile(rolesFile);
    }

    public void load() throws ServiceException {
        // deserialize's result must be a ConfigMap, or the cast throws ClassCastException.
        settings = (ConfigMap) deserialize(configFile);
        passwords = loadProperties(passwordFile);
        roles = loadProperties(rolesFile);
    }

    public void store() throws ServiceException {
        // Only the settings are written; passwords and roles are never saved here.
        serialize(settings, configFile);
    }

    /**
     * The secure profile's settings are part of neo-security.xml, so they are in force once the
     * service has loaded.
     */
    public void loadSecureProfileHelper() {
    }

    private static Properties loadProperties(File file) throws ServiceException {
        Properties properties = new Properties();
        // A missing file gives empty Properties rather than an error, so without
        // password.properties every login check returns false.
        if (file.exists()) {
            try (InputStream in = new FileInputStream(file)) {
                properties.load(in);
            } catch (IOException e) {
                // Read failures are wrapped in ServiceException so load fails as a whole.
                throw new ServiceException(e);
            }
        }
        return properties;
    }

    /**
     * Admin operations need a logged-in administrator; this server has no administrator login
     * yet, so they are refused.
     */
    public void authenticateAdmin() {
        // Because isAdminUser always returns false, this always throws SecurityException.
        if (!isAdminUser()) {
            throw new SecurityException("Administrator login required");
        }
    }

    /**
     * The administrator ("admin") or RDS password of password.properties, while it is stored
     * unencrypted (encrypted=false); an empty password matches nothing.
     */
    public boolean checkAdminUserIdPassword(String user, String password, boolean isAdminUser) {
        // The admin check reads the password key and the RDS check reads rdspassword; a missing
        // key yields "", which the length test rejects.
        String stored = passwords.getProperty(isAdminUser ? "password" : "rdspassword", "");
        // Example: with encrypted=false and rdspassword=abc, ("any", "abc", false) is true; with
        // isAdminUser true the user must also be admin in any case, and a missing or other
        // encrypted value makes every check false.
        return "false".equals(passwords.getProperty("encrypted")) && stored.length() > 0 && stored.equals(password)
                && (!isAdminUser || "admin".equalsIgnoreCase(user));
    }

    public boolean isAdminUser() {
        // No administrator session is tracked, so this is always false.
        return false;
    }

    /**
     * With sandbox security on, the permission must be granted to every caller on the stack.
     */
    public void checkPermission(Permission permission) {
        // With the sandbox off the check returns without consulting the AccessController or any
        // policy.
        if (isSandboxSecurityEnabled()) {
            // AccessController throws AccessControlException when some frame on the stack lacks
            // the permission.
            AccessController.checkPermission(permission);
        }
    }

    public boolean isSandboxSecurityEnabled() {
        // Only a Boolean TRUE value counts; a missing key or the string "true" leaves sandbox
        // security off.
        return Boolean.TRUE.equals(settings.get("sandboxSecurityEnabled"));
    }

    public boolean isJvmSecurityEnabled() {
        // Reports whether a JVM SecurityManager is installed, apart from the neo-security.xml
        // settings.
        return System.getSecurityManager() != null;
    }

    /** The comma-separated addresses that may reach the administrator. */
    public String getAllowedAdminIPList() {
        // Null when the key is absent; a value that is not a String throws ClassCastException.
        return (String) settings.get("allowedAdminIPList");
    }

    /**
     * The string with the characters of HTML markup escaped.
     */
    public String crossSiteProtectString(String s) {
        // Example: a<b & "c" becomes a&lt;b &amp; &quot;c&quot;; every character is replaced on
        // its own, so text that already holds &lt; comes out as &amp;lt;.
        StringBuilder out = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '<': out.append("&lt;"); break;
                case '>': out.append("&gt;"); break;
                case '&': out.append("&amp;"); break;
                case '"': out.append("&quot;"); break;
                case '\'': out.append("&#39;"); break;
                default: out.append(c);
            }
        }
        return out.toString();
    }

    public BasicPolicy getBasicPolicy() {
        // Null when the installed policy is not a BasicPolicy, so callers must handle having no
        // class cache to clear.
        java.security.Policy policy = java.security.Policy.getPolicy();
        return policy instanceof BasicPolicy ? (BasicPolicy) policy : null;
    }
}
