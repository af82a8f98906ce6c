package coldfusion.monitor;

import static org.junit.jupiter.api.Assertions.assertEquals;

import coldfusion.monitor.jetty.server.MonitoringServer;
import com.adobe.coldfusion.launcher.Launcher;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.apache.catalina.startup.Tomcat;
import org.junit.jupiter.api.Test;

/** With its own server enabled in lib/neo-monitoring.xml, the monitor's port answers through MonitoringServlet. */
class MonitoringServerTest {

    @Test
    void monitorPortIsServedByMonitoringServlet() throws Exception {
        File webapp = new File(new File(Launcher.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getParentFile(), "webapp");
        File settings = new File(webapp, "WEB-INF/cfroot/lib/neo-monitoring.xml");
        File jettyXml = new File(webapp, "WEB-INF/cfroot/jetty/etc/jetty.xml");
        File crossdomain = new File(webapp, "crossdomain.xml");
        // The settings file is written whole: a WDDX array of two ConfigMap structs, the first
        // enabling the server and giving the web server URL.
        Files.writeString(settings.toPath(), "<wddxPacket version='1.0'><header/><data><array length='2'>"
                + "<struct type='coldfusion.server.ConfigMap'><var name='ismonitoringserverenabled'><boolean value='true'/></var>"
                + "<var name='webserverurl'><string>http://localhost</string></var></struct>"
                + "<struct type='coldfusion.server.ConfigMap'></struct></array></data></wddxPacket>");
        jettyXml.getParentFile().mkdirs();
        // Port 0 in the connector lets the system choose. The real port comes from
        // MonitoringServer.getPort below.
        Files.writeString(jettyXml.toPath(), "<Configure class=\"org.mortbay.jetty.Server\"><Call name=\"addConnector\"><Arg>"
                + "<New class=\"org.mortbay.jetty.bio.SocketConnector\"><Set name=\"port\">0</Set></New></Arg></Call></Configure>");
        Files.writeString(crossdomain.toPath(), "<cross-domain-policy/>");
        Tomcat tomcat = Launcher.start("0");
        try {
            int port = MonitoringServer.getInstance().getPort();
            // The policy file at the webapp root is served as text/xml with its exact content.
            HttpURLConnection c = open(port, "/crossdomain.xml");
            assertEquals(200, c.getResponseCode());
            assertEquals("text/xml", c.getContentType());
            assertEquals("<cross-domain-policy/>", new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
            // A .cfm page requested on the monitor port gets 400.
            assertEquals(400, open(port, "/index.cfm").getResponseCode());
            // help goes to the web server's URL, here one without a port
            HttpURLConnection help = open(port, "/CFIDE/administrator/help/index.html");
            // Redirects are not followed, so the Location header of the first answer can be read.
            help.setInstanceFollowRedirects(false);
            assertEquals("http://127.0.0.1/CFIDE/administrator/help/index.html", help.getHeaderField("Location"));
        } finally {
            tomcat.stop();
            tomcat.destroy();
            // The monitoring server runs apart from Tomcat, so stopping Tomcat does not stop it.
            MonitoringServer.getInstance().stopServer();
            settings.delete();
            jettyXml.delete();
            crossdomain.delete();
        }
    }

    /**
     * openConnection sends nothing until a response method is called, so settings made afterwards,
     * such as turning off redirects, still apply.
     */
    private static HttpURLConnection open(int port, String path) throws Exception {
        return (HttpURLConnection) new URL("http://127.0.0.1:" + port + path).openConnection();
    }
}
