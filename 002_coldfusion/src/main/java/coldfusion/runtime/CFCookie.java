/*
 * Extends the servlet Cookie by keeping the initial value in actualValue. The full constructor
 * also records the httpOnly choice in httpOnlySet as well as passing it to the Cookie.
 */
package coldfusion.runtime;

import javax.servlet.http.Cookie;

/**
 * A cookie set by a page (the COOKIE scope, cfcookie), with the HttpOnly flag that the servlet
 * cookie of old containers lacked.
 */
public class CFCookie extends Cookie {
    private static final long serialVersionUID = 1L;

    /**
     * Final and set only by the constructor, so setValue on the Cookie leaves it unchanged.
     */
    private final String actualValue;
    private boolean httpOnlySet;

    public CFCookie(String name, String value) {
        super(name, value);
        this.actualValue = value;
    }

    public CFCookie(String name, String value, boolean httpOnly, boolean secure, int maxAge, String domain) {
        this(name, value);
        this.httpOnlySet = httpOnly;
        setHttpOnly(httpOnly);
        setSecure(secure);
        setMaxAge(maxAge);
        // A null domain leaves the Cookie's domain unset.
        if (domain != null) setDomain(domain);
    }

    /** The value the cookie was made with, before any later change. */
    public String getActualValue() {
        return actualValue;
    }

    public boolean isHttpOnlySet() {
        return httpOnlySet;
    }

    /** The session and authorization cookies may not be set this way in this application. */
    public static class InvalidCookieOperationException extends ApplicationException {
        private static final long serialVersionUID = 1L;
    }
}
