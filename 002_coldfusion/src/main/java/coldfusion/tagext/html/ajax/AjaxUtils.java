/*
 * Holds checks for requests made to component proxies by page scripts. verifyClient rejects any
 * request that lacks the script header, and decryptAppName yields no name.
 */
package coldfusion.tagext.html.ajax;

/** Helpers of the Ajax proxies of components. */
public class AjaxUtils {
    /**
     * The application name that an Ajax component proxy put, encrypted, into the request. No
     * tag of this build writes one (the Ajax proxy tag is absent), so there is none: null.
     */
    public static String decryptAppName() {
        return null;
    }

    /**
     * VerifyClient: the page may only be called by the Ajax code of a page (a request marked
     * with the X-Requested-With header of a script), else it stops with an error.
     */
    public static void verifyClient() {
        coldfusion.filter.FusionContext fc = coldfusion.filter.FusionContext.getCurrent();
        javax.servlet.http.HttpServletRequest request = fc == null ? null : fc.getRequest();
        // The header is compared case-insensitively; a call with no current context or no request
        // is rejected too.
        if (request == null || !"XMLHttpRequest".equalsIgnoreCase(request.getHeader("X-Requested-With")))
            throw new InvalidClientException();
    }

    /** The request didn't come from the page's Ajax code. */
    public static class InvalidClientException extends coldfusion.runtime.ApplicationException {
        private static final long serialVersionUID = 1L;
    }
}
