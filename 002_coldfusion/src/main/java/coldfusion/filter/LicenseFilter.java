/*
 * Lets a request through only when its client address is a loopback address, otherwise throwing
 * SingleIPLicenseException before the next filter runs. When the outer request reports no address,
 * it unwraps servlet request wrappers to find one.
 */
package coldfusion.filter;

import coldfusion.runtime.ApplicationException;

import java.net.InetAddress;

/**
 * The single-IP licence: only requests from this machine (a loopback address) are served; any
 * other client, or a request with no client address, is refused.
 */
public class LicenseFilter extends FusionFilter {
    public LicenseFilter(FusionFilter next) {
        super(next);
    }

    public void invoke(FusionContext context) throws Throwable {
        String addr = context.request.getRemoteAddr();
        // an include (a portal's, JSR-286) answers no address: the client is that of the request it wraps
        for (javax.servlet.ServletRequest r = context.request; addr == null && r instanceof javax.servlet.ServletRequestWrapper; addr = r.getRemoteAddr())
            r = ((javax.servlet.ServletRequestWrapper) r).getRequest();
        boolean local;
        try {
            local = addr != null && InetAddress.getByName(addr).isLoopbackAddress();
        } catch (java.net.UnknownHostException e) {
            local = false;
        }
        // The exception carries the refused address, which is null when no wrapper reported one.
        if (!local) throw new SingleIPLicenseException(addr);
        next.invoke(context);
    }

    /** A client other than this machine requested a page under a single-IP licence. */
    public static class SingleIPLicenseException extends ApplicationException {
        private static final long serialVersionUID = 1L;
        public String address;

        public SingleIPLicenseException(String address) {
            this.address = address;
        }
    }
}
