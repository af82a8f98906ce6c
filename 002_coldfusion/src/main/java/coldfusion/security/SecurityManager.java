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

    private final File configFile;
    private final File passwordFile;
    private final File rolesFile;
    private final String rootDir;
    private final SecurityHelper helper;
    private final ServletContext context;
    private ConfigMap settings;
    private Properties passwords;
    private Properties roles;

    public SecurityManager(File configFile, File passwordFile, File rolesFile, String rootDir, SecurityHelper helper, ServletContext context) {
        this.configFile = configFile;
        this.passwordFile = passwordFile;
        this.rolesFile = rolesFile;
        this.rootDir = rootDir;
        this.helper = helper;
        this.context = context;
        setWatchFile(configFile);
        setWatchFile(passwordFile);
        setWatchFile(rolesFile);
    }

    public void load() throws ServiceException {
        settings = (ConfigMap) deserialize(configFile);
        passwords = loadProperties(passwordFile);
        roles = loadProperties(rolesFile);
    }

    public void store() throws ServiceException {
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
        if (file.exists()) {
            try (InputStream in = new FileInputStream(file)) {
                properties.load(in);
            } catch (IOException e) {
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
        if (!isAdminUser()) {
            throw new SecurityException("Administrator login required");
        }
    }

    /**
     * The administrator ("admin") or RDS password of password.properties, while it is stored
     * unencrypted (encrypted=false); an empty password matches nothing.
     */
    public boolean checkAdminUserIdPassword(String user, String password, boolean isAdminUser) {
        String stored = passwords.getProperty(isAdminUser ? "password" : "rdspassword", "");
        return "false".equals(passwords.getProperty("encrypted")) && stored.length() > 0 && stored.equals(password)
                && (!isAdminUser || "admin".equalsIgnoreCase(user));
    }

    public boolean isAdminUser() {
        return false;
    }

    /**
     * With sandbox security on, the permission must be granted to every caller on the stack.
     */
    public void checkPermission(Permission permission) {
        if (isSandboxSecurityEnabled()) {
            AccessController.checkPermission(permission);
        }
    }

    public boolean isSandboxSecurityEnabled() {
        return Boolean.TRUE.equals(settings.get("sandboxSecurityEnabled"));
    }

    public boolean isJvmSecurityEnabled() {
        return System.getSecurityManager() != null;
    }

    /** The comma-separated addresses that may reach the administrator. */
    public String getAllowedAdminIPList() {
        return (String) settings.get("allowedAdminIPList");
    }

    /**
     * The string with the characters of HTML markup escaped.
     */
    public String crossSiteProtectString(String s) {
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
}
