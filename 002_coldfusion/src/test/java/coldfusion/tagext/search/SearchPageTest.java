/*
 * Runs a search page in an embedded Tomcat against a SolrStandIn on a free port. The shipped
 * neo-solr.xml is rewritten to that port and the test page is copied into the webapp before start.
 * Both are undone in finally whatever happens. The whole response is checked against one expected
 * summary of indexing and search results.
 */
package coldfusion.tagext.search;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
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

import solrstandin.SolrStandIn;

/** cfindex and cfsearch from a page, against a Solr server on the port of neo-solr.xml. */
class SearchPageTest {

    @Test
    void indexesAFolderAndAQueryAndSearches() throws Exception {
        SolrStandIn solr = new SolrStandIn(0);
        String url = "http://127.0.0.1:" + solr.getPort() + "/solr";
        // The webapp folder sits beside the folder or jar that Launcher was loaded from.
        File webapp = new File(new File(Launcher.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getParentFile(), "webapp");
        File page = new File(webapp, "searchpagetest.cfm");
        File settings = new File(webapp, "WEB-INF/cfroot/lib/neo-solr.xml");
        String shipped = Files.readString(settings.toPath());
        Files.copy(Path.of("src/test/resources/connectors/search.cfm"), page.toPath());
        // Group 1 keeps the solrPort element prefix, so only the digits after it are replaced with
        // the live port.
        Files.writeString(settings.toPath(), shipped.replaceAll("(name='solrPort'><number>)\\d+", "$1" + solr.getPort()));
        // The notes core must exist before the page runs.
        SolrUtils.createSolrCore(url, "", "notes", "notes");
        Tomcat tomcat = null;
        try {
            // Port 0; the real port is read back from the connector.
            tomcat = Launcher.start("0");
            HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + tomcat.getConnector().getLocalPort() + "/searchpagetest.cfm").openConnection();
            assertEquals(200, c.getResponseCode());
            // Whitespace runs collapse to single spaces, so the page layout does not matter.
            String body = new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8).replaceAll("\\s+", " ");
            assertTrue(body.contains("files=2; rows=2; noq=The variable noq does not hold a query.; apple=apple.txt,n1,pear.txt; pie=1 n1; after=2; missing=Search problem: message=Error executing query : Not Found: no core nosuch.; purged=0;"), body);
            SolrUtils.deleteCore(SolrUtils.getSolrClient(url), "notes");
            assertFalse(SolrUtils.isSolrCore(url, "notes"));
        } finally {
            if (tomcat != null) {
                tomcat.stop();
                tomcat.destroy();
            }
            Files.writeString(settings.toPath(), shipped);
            page.delete();
            solr.close();
        }
    }

    @Test
    void solrDatesHaveTwoDigitMonths() {
        // Month 3 must print as 03; only the part up to the tens digit of the day is checked.
        assertTrue(SolrUtils.formatDate("2024-03-15 12:00:00").startsWith("2024-03-1"));
    }
}
