/*
 * Contract of the server's security service. It covers administrator login checks, sandbox
 * permission checks, protection of output strings, and the watch-service switches that other
 * services also have.
 */
package coldfusion.server;

import java.security.Permission;

/**
 * Administrator and sandbox security.
 */
public interface SecurityService extends Service {
    /** Throws unless the current user is an authenticated administrator. */
    void authenticateAdmin();

    /**
     * Returns the outcome instead of throwing, unlike authenticateAdmin.
     */
    boolean checkAdminUserIdPassword(String user, String password, boolean isAdminUser);

    boolean isAdminUser();

    /** Throws when the sandbox of the current page does not grant the permission. */
    void checkPermission(Permission permission);

    boolean isSandboxSecurityEnabled();

    boolean isJvmSecurityEnabled();

    /** Comma-separated addresses that may reach the administrator. */
    String getAllowedAdminIPList();

    /** Guards a string against cross-site scripting. */
    String crossSiteProtectString(String s);

    void loadSecureProfileHelper();

    void setEnableWatch(boolean enableWatch);

    void registerWithWatchService();

    /** The installed sandbox policy, or null when none is installed. */
    coldfusion.security.BasicPolicy getBasicPolicy();
}
