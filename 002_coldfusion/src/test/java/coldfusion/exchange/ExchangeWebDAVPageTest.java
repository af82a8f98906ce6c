/*
 * Copies a CFML page into the launcher's webapp directory and starts the embedded Tomcat. For each
 * Exchange version it then asks that page to work against a fresh ExchangeStandIn holding two
 * delivered messages. The page's whole output is checked against one expected summary. The finally
 * blocks close each ExchangeStandIn, stop Tomcat and remove the page.
 */
package coldfusion.exchange;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adobe.coldfusion.launcher.Launcher;

import exchangestandin.ExchangeStandIn;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.apache.catalina.startup.Tomcat;
import org.junit.jupiter.api.Test;

/** The Exchange tags over WebDAV: the default server version (2003) and 2007, from a page. */
class ExchangeWebDAVPageTest {

    @Test
    void createsFiltersAndDeletesItemsOverWebDAV() throws Exception {
        File webapp = new File(new File(Launcher.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getParentFile(), "webapp");
        File page = new File(webapp, "exchangewebdavtest.cfm");
        // Files.copy refuses to overwrite an existing file, so the outer finally deletes the page
        // to let the next run copy it again.
        Files.copy(Path.of("src/test/resources/connectors/exchange-webdav.cfm"), page.toPath());
        Tomcat tomcat = null;
        try {
            tomcat = Launcher.start("0");
            // The empty string sends no version value, so the page runs against the default server
            // version.
            for (String version : new String[] { "", "2007" }) {
                ExchangeStandIn exchange = new ExchangeStandIn(0);
                try {
                    exchange.deliver("ann@example.com", "me@example.com", "Lunch on Friday", "At noon?");
                    exchange.deliver("bob@example.com", "me@example.com", "Minutes", "Attached.");
                    // The ExchangeStandIn port and the version go in as query parameters, so each
                    // round targets the server made for it.
                    HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + tomcat.getConnector().getLocalPort()
                            + "/exchangewebdavtest.cfm?port=" + exchange.getPort() + "&version=" + version).openConnection();
                    assertEquals(200, c.getResponseCode());
                    // Runs of whitespace collapse to one space, so the page's line breaks and
                    // indentation do not affect the match.
                    String body = new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8).replaceAll("\\s+", " ");
                    assertTrue(body.contains("filtered=1 Planning Room 1; left=1 Review true; files=agenda.txt 12; again=Exchange uIDNot found.; "
                            + "people=1 Ann ann@example.com; phoned=1 Bob; mail=1 Lunch on Friday \"ann@example.com\" <ann@example.com> false; inbox=1 Minutes; "
                            + "mailbox=Exchange web app not found: responseCode=404, hostName=127.0.0.1.;"), version + ": " + body);
                } finally {
                    exchange.close();
                }
            }
        } finally {
            if (tomcat != null) {
                tomcat.stop();
                tomcat.destroy();
            }
            page.delete();
        }
    }
}
