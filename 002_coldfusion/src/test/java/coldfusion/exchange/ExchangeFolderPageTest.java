/*
 * Runs a CFML page against a local ExchangeStandIn server and checks the text the page prints. The
 * page is copied into the launcher's webapp directory, and Tomcat starts on a free port. The
 * Exchange port reaches the page as a query parameter. The whitespace-collapsed body must then
 * contain one expected string covering subfolders, renames, copies, moves, conversations, rooms,
 * availability and a missing folder. The finally block stops Tomcat, deletes the copied page and
 * closes the Exchange server whatever the outcome.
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

/** cfexchangefolder, cfexchangeconversation, cfexchangemail move and cfexchangecalendar's rooms and availability from a page over Exchange Web Services. */
class ExchangeFolderPageTest {

    @Test
    void managesFoldersConversationsRoomsAndAvailability() throws Exception {
        // started as the README's command starts it, with two mails in the inbox
        ExchangeStandIn exchange = new ExchangeStandIn(0, "boss@example.com", "rooms@example.com=room1@example.com,room2@example.com",
                "ann@example.com>me@example.com:Lunch on Friday:At noon?", "bob@example.com>me@example.com:Minutes:Attached.");
        // The webapp directory sits beside the location Launcher was loaded from, and Tomcat
        // serves pages from there.
        File webapp = new File(new File(Launcher.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getParentFile(), "webapp");
        File page = new File(webapp, "exchangefolderpagetest.cfm");
        // Files.copy fails if the target exists, so a page left over from an interrupted run stops
        // this test.
        Files.copy(Path.of("src/test/resources/connectors/exchange-folders.cfm"), page.toPath());
        Tomcat tomcat = null;
        try {
            // Port "0" lets the system choose a free port, read back from the connector below.
            tomcat = Launcher.start("0");
            HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + tomcat.getConnector().getLocalPort()
                    + "/exchangefolderpagetest.cfm?port=" + exchange.getPort()).openConnection();
            assertEquals(200, c.getResponseCode());
            // Collapsing each run of whitespace to one space lets the expected text ignore how the
            // page lays out its output.
            String body = new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8).replaceAll("\\s+", " ");
            // The whole body is the failure message, so a mismatch shows exactly what the page
            // printed.
            assertTrue(body.contains("subs=2 Projects Archive; renamed=Plans Inbox/Plans; copy=Inbox/Archive/Plans; inbox=0 moved=Drafts/Archive 1; "
                    + "conversations=2 left=1 Lunch on Friday unread=0; archived=1 Lunch on Friday; emptied=0 0; "
                    + "rooms=rooms@example.com room1@example.com room2@example.com; availability= 1 Busy 10:00-11:00 0; "
                    + "gone=The specified folder could not be found in the store.;"), body);
        } finally {
            // tomcat stays null when Launcher.start threw, and then there is nothing to stop.
            if (tomcat != null) {
                tomcat.stop();
                tomcat.destroy();
            }
            page.delete();
            exchange.close();
        }
    }
}
