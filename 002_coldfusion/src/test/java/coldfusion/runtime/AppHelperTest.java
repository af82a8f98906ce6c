/*
 * Calls AppHelper directly, with no server, to check that a session is found again only through
 * the CFID and CFTOKEN cookies the first answer set. context wraps dummy servlet objects in a
 * FusionContext, and its request returns the given cookies. connect runs connectApplication and
 * then setupSessionScope on that context, in that order, and takes the session from the hidden
 * scope. All three connects share one settings map, so they use the same application name.
 */
package coldfusion.runtime;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;

import coldfusion.cfc.DummyHttpServletRequest;
import coldfusion.cfc.DummyHttpServletResponse;
import coldfusion.filter.FusionContext;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.Cookie;

import org.junit.jupiter.api.Test;

class AppHelperTest {

    /** A browser gets its session back by the CFID and CFTOKEN cookies set with the first answer. */
    @Test
    void sessionIsFoundAgainByItsCookies() throws Throwable {
        Map settings = new HashMap();
        settings.put("name", "AppHelperTest");
        settings.put("sessionmanagement", Boolean.TRUE);

        FusionContext first = context(null);
        SessionScope session = connect(settings, first);
        List<Cookie> cookies = ((DummyHttpServletResponse) first.getResponse()).getCookies();
        // Session management is on, so the first answer carries exactly two cookies, CFID and
        // CFTOKEN.
        assertEquals(2, cookies.size());

        FusionContext again = context(cookies.toArray(new Cookie[0]));
        assertSame(session, connect(settings, again));

        // Cookie values the server never issued must lead to a different session, not the one
        // created above.
        Cookie[] forged = { new Cookie("CFID", "1"), new Cookie("CFTOKEN", "2") };
        assertNotSame(session, connect(settings, context(forged)));
    }

    private static SessionScope connect(Map settings, FusionContext fc) throws Throwable {
        AppHelper helper = new AppHelper(null, settings, fc);
        helper.connectApplication();
        helper.setupSessionScope();
        // setupSessionScope stores the session in the hidden scope under the key "SESSION".
        return (SessionScope) fc.hiddenScope.get("SESSION");
    }

    private static FusionContext context(final Cookie[] cookies) {
        FusionContext fc = new FusionContext();
        fc.setServletObjects(null, new DummyHttpServletRequest("/index.cfm") {
            public Cookie[] getCookies() {
                // When cookies is null, the request looks like a first visit with no cookies.
                return cookies;
            }
        }, new DummyHttpServletResponse());
        return fc;
    }
}
