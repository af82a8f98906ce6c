/*
 * Writes a page into the launcher's webapp directory that counts requests in its session, starts
 * the server and drives it with plain HTTP connections. The page takes its session timeout in
 * seconds from the query string, so each request resets how long the session may sit idle. Cookies
 * from the first answer are replayed to reach the same session. Requests without them, or sent
 * after the timeout, start over at one.
 */
package coldfusion.tagext.lang;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adobe.coldfusion.launcher.Launcher;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.apache.catalina.startup.Tomcat;
import org.junit.jupiter.api.Test;

/** cfapplication over HTTP: the session it starts is found again by the cookies of its first answer. */
class ApplicationTagTest {

    @Test
    void sessionCounterKeepsCountAcrossRequests() throws Exception {
        // The webapp directory sits beside the location the launcher class was loaded from, and a
        // page written there is served at the root path.
        File webapp = new File(new File(Launcher.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getParentFile(), "webapp");
        File page = new File(webapp, "applicationtagtest.cfm");
        Files.writeString(page.toPath(), "<cfapplication name='applicationtagtest' sessionmanagement='yes' sessiontimeout='#CreateTimeSpan(0,0,0,url.seconds)#'>"
                + "<cfif not structKeyExists(session, 'count')><cfset session.count = 0></cfif><cfset session.count = session.count + 1>"
                + "<cfoutput>count=#session.count# #application.applicationname#</cfoutput>");
        // Port "0" lets the connector take any free port; the real one is read back from the
        // connector below.
        Tomcat tomcat = Launcher.start("0");
        try {
            String url = "http://127.0.0.1:" + tomcat.getConnector().getLocalPort() + "/applicationtagtest.cfm?seconds=";
            HttpURLConnection first = (HttpURLConnection) new URL(url + 1800).openConnection();
            assertTrue(body(first).contains("count=1 applicationtagtest"));
            StringBuilder cookies = new StringBuilder();
            // Each Set-Cookie value is cut at its first ';', e.g. "a=b; Path=/" becomes "a=b; ",
            // and the pairs are joined into one Cookie header.
            for (String c : first.getHeaderFields().get("Set-Cookie")) cookies.append(c, 0, c.indexOf(';')).append("; ");

            // This request shortens the timeout to one second, which the late request below relies
            // on.
            HttpURLConnection again = (HttpURLConnection) new URL(url + 1).openConnection();
            again.setRequestProperty("Cookie", cookies.toString());
            assertTrue(body(again).contains("count=2"));
            // Without cookies a new session starts, so its count is back at one.
            assertTrue(body((HttpURLConnection) new URL(url + 1800).openConnection()).contains("count=1"));

            // the session ends when it was not used for its timeout (here one second)
            Thread.sleep(1500);
            HttpURLConnection late = (HttpURLConnection) new URL(url + 1).openConnection();
            late.setRequestProperty("Cookie", cookies.toString());
            assertTrue(body(late).contains("count=1"));
        } finally {
            tomcat.stop();
            tomcat.destroy();
            page.delete();
        }
    }

    private static String body(HttpURLConnection c) throws Exception {
        return new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }
}
