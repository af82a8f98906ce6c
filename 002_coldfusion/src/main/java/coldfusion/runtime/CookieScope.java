/*
 * Exposes the request's cookies as a scope that reads names case-insensitively and writes new
 * cookies to the response. The cookie array is loaded lazily on first lookup from the current
 * request, and invalid or repeated CFID/CFTOKEN entries are dropped at that point. bindName turns
 * a Cookie, CFCookie, attribute Struct or plain value into a cookie, sends it and stores it in the
 * local array, so later reads in the same request see it. Empty-valued cookies are emitted as
 * hand-built Set-Cookie headers, and expiry attributes are converted to Max-Age seconds. Unbinding
 * sends an expiring empty cookie.
 */
package coldfusion.runtime;

import coldfusion.filter.FusionContext;
import coldfusion.tagext.net.CookieTag;
import coldfusion.tagext.net.ThreadRequestException;
import coldfusion.util.URLDecoder;
import coldfusion.util.URLEncoder;
import coldfusion.util.Utils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.TimeZone;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.oro.text.regex.MalformedPatternException;
import org.apache.oro.text.regex.Pattern;
import org.apache.oro.text.regex.PatternCompiler;
import org.apache.oro.text.regex.PatternMatcher;
import org.apache.oro.text.regex.Perl5Compiler;
import org.apache.oro.text.regex.Perl5Matcher;

public final class CookieScope extends Scope implements FlatScope {
    /**
     * Marks a CFID or CFTOKEN value that carries a domain prefix; getCookieValue drops everything
     * up to and including the first DOMAIN_HASH_SEPERATOR.
     */
    public static final String DOMAIN_COOKIE_START = "Z";
    public static final String DOMAIN_HASH_SEPERATOR = "-";

    /**
     * Reports only whether the helper accepts the value: true when validateCookieValue returns
     * non-null. The validated string itself is not kept.
     */
    private boolean setRealCookieValue(final String  cookieValue, final AppHelper helper) {
        String realCookieValue = helper.validateCookieValue(cookieValue, true) ;
        if (realCookieValue == null) {
            return false;
        } else {
            return true; 
        }
    }  
    
    /**
     * Strips a domain prefix from a CFID or CFTOKEN value. For "Zab-123" the first separator is at
     * index 3, so "123" is returned. A value that starts with Z but has no separator, or that does
     * not start with Z, comes back unchanged.
     */
    protected String getCookieValue(String cookieValue) {
        if (cookieValue.startsWith(DOMAIN_COOKIE_START)) {
            int realCookieStart = cookieValue.indexOf(DOMAIN_HASH_SEPERATOR); 
            if (realCookieStart != -1) {
                return cookieValue.substring(realCookieStart + 1);
            }
        }
        return cookieValue ;
    }

    /**
     * Holds the request cookies plus any bound during this request. It is null until the first
     * lookup triggers initCookies. Entries can be null, which findCookie skips.
     */
    private javax.servlet.http.Cookie cookies[];

    /**
     * Keeps, in request order, every cookie except CFID and CFTOKEN entries that fail validation
     * and any repeat after the first valid one of each name; name checks are case-insensitive. A
     * CFID is checked after its domain prefix is stripped, a CFTOKEN as sent. With no application
     * helper the array is kept unfiltered.
     */
    private void removeInvalidCFCookies(javax.servlet.http.Cookie[] cookies, FusionContext fc) {
        AppHelper helper = fc.getAppHelper();
        if (helper != null) {
            List<javax.servlet.http.Cookie> cookiesList = new ArrayList<javax.servlet.http.Cookie>();
            boolean cfidFound = false;
            boolean cfTokenFound = false;

            for (javax.servlet.http.Cookie cookie : cookies) {
                String cookieName = cookie.getName();
                if (cookieName.equalsIgnoreCase("CFID")) {
                    if (cfidFound) {
                        continue;
                    }
                    String cookieValue = cookie.getValue();
                    cfidFound = setRealCookieValue(cookieValue, helper) && AppHelper.isValidCFID(getCookieValue(cookieValue));
                    if (!cfidFound) {
                        continue;
                    }
                } else if (cookieName.equalsIgnoreCase("CFTOKEN")) {
                    if (cfTokenFound) {
                        continue;
                    }
                    String cookieValue = cookie.getValue();
                    cfTokenFound = setRealCookieValue(cookieValue, helper) && AppHelper.isValidCFTOKEN(cookieValue);
                    if (!cfTokenFound) {
                        continue;
                    }
                }

                cookiesList.add(cookie);
            }
            if (cookiesList.size() > 0) {
                this.cookies = cookiesList.toArray(new javax.servlet.http.Cookie[cookiesList.size()]);
            } else {
                this.cookies = new Cookie[0];
            }
        } else {
            this.cookies = cookies;
        }
    }

    /**
     * Loads cookies from the current request. Without a context, or with no request cookies, the
     * scope starts as an empty array, so later code can read cookies.length.
     */
    private void initCookies() {
        FusionContext fc = FusionContext.getCurrent();
        if (fc != null) {
            cookies = fc.getRequest().getCookies();
        }

        if (cookies == null) {
            cookies = new javax.servlet.http.Cookie[0];
        } else {
            removeInvalidCFCookies(cookies, fc);
        }
    }

    /**
     * Does a linear, case-insensitive search and returns the first matching index or -1. It
     * initializes the array on first use, so callers that reach cookies through here need no null
     * check.
     */
    private int findCookie(String name) {
        if (cookies == null) {
            initCookies();
        }

        for (int i = 0; i < cookies.length; i++) {
            if (cookies[i] != null && cookies[i].getName().equalsIgnoreCase(name)) {
                return i;
            }
        }

        return -1;
    }

    /**
     * Values are URL-decoded on read, matching the encoding applied in bindName. A CFCookie
     * supplies its actual value instead of getValue.
     */
    protected String getActualValue(javax.servlet.http.Cookie cookie) {
        if (cookie instanceof CFCookie) {
            return URLDecoder.decode(((CFCookie) cookie).getActualValue());
        } else {
            return URLDecoder.decode(cookie.getValue());
        }
    }

    protected boolean isCFCookie(String name) {
        return name.equalsIgnoreCase("CFID") || name.equalsIgnoreCase("CFTOKEN");
    }

    /**
     * Adds the helper's domain prefix to a CFID or CFTOKEN value; without a helper the value
     * passes through unchanged.
     */
    protected String prepareDomainSafe(String value, FusionContext fcontext) {
        AppHelper helper = fcontext.getAppHelper();
        if (helper != null) {
            value = helper.prepareDomainCookie(value, true);
        }
        return value;
    }

    protected Object resolveName(String name) {
        String value = null;

        int i = findCookie(name);
        if (i != -1) {
            value = getActualValue(cookies[i]);
            if (isCFCookie(name)) {
                value = getCookieValue(value); // strip a domain prefix, return only the part after the separator
            }
        }
        return value;
    }

    protected boolean containsName(String name) {
        return findCookie(name) != -1;
    }

    @Override
    public void bindAsScaler(Object[] args, Object value) {
        // join all keys into one dotted cookie name
        StringBuffer buf = new StringBuffer();
        String key;
        for (int i = 0; i < args.length; i++) {
            key = (String) args[i];
            buf.append(key);
            // A dot is added between keys unless the key already ends in one, so ["a","b"] and
            // ["a.","b"] both give "a.b". No dot follows the last key.
            if (!key.endsWith(".") && i != (args.length - 1)) {
                buf.append('.');
            }
        }
        bindName(buf.toString(), value);
    }

    protected void bindName(String name, Object value) {
        FusionContext ctx = FusionContext.getCurrent();
        // Inside a cfthread a cookie can be set only while the request state is still present;
        // otherwise ThreadRequestException is thrown.
        if (ctx.pageContext.isUnderCFThread()) {
            if (ctx.getState() == null) {
                throw new ThreadRequestException("cookie");
            }
        }
        HttpServletRequest request = ctx.getRequest();
        HttpServletResponse response = ctx.getResponse();

        boolean isCFCookie = isCFCookie(name);
        // findCookie also initializes the array, which the growth step below relies on. A new name
        // gets a slot appended at the end; if a later branch throws, that slot stays null.
        int i = findCookie(name);
        if (i == -1) {
            javax.servlet.http.Cookie newCookies[] = new Cookie[cookies.length + 1];
            System.arraycopy(this.cookies, 0, newCookies, 0, this.cookies.length);
            i = this.cookies.length;
            this.cookies = newCookies;
        }

        if (value instanceof CFCookie) {
            CFCookie cfCookie = (CFCookie) value;
            // In every branch, CFID and CFTOKEN values get the domain prefix before they are
            // written.
            if (isCFCookie) {
                cfCookie.setValue(prepareDomainSafe(cfCookie.getValue(), ctx));
            }
            validateNAddCookie(response, cfCookie);
            cookies[i] = cfCookie;
        } else if (value instanceof Cookie) {
            if (isCFCookie) {
                Cookie cookieVal = (Cookie) value;
                cookieVal.setValue(prepareDomainSafe(cookieVal.getValue(), ctx));
            }
            // A plain Cookie goes straight to addCookie, so an empty value here does not take the
            // raw-header path of validateNAddCookie.
            response.addCookie((Cookie) value);
            cookies[i] = (Cookie) value;
        } else if (value instanceof Struct) {
            Struct cookStruct = (Struct) value;
            // Defaults when a key is missing: empty value, URL encoding on, not HttpOnly, not
            // secure, no domain, and maxage -1, which leaves the cookie non-persistent.
            String cookieValue = "";
            boolean isHttpOnly = false;
            boolean encode = true;
            boolean secure = false;
            String domain = null;
            int maxage = -1;
            try {
                if (cookStruct.containsKey("value")) {
                    cookieValue = Cast._String(cookStruct.get("value"));
                    // Line breaks are removed first, then the domain prefix is added, then the
                    // value is URL-encoded unless encodevalue is false.
                    cookieValue = Utils.stripCRLF(cookieValue);

                    if (isCFCookie) {
                        cookieValue = prepareDomainSafe(cookieValue, ctx);
                    }

                    if (cookStruct.containsKey("encodevalue")) {
                        encode = Cast._boolean(cookStruct.get("encodevalue"));
                    }
                    if (encode) {
                        cookieValue = URLEncoder.encode(cookieValue);
                    }
                }

                if (cookStruct.containsKey("httponly")) {
                    isHttpOnly = Cast._boolean(cookStruct.get("httponly"));
                }

                if (cookStruct.containsKey("secure")) {
                    secure = Cast._boolean(cookStruct.get("secure"));
                }

                if (cookStruct.containsKey("domain")) {
                    domain = Cast._String(cookStruct.get("domain"));
                }

                if (cookStruct.containsKey("expires")) {
                    maxage = setExpires(cookStruct.get("expires"));
                }

                CFCookie cfCookie = new CFCookie(name, cookieValue, isHttpOnly, secure, maxage, domain);

                if (cookStruct.containsKey("path")) {
                    cfCookie.setPath(Cast._String(cookStruct.get("path")));
                } else {
                    // Without an explicit path the cookie is scoped to the web application's
                    // context path plus a trailing slash, e.g. "/app/".
                    cfCookie.setPath(request.getContextPath() + "/");
                }
                validateNAddCookie(response, cfCookie);
                cookies[i] = cfCookie;
            } catch (Exception ex) {
                // One exception type for any sort of issue setting cookie attributes
                throw new InvalidCookieAttributesException(ex);
            }
        } else {
            // The prefix test uses the upper-cased name, so a CFAUTHORIZATION-prefixed name in any
            // case counts. When application settings exist, updates to these cookies or to
            // CFID/CFTOKEN can be refused with InvalidCookieOperationException.
            boolean isAppAuthCookie = name.toUpperCase().startsWith("CFAUTHORIZATION");
            ApplicationSettings appSettings = getApplicationSettingsObject();
            if ((isCFCookie || isAppAuthCookie) && appSettings != null) {
                if (isAppAuthCookie && appSettings.isAuthCookieUpdateDisabled()) {
                    throw new CFCookie.InvalidCookieOperationException();
                }
                if (isCFCookie && appSettings.isSessionCookieUpdateDisabled()) {
                    throw new CFCookie.InvalidCookieOperationException();
                }
            }
            String cookieValue;

            try {
                // A value that cannot be cast to a string becomes InvalidCookieException. In this
                // branch the value is always URL-encoded and scoped to the context path.
                cookieValue = Cast._String(value);
            } catch (Exception ex) {
                throw new InvalidCookieException();
            }
            cookieValue = Utils.stripCRLF(cookieValue);

            if (isCFCookie) {
                cookieValue = prepareDomainSafe(cookieValue, ctx);
            }

            CFCookie cfCookie = new CFCookie(name, URLEncoder.encode(cookieValue));
            cfCookie.setPath(request.getContextPath() + "/");

            validateNAddCookie(response, cfCookie);
            cookies[i] = cfCookie;
        }
    }

    /**
     * Routes a cookie to the response. An empty value is written as a hand-built Set-Cookie
     * header, while a non-empty or null value goes through addCookie. A null cookie is ignored.
     */
    private void validateNAddCookie(HttpServletResponse response, CFCookie cookie) {
        if (cookie != null) {
            String value = cookie.getValue();
            if(value!=null && value.length() == 0){
            // blank values are written as a raw Set-Cookie header
                String header = createCookieHeader(cookie.getName(), 
                        cookie.getValue(), 
                        cookie.getDomain(), 
                        cookie.getPath(), 
                        cookie.getMaxAge(),         
                        cookie.getSecure(), 
                        cookie.getComment(), 
                        cookie.getVersion(), 
                        cookie.isHttpOnlySet());
                response.addHeader("Set-Cookie", header);
            } else {
                response.addCookie(cookie);
            }
        }
    }

    /**
     * Attributes appear in a fixed order, each only when set: Version for version 1, Comment,
     * Domain, Max-Age with Expires when maxAge is zero or more, Path, Secure, HttpOnly. For
     * example, name "A", empty value, path "/app/" and maxAge -1 give "A=; Path=/app/".
     */
    private String createCookieHeader(String name, String value, String domain, String path, int maxAge, boolean secure, String comment, int version, boolean httpOnly) {
        StringBuffer buf = new StringBuffer();
        buf.append(name);
        buf.append("=");
        if(value!=null){
            buf.append(value);    
        }

        if (version == 1) {
            buf.append("; Version=1");
        }

        if (comment != null) {
            buf.append("; Comment=");
            buf.append(comment);
        }

        if (domain != null) {
            buf.append("; Domain=");
            buf.append(domain);
        }

        if (maxAge >= 0) {
            buf.append("; Max-Age=");
            buf.append(maxAge);

            buf.append("; Expires=");
            buf.append(getExpiresHeaderForMaxAge(maxAge));
        }

        if (path != null) {
            buf.append("; Path=");
            buf.append(path);
        }

        if (secure) {
            buf.append("; Secure");
        }

        if (httpOnly) {
            buf.append("; HttpOnly");
        }
        return buf.toString();

    }

    /**
     * Computes Expires in GMT from maxAge seconds. With maxAge 0 it counts from the epoch, so the
     * date lies in the past; otherwise it is now plus maxAge, e.g. 3600 gives one hour from now.
     */
    private String getExpiresHeaderForMaxAge(int maxAge) {
        SimpleDateFormat sdf = new SimpleDateFormat("EEE, dd-MMM-yyyy HH:mm:ss zzz");
        sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
        Calendar gmtCal = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        java.util.Date expiryDate;
        if (maxAge == 0) {
            expiryDate = new java.util.Date(0);
        } else {
            expiryDate = new java.util.Date();
        }
        gmtCal.setTime(expiryDate);
        gmtCal.add(Calendar.SECOND, maxAge);
        return sdf.format(gmtCal.getTime());
    }

    /**
     * Turns an expires attribute into Max-Age seconds. Dates and date strings in the past give 0
     * and future ones give the seconds remaining; "now" gives 0 and "never" gives
     * CookieTag.Max_Cookie_Age. Other strings and numbers count days, and any other object is cast
     * to a date.
     */
    private int setExpires(Object e) {
        int maxage = CookieTag.Max_Cookie_Age;
        if (e instanceof Date) {
            long diff = ((Date) e).getTime() - System.currentTimeMillis();
            if (diff < 0) {
                maxage = 0;
            } else {
                // Convert to seconds
                maxage = (int) (diff / 1000.0);
            }
        } else if (e instanceof String) {
            if (((String) e).equalsIgnoreCase("now")) {
                maxage = 0;
            } else if (((String) e).equalsIgnoreCase("never")) {
                maxage = CookieTag.Max_Cookie_Age;
            } else {
                // Only strings shaped as one or two digits, slash, one or two digits, slash, two
                // or four digits are parsed as dates. Any other string is read as a number of
                // days.
                if (isDateFormat(e)) {  
                    Date date = coldfusion.runtime.CFPage.ParseDateTime((String) e);
                    long diff = date.getTime() - System.currentTimeMillis();
                    if (diff < 0) {
                        maxage = 0;
                    } else {
                        // Convert to seconds
                        maxage = (int) (diff / 1000.0);
                    }
                } else {

                    // try to convert to double

                    maxage = processDouble(e);

                }
            }
        } else if (e instanceof Number) {
            maxage = processDouble(e);
        } else {
            Date date;
            date = Cast._Date(e);
            long diff = date.getTime() - System.currentTimeMillis();
            if (diff < 0) {
                maxage = 0;
            } else {
                maxage = (int) (diff / 1000.0);
            }
        }
        return maxage;
    }

    /**
     * Converts days to seconds, truncated and clamped at zero: 1.5 gives 129600 and -2 gives 0.
     */
    private int processDouble(Object e) {
        // value is in days, convert to seconds
        int maxage = (int) (86400.0 * Cast._double(e));
        if (maxage < 0) {
            maxage = 0;
        }
        return maxage;

    }

    private final boolean isDateFormat(Object obj) {
        if (obj instanceof String == false) {
            return false;
        }
        PatternCompiler compiler = new Perl5Compiler();
        Pattern perlPattern = null;
        String pattern = "\\d\\d?/\\d\\d?/\\d\\d(\\d\\d)?";
        try {
            perlPattern = compiler.compile(pattern);
        } catch (MalformedPatternException e) {
        }
        PatternMatcher matcher = new Perl5Matcher();
        return matcher.matches((String) obj, perlPattern);
    }
    
    /**
     * Deletion replaces the entry with an empty, upper-cased, zero max-age cookie on the context
     * path and sends it. The slot stays in the array, so size is unchanged. Unknown names do
     * nothing.
     */
    protected void unbindName(String name) {
        FusionContext ctx = FusionContext.getCurrent();
        HttpServletRequest request = ctx.getRequest();
        HttpServletResponse response = ctx.getResponse();
        int i = findCookie(name);
        if (i != -1) {
            cookies[i] = new CFCookie(name.toUpperCase(), "");
            cookies[i].setPath(request.getContextPath() + "/");
            cookies[i].setMaxAge(0);
            response.addCookie(cookies[i]);
        }
    }

    protected Iterator getNames() {
        if (cookies == null) {
            initCookies();
        }

        return new CookieIterator();
    }

    @Override
    public int size() {
        if (cookies == null) {
            initCookies();
        }
        return cookies.length;
    }

    /**
     * Walks the live cookies array by index, so hasNext sees slots that bindName appends during
     * iteration. remove expires the cookie last returned by next.
     */
    private class CookieIterator implements Iterator {
        private int i = -1;

        @Override
        public boolean hasNext() {
            return i < (cookies.length - 1);
        }

        @Override
        public Object next() {
            return cookies[++i].getName();
        }

        @Override
        public void remove() {
            unbindName(cookies[i].getName());
        }
    }

    /**
     * Get Application Settings object for current Application
     *
     * @return the settings, or null if there is no current application
     */
    private ApplicationSettings getApplicationSettingsObject() {
        FusionContext context = FusionContext.getCurrent();
        if (context == null) {
            return null;
        }
        String appName = context.getApplicationName();
        if (appName != null) {
            ApplicationScope appScope = ApplicationScopeTracker.getApplicationScope(appName);
            if (appScope != null) {
                return appScope.getApplicationSettings();
            }
        }
        return null;
    }

    public static class InvalidCookieException extends coldfusion.runtime.ApplicationException {

        private static final long serialVersionUID = 1L;
    }

    public static class InvalidCookieAttributesException extends coldfusion.runtime.ApplicationException {

        private static final long serialVersionUID = 1L;
        private Throwable rootEx;
              
        /**
         * Keeps the underlying failure so getRootMessage can report its message.
         */
        InvalidCookieAttributesException(Throwable aRootEx) {
           rootEx = aRootEx; 
        }

        public String getRootMessage() {
            return rootEx.getMessage();
        }        
        
    }

        /**
         * Cloning returns the result of cloneAsStruct rather than a new CookieScope.
         */
        @Override
        public Object clone() throws CloneNotSupportedException {
           return cloneAsStruct();
          
        }
}
