/*
 * Pass-through link in the chain; its static isDreamweaver is a standalone check that can be
 * called on any request.
 */
package coldfusion.filter;

import javax.servlet.ServletRequest;

/** Request filter of the debugging output for the Dreamweaver IDE; it hands the request on. */
public class DreamweaverDebugFilter extends FusionFilter {
    public DreamweaverDebugFilter(FusionFilter next) {
        super(next);
    }

    /** True when the request comes from Dreamweaver (its user agent names it). */
    public static boolean isDreamweaver(ServletRequest request) {
        // Non-HTTP requests carry no headers to inspect, so they never count as Dreamweaver; the
        // match on the agent is case-sensitive.
        if (!(request instanceof javax.servlet.http.HttpServletRequest)) return false;
        String agent = ((javax.servlet.http.HttpServletRequest) request).getHeader("User-Agent");
        return agent != null && agent.contains("Dreamweaver");
    }

    public void invoke(FusionContext context) throws Throwable {
        next.invoke(context);
    }
}
