/*
 * Runs a CFML page against a local ExchangeStandIn server holding two inbox mails and checks the
 * text it prints for events, contacts, tasks and mail. The page is copied into the launcher's
 * webapp directory, Tomcat starts on a free port, and the page learns the Exchange port from a
 * query parameter. The finally block stops Tomcat, deletes the page and closes the Exchange
 * server.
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

/** cfexchangeconnection, cfexchangecalendar, cfexchangecontact, cfexchangetask and cfexchangemail from a page over Exchange Web Services (server version 2010). */
class ExchangePageTest {

    @Test
    void createsFiltersAndDeletesEventsContactsAndTasks() throws Exception {
        // started as the README's command starts it, with two mails in the inbox
        ExchangeStandIn exchange = new ExchangeStandIn(0, "boss@example.com",
                "ann@example.com>me@example.com:Lunch on Friday:At noon?", "bob@example.com>me@example.com:Minutes:Attached.");
        File webapp = new File(new File(Launcher.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getParentFile(), "webapp");
        File page = new File(webapp, "exchangepagetest.cfm");
        // Copying fails if the page already exists, so a file left from an aborted run must be
        // removed first.
        Files.copy(Path.of("src/test/resources/connectors/exchange.cfm"), page.toPath());
        Tomcat tomcat = null;
        try {
            // Port "0" picks a free port, which the connector reports below.
            tomcat = Launcher.start("0");
            HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + tomcat.getConnector().getLocalPort()
                    + "/exchangepagetest.cfm?port=" + exchange.getPort()).openConnection();
            assertEquals(200, c.getResponseCode());
            String body = new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8).replaceAll("\\s+", " ");
            // The status is 200 even though the unknown delegate mailbox fails, so that error has
            // to appear in the body as text.
            assertTrue(body.contains("filtered=1 Planning Room 1; left=1 Review; people=1 Ann ann@example.com; everyone=1; tasks=1 Write report High; mail=1 Lunch on Friday \"ann@example.com\" <ann@example.com> false; inbox=1 Minutes High; mailbox=Delegate mail box id cannot be resolved: nobody@example.com;"), body);
        } finally {
            // tomcat is null when start threw, and then only the page and the Exchange server need
            // cleaning up.
            if (tomcat != null) {
                tomcat.stop();
                tomcat.destroy();
            }
            page.delete();
            exchange.close();
        }
    }
}
