/*
 * Finds the current application's authorization cookie. The cookie name is built from the
 * application name in the thread's FusionContext, and the value is read from the servlet request
 * behind a JSP PageContext.
 */
package coldfusion.runtime;

import coldfusion.filter.FusionContext;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.PageContext;

/**
 * The login of the running application as its authorization cookie carries it: the cookie is
 * CFAUTHORIZATION_ followed by the application's name.
 */
public final class SecurityScopeTracker {

    private SecurityScopeTracker() {
    }

    /** The name of the current application's authorization cookie (or session key). */
    public static String getAppSecureCookieName() {
        FusionContext fc = FusionContext.getCurrent();
        String app = fc == null ? null : fc.getApplicationName();
        // With no context or no application name, the result is the bare prefix. Application
        // "shop" gives "CFAUTHORIZATION_shop".
        return "CFAUTHORIZATION_" + (app == null ? "" : app);
    }

    /** The value of the authorization cookie the request brought, or null. */
    public static String getSecurityCookie(PageContext pageContext) {
        Cookie[] cookies = ((HttpServletRequest) pageContext.getRequest()).getCookies();
        String name = getAppSecureCookieName();
        // getCookies returns null when the request sent no cookies. The loop condition handles
        // that case and the method then returns null.
        for (int i = 0; cookies != null && i < cookies.length; i++) {
            // Names are compared ignoring case, and the first matching cookie wins.
            if (cookies[i].getName().equalsIgnoreCase(name)) {
                return cookies[i].getValue();
            }
        }
        return null;
    }
}
