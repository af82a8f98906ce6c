/*
 * Writes one page into the webapp root, starts Tomcat, and makes two requests to check the COOKIE
 * scope in both directions. With ?set in the URL, the page sets a plain cookie, one that expires
 * in 10 and one that expires 'now'. The first request checks the Set-Cookie headers those produce.
 * The second request sends the greeting cookie by hand and checks that the page reads it back
 * decoded, printed between brackets. The page is deleted only after the server has stopped.
 */
package coldfusion.runtime;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adobe.coldfusion.launcher.Launcher;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.apache.catalina.startup.Tomcat;
import org.junit.jupiter.api.Test;

/** The COOKIE scope over HTTP: a page reads the request's cookies and sets cookies on the answer. */
class CookieScopeTest {

    @Test
    void pageSetsAndReadsCookies() throws Exception {
        File webapp = new File(new File(Launcher.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getParentFile(), "webapp");
        File page = new File(webapp, "cookiescopetest.cfm");
        Files.writeString(page.toPath(), "<cfif structKeyExists(url, 'set')><cfset cookie.greeting = 'hello world'>"
                + "<cfset cookie.lasting = {value='kept', expires=10}><cfset cookie.gone = {value='x', expires='now'}></cfif>"
                + "<cfoutput>[#structKeyExists(cookie, 'greeting') ? cookie.greeting : 'none'#]</cfoutput>");
        Tomcat tomcat = Launcher.start("0");
        try {
            int port = tomcat.getConnector().getLocalPort();
            HttpURLConnection set = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/cookiescopetest.cfm?set=1").openConnection();
            assertEquals(200, set.getResponseCode());
            List<String> cookies = set.getHeaderFields().get("Set-Cookie");
            // The cookie name is upper-cased and the space in the value is encoded as %20. The
            // cookie gets Path=/ by default.
            assertTrue(cookies.contains("GREETING=hello%20world; Path=/"), cookies.toString());
            // expires=10 counts days: 10 × 86400 gives a Max-Age of 864000 seconds.
            assertTrue(cookies.stream().anyMatch(c -> c.startsWith("LASTING=kept; Max-Age=864000;")), cookies.toString());
            // expires='now' becomes Max-Age=0.
            assertTrue(cookies.stream().anyMatch(c -> c.startsWith("GONE=x; Max-Age=0;")), cookies.toString());

            HttpURLConnection read = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/cookiescopetest.cfm").openConnection();
            // The cookie header is set by hand, because the first connection's cookies are not
            // carried over on their own when no CookieHandler is installed.
            read.setRequestProperty("Cookie", "GREETING=hello%20world");
            // The page decodes %20 back to a space before printing the value.
            assertTrue(new String(read.getInputStream().readAllBytes(), StandardCharsets.UTF_8).contains("[hello world]"));
        } finally {
            tomcat.stop();
            tomcat.destroy();
            page.delete();
        }
    }
}
