/*
 * Points neo-metric.xml's cfstat listener at a free port and serves a page that prints
 * getMetricData('perf_monitor').pageHits. It checks that each request adds one hit and that
 * CfstatClient reads the same counters from that listener. The original config bytes are written
 * back in finally, and the page is deleted.
 */
package coldfusion.server.j2ee;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.adobe.coldfusion.launcher.Launcher;
import coldfusion.tools.CfstatClient;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Hashtable;

import org.apache.catalina.startup.Tomcat;
import org.junit.jupiter.api.Test;

/**
 * The standalone server's metrics: a page's hits reach getMetricData, and cfstat's client reads
 * the same counters from the listener on the port of neo-metric.xml.
 */
class StandaloneMetricsServiceTest {

    @Test
    void pageHitsReachGetMetricDataAndCfstat() throws Exception {
        File webapp = new File(new File(Launcher.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getParentFile(), "webapp");
        File config = new File(webapp, "WEB-INF/cfroot/lib/neo-metric.xml");
        byte[] built = Files.readAllBytes(config.toPath());
        int cfstatPort;
        try (ServerSocket free = new ServerSocket(0)) {
            cfstatPort = free.getLocalPort();
        }
        // Only the exact element <number>7995</number> is rewritten.
        Files.writeString(config.toPath(), new String(built, StandardCharsets.UTF_8).replace("<number>7995</number>", "<number>" + cfstatPort + "</number>"));
        File page = new File(webapp, "metricstest.cfm");
        Files.writeString(page.toPath(), "<cfset pm = getMetricData('perf_monitor')><cfoutput>#pm.pageHits#</cfoutput>");
        Tomcat tomcat = Launcher.start("0");
        try {
            String url = "http://127.0.0.1:" + tomcat.getConnector().getLocalPort() + "/metricstest.cfm";
            // before absorbs any hits counted before this test, so only the increase is checked.
            int before = Integer.parseInt(get(url).trim());
            assertEquals(before + 1, Integer.parseInt(get(url).trim()));
            CfstatClient client = new CfstatClient(cfstatPort);
            Hashtable data = client.getMetricData();
            client.destroy();
            // Two requests have completed, so PageHits is before + 2. ReqRunning is 0 because no
            // request is in flight when cfstat reads the counters.
            assertEquals(Integer.valueOf(before + 2), data.get("PageHits"), data.toString());
            assertEquals(Integer.valueOf(0), data.get("ReqRunning"), data.toString());
        } finally {
            tomcat.stop();
            tomcat.destroy();
            Files.write(config.toPath(), built);
            page.delete();
        }
    }

    private static String get(String url) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        return new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }
}
