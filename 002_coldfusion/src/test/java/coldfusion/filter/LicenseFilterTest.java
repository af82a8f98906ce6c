/*
 * Puts LicenseFilter in front of a FusionFilter that records each request's remote address. It
 * then invokes the filter with contexts built from DummyHttpServletRequest objects carrying chosen
 * addresses, so the recorded list shows which calls got through and the thrown exception shows
 * which were refused.
 */
package coldfusion.filter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import coldfusion.cfc.DummyHttpServletRequest;
import coldfusion.cfc.DummyHttpServletResponse;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class LicenseFilterTest {

    /** Under a single-IP licence only this machine is served. */
    @Test
    void servesOnlyThisMachine() throws Throwable {
        // Only calls that pass the licence check reach invoke and add their address. Refused ones
        // add nothing.
        final List<String> served = new ArrayList<String>();
        FusionFilter page = new FusionFilter() {
            public void invoke(FusionContext context) {
                served.add(context.getRequest().getRemoteAddr());
            }
        };
        LicenseFilter filter = new LicenseFilter(page);

        // The IPv4 and IPv6 loopback addresses both count as this machine.
        for (String addr : new String[] { "127.0.0.1", "::1" }) {
            filter.invoke(context(addr));
        }
        assertThrows(LicenseFilter.SingleIPLicenseException.class, () -> filter.invoke(context("192.0.2.7")));
        // a portal's include answers no address: its client is that of the request it wraps
        filter.invoke(included("127.0.0.1"));
        assertThrows(LicenseFilter.SingleIPLicenseException.class, () -> filter.invoke(included("192.0.2.7")));
        // Three were served: the two loopback calls and the included request from 127.0.0.1.
        assertEquals(3, served.size());
    }

    private static FusionContext included(String addr) {
        FusionContext context = context(addr);
        context.setServletObjects(null, new javax.servlet.http.HttpServletRequestWrapper(context.getRequest()) {
            public String getRemoteAddr() {
                return null;
            }
        }, new DummyHttpServletResponse());
        return context;
    }

    /**
     * Builds a context whose request reports the given address, with no servlet passed in.
     */
    private static FusionContext context(String addr) {
        DummyHttpServletRequest request = new DummyHttpServletRequest("/index.cfm");
        request.setAddr(addr);
        FusionContext context = new FusionContext();
        context.setServletObjects(null, request, new DummyHttpServletResponse());
        return context;
    }
}
