/*
 * Starts a SharePoint endpoint holding lists Tasks and Announcements and copies a cfsharepoint
 * test page into the webapp. It requests the page with the endpoint's host and port as its domain.
 * The output, with whitespace collapsed, must show two items added to Tasks, the items read back,
 * each list's item count, and the error text for an unknown list named Nothing. The finally block
 * stops Tomcat, deletes the page and closes the endpoint.
 */
package coldfusion.sharepoint;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adobe.coldfusion.launcher.Launcher;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.apache.catalina.startup.Tomcat;
import org.junit.jupiter.api.Test;

import sharepointstandin.SharePointStandIn;

/** cfsharepoint from a page: the Lists service's stubs come from its WSDL, and its list calls are made. */
class SharepointPageTest {

    @Test
    void updatesAndGetsListItems() throws Exception {
        SharePointStandIn sharepoint = new SharePointStandIn(0, "Tasks", "Announcements");
        File webapp = new File(new File(Launcher.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getParentFile(), "webapp");
        File page = new File(webapp, "sharepointpagetest.cfm");
        Files.copy(Path.of("src/test/resources/connectors/sharepoint.cfm"), page.toPath());
        // tomcat stays null if start fails, so finally skips stopping it but still cleans up.
        Tomcat tomcat = null;
        try {
            tomcat = Launcher.start("0");
            // The endpoint's port is passed to the page in the URL, so the page needs no fixed
            // address.
            HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + tomcat.getConnector().getLocalPort()
                    + "/sharepointpagetest.cfm?domain=127.0.0.1:" + sharepoint.getPort()).openConnection();
            assertEquals(200, c.getResponseCode());
            String body = new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8).replaceAll("\\s+", " ");
            assertTrue(body.contains("added=2; items=Write report,Send mail; lists=Tasks:2,Announcements:0; unknown="), body);
            assertTrue(body.contains("List does not exist: Nothing"), body);
        } finally {
            if (tomcat != null) {
                tomcat.stop();
                tomcat.destroy();
            }
            page.delete();
            sharepoint.close();
        }
    }
}
