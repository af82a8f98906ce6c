/*
 * Runs the cfcache tag. doStartTag dispatches on the upper-cased action. For cache, servercache
 * and optimal it asks CacheTagHelper.checkFromTemplateCache; when that returns false the body is
 * skipped. Otherwise the body is buffered and evaluated flag is set, so doEndTag hands the output
 * to addToTemplateCache. The other actions do all their work in doStartTag and always skip the
 * body. release resets every attribute so a reused instance starts clean.
 */
package coldfusion.tagext.io.cache;

import coldfusion.runtime.Cast;
import coldfusion.tagext.GenericTag;

import java.io.IOException;
import java.util.Date;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.tagext.BodyContent;
import javax.servlet.jsp.tagext.BodyTag;

/**
 * cfcache. action cache (servercache, optimal) keeps the output of the tag's body in the template
 * cache and sends it from there while it lives; flush removes cached pages (expireurl) or objects
 * (id); get and put read and write the object cache; clientcache lets the browser keep the page.
 * timespan and idletime are days; key names a region of the page's own.
 */
public class CacheTag extends GenericTag implements BodyTag, CachingConstants {
    private static final long serialVersionUID = 1L;
    /**
     * Page-scope attribute counting the cfcache tags run so far in this page, so each tag's
     * fragment gets its own number.
     */
    private static final String FRAGMENTS = "coldfusion.tagext.io.cache.fragments";

    private String action = STR_CACHE;
    private Object timespan;
    private Object idletime;
    private String expireURL;
    private Object id;
    private String key;
    private String name;
    private Object value;
    private boolean stripWhiteSpace;
    private boolean throwOnError;
    private boolean useQueryString;
    /**
     * True only between a doStartTag that chose to buffer the body and the matching doEndTag,
     * which stores the output only in that case.
     */
    private boolean evaluated;
    /**
     * Cached result of getKey, so the page counter is advanced once per tag use and not once per
     * call.
     */
    private String fragmentKey;

    public void setAction(String action) {
        // Trimmed and upper-cased so doStartTag can compare it directly against the upper-case
        // action constants; " flush " becomes "FLUSH".
        this.action = action.trim().toUpperCase();
    }

    public void setTimespan(Object timespan) {
        this.timespan = timespan;
    }

    public void setIdletime(Object idletime) {
        this.idletime = idletime;
    }

    public void setExpireurl(String expireURL) {
        this.expireURL = expireURL;
    }

    public void setId(Object id) {
        this.id = id;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setValue(Object value) {
        this.value = value;
    }

    public void setStripwhitespace(boolean stripWhiteSpace) {
        this.stripWhiteSpace = stripWhiteSpace;
    }

    public void setThrowonerror(boolean throwOnError) {
        this.throwOnError = throwOnError;
    }

    public void setUsequerystring(boolean useQueryString) {
        this.useQueryString = useQueryString;
    }

    public String getAppName() {
        // Null when the tag has no FusionContext.
        return fContext == null ? null : fContext.getApplicationName();
    }

    /** The region the page named, if any. */
    public String getCacheKey() {
        return key;
    }

    public Object getCacheid() {
        return id;
    }

    public Object getValue() {
        return value;
    }

    public String getExpireURL() {
        return expireURL;
    }

    public boolean isThrowOnError() {
        return throwOnError;
    }

    public boolean getStripWhiteSpace() {
        return stripWhiteSpace;
    }

    /** Seconds to live; -1 leaves it to the region. */
    public long getTimespanForCache() {
        return seconds(timespan, "timespan");
    }

    /** Seconds the entry may go unused; -1 leaves it to the region. */
    public long getIdleTime() {
        return seconds(idletime, "idletime");
    }

    /**
     * Converts days to whole seconds by truncation: "1.5" gives 1.5 * 86400 = 129600, and 0.00001
     * gives 0.864, which becomes 0. A null or blank value gives -1, meaning the region decides. A
     * value Cast._double can't read, such as "abc", is reported as IllegalArgumentException naming
     * the attribute.
     */
    private static long seconds(Object days, String attribute) {
        if (days == null || (days instanceof String && ((String) days).trim().length() == 0))
            return -1;
        try {
            return (long) (Cast._double(days) * 24 * 60 * 60);
        } catch (RuntimeException e) {
            throw new CacheExceptions.IllegalArgumentException(attribute, days);
        }
    }

    /**
     * The template cache id of this tag's output: the page's URL (with its query string when
     * usequerystring is on), the page and the place of this cfcache among the page's ones.
     */
    public String getKey() {
        // Built once per tag use. Every later call, including the one from CacheTO for the put in
        // doEndTag, returns the same id, so the check and the store agree on the fragment.
        if (fragmentKey == null) {
            HttpServletRequest r = getRequest();
            StringBuilder k = new StringBuilder(r == null ? "" : r.getRequestURI());
            if (useQueryString && r != null && r.getQueryString() != null)
                k.append('?').append(r.getQueryString());
            // The first cfcache in a page gets 1, the second 2, and so on. The order of the tags
            // in the page therefore decides which cached fragment each tag reads.
            Integer n = (Integer) pageContext.getAttribute(FRAGMENTS);
            n = Integer.valueOf(n == null ? 1 : n.intValue() + 1);
            pageContext.setAttribute(FRAGMENTS, n);
            Object page = pageContext.getPage();
            // The id joins the URI (and query string), STR_PAGEID, the page's class name, STR_LINE
            // and the fragment number. For example "/shop/list.cfm?p=2", then the markers and
            // class name, then 2 for the second tag.
            k.append(STR_PAGEID).append(page == null ? "" : page.getClass().getName()).append(STR_LINE).append(n);
            fragmentKey = k.toString();
        }
        return fragmentKey;
    }

    public JspWriter getOut() {
        return out;
    }

    public JspWriter getPageWriter() {
        return out;
    }

    public BodyContent getBodyContent() {
        return bodyContent;
    }

    public HttpServletRequest getRequest() {
        return request;
    }

    public HttpServletResponse getResponse() {
        return response;
    }

    public int doStartTag() throws JspException {
        // onTagStart comes before any action, so the tag's context fields are set before
        // getAppName, getRequest or the helpers use them.
        onTagStart();
        // Cleared first so a reused instance never stores output from an earlier use.
        evaluated = false;
        if (action.equals(STR_CACHE) || action.equals(STR_SERVERCACHE) || action.equals(STR_OPTIMAL)) {
            // optimal sets the browser cache headers and then goes on to cache on the server like
            // the cache action.
            if (action.equals(STR_OPTIMAL))
                clientCache();
            if (!CacheTagHelper.checkFromTemplateCache(this))
                return SKIP_BODY;
            evaluated = true;
            return EVAL_BODY_BUFFERED;
        } else if (action.equals(STR_FLUSH)) {
            CacheTagHelper.deleteFromCache(this);
        } else if (action.equals(STR_GET)) {
            // get needs the name of the page variable to fill.
            if (name == null)
                CacheExceptions.throwInvalidAttributeException("NAME", null, STR_CACHETAG);
            Object cached = CacheTagHelper.getFromCache(id, STR_OBJECT, STR_CACHETAG, key, throwOnError);
            // Stores the looked-up value, possibly null, as a page attribute under the given name.
            pageContext.setAttribute(name, cached);
        } else if (action.equals(STR_PUT)) {
            CacheTagHelper.addToObjectCache(this);
        } else if (action.equals(STR_CLIENTCACHE)) {
            clientCache();
        } else {
            // Any other action stops the tag with the offending value, for example ACTION
            // "REFRESH".
            CacheExceptions.throwInvalidAttributeException("ACTION", action, STR_CACHETAG);
        }
        return SKIP_BODY;
    }

    public int doEndTag() throws JspException {
        // Only when doStartTag returned EVAL_BODY_BUFFERED does the buffered output exist to be
        // stored.
        if (evaluated)
            CacheTagHelper.addToTemplateCache(this);
        onTagEnd();
        return EVAL_PAGE;
    }

    /** Lets the browser keep the page for the time span (a day without one). */
    private void clientCache() {
        if (response == null)
            return;
        long seconds = getTimespanForCache();
        // With no timespan (-1) the page may be kept one day, 86400 seconds. A timespan of 0 days
        // gives 0 seconds and passes through unchanged.
        if (seconds < 0)
            seconds = 24 * 60 * 60;
        // With timespan 0.5 days: seconds is 43200, Cache-Control gets PUBLIC_MAX_AGE followed by
        // 43200, and Expires is now plus 43,200,000 ms.
        response.setHeader(CACHE_CONTROL, PUBLIC_MAX_AGE + seconds);
        response.setDateHeader(EXPIRES, new Date().getTime() + seconds * 1000);
    }

    public void release() {
        // Every field goes back to its default, including fragmentKey. Without that, the next use
        // of this instance would reuse the old fragment id instead of counting a new one.
        action = STR_CACHE;
        timespan = null;
        idletime = null;
        expireURL = null;
        id = null;
        key = null;
        name = null;
        value = null;
        stripWhiteSpace = false;
        throwOnError = false;
        useQueryString = false;
        evaluated = false;
        fragmentKey = null;
        super.release();
    }
}
