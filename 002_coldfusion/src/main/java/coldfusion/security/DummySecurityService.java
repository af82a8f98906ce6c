/*
 * Answers every SecurityService question with no or nothing: no login or admin check passes,
 * permission checks and admin authentication do nothing, the admin IP list is empty and there is
 * no BasicPolicy.
 */
package coldfusion.security;

import coldfusion.server.SecurityService;
import coldfusion.server.ServiceBase;

import java.security.Permission;

/**
 * The security service of a template run from the shell (cfcli): there is no administrator, no
 * sandbox and no JVM security, so no administrator login succeeds and every permission is left
 * to the JVM.
 */
public class DummySecurityService extends ServiceBase implements SecurityService {

    public void authenticateAdmin() {
    }

    public boolean checkAdminUserIdPassword(String user, String password, boolean isAdminUser) {
        return false;
    }

    public boolean isAdminUser() {
        return false;
    }

    public void checkPermission(Permission permission) {
    }

    public boolean isSandboxSecurityEnabled() {
        return false;
    }

    public boolean isJvmSecurityEnabled() {
        return false;
    }

    public String getAllowedAdminIPList() {
        return "";
    }

    /**
     * Text comes back unescaped, unlike SecurityManager, which escapes HTML markup characters.
     */
    public String crossSiteProtectString(String s) {
        return s;
    }

    public void loadSecureProfileHelper() {
    }

    public BasicPolicy getBasicPolicy() {
        return null;
    }
}
