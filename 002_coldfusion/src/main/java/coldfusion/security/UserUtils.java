/*
 * Answers user and role questions from the principal that the container authenticated for the
 * current request; without a request or a logged-in principal every role check is false and the
 * user name is empty.
 */
package coldfusion.security;

import coldfusion.filter.FusionContext;
import java.security.Principal;
import javax.servlet.http.HttpServletRequest;

/**
 * GetAuthUser, IsUserInRole, IsUserInAnyRole and GetUserRoles on the user that the servlet
 * container authenticated for the request. Role arguments are comma-separated lists.
 */
public final class UserUtils {

    private UserUtils() {
    }

    private static HttpServletRequest request() {
        FusionContext fc = FusionContext.getCurrent();
        return fc == null ? null : fc.getRequest();
    }

    /** The authenticated user's name, or "" when nobody is logged in. */
    public static String getAuthUser() {
        HttpServletRequest r = request();
        Principal p = r == null ? null : r.getUserPrincipal();
        return p == null ? "" : p.getName();
    }

    /** Whether the user has every role of the list. */
    public static boolean isUserInRole(Object roleList) {
        HttpServletRequest r = request();
        if (r == null || r.getUserPrincipal() == null) return false;
        // roleList is turned to text with String.valueOf; empty entries are skipped, so "admin,,"
        // needs only admin and a list of nothing but commas is true for any logged-in user.
        for (String role : String.valueOf(roleList).split(",")) {
            if (role.trim().length() > 0 && !r.isUserInRole(role.trim())) return false;
        }
        return true;
    }

    /** Whether the user has at least one role of the list. */
    public static boolean isUserInAnyRole(String roleList) {
        HttpServletRequest r = request();
        if (r == null || r.getUserPrincipal() == null) return false;
        // Empty entries are skipped here too, so an empty list gives false.
        for (String role : roleList.split(",")) {
            if (role.trim().length() > 0 && r.isUserInRole(role.trim())) return true;
        }
        return false;
    }

    /**
     * The user's roles as a list. The servlet container can only answer for a role that is named,
     * and nothing in the request names them, so the list is empty.
     */
    public static String getUserRoles() {
        return "";
    }
}
