/*
 * Checks url, refuses once the response is committed, appends the session tokens, drops the
 * buffered page output, sets the status and Location header, then throws AbortException so the
 * rest of the page never runs. doStartTag never returns normally.
 */
package coldfusion.tagext.net;

import coldfusion.runtime.AbortException;
import coldfusion.runtime.ApplicationException;
import coldfusion.runtime.SessionScope;
import coldfusion.tagext.GenericTag;
import coldfusion.tagext.InvalidTagAttributeException;

import java.io.IOException;

/**
 * The cflocation tag: redirects to url (status 302 or statuscode; with addtoken, the session's
 * CFID and CFTOKEN as parameters) and ends the request. A redirect that comes too late, once the
 * response was committed, is an InvalidLocationException.
 */
public class LocationTag extends GenericTag {
    private static final long serialVersionUID = 1L;
    private String url;
    private boolean addToken = true;
    private int statusCode = 302;

    public void setUrl(String url) {
        this.url = url;
    }

    public void setAddtoken(boolean addToken) {
        this.addToken = addToken;
    }

    public void setStatuscode(double statusCode) {
        // The attribute arrives as a number and the cast truncates, so 301.0 and 301.9 both give
        // 301.
        this.statusCode = (int) statusCode;
    }

    public int doStartTag() {
        if (url == null) {
            throw new InvalidTagAttributeException(getTagPublicName(), "url", null);
        }
        if (response.isCommitted()) {
            throw new InvalidLocationException(true);
        }
        // Without fContext or a SessionScope, the tokens are skipped even when addtoken is true.
        Object session = fContext != null ? fContext.hiddenScope.get("SESSION") : null;
        if (addToken && session instanceof SessionScope) {
            // The separator depends on an existing query: a.cfm gets ?CFID=, and a.cfm?x=1 gets
            // &CFID=.
            url += (url.indexOf('?') < 0 ? "?" : "&") + "CFID=" + ((SessionScope) session).getCfid() + "&CFTOKEN="
                    + ((SessionScope) session).getCftoken();
        }
        try {
            // Keeps output written before the tag out of the redirect response. A failure here is
            // ignored because the status and header still go out.
            out.clearBuffer();
        } catch (IOException | IllegalStateException e) {
            // nothing buffered to drop
        }
        response.setStatus(statusCode);
        response.setHeader("Location", url);
        throw new AbortException();
    }

    public static class InvalidLocationException extends ApplicationException {
        private static final long serialVersionUID = 1L;
        /** Whether the page had flushed its output (cfflush) before the redirect. */
        public boolean flushed;

        public InvalidLocationException(boolean flushed) {
            this.flushed = flushed;
        }
    }
}
