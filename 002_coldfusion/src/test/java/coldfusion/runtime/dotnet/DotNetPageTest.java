/*
 * Points the shipped neo-dotnet.xml at the .NET side's TCP port, copies a test page into the
 * launcher's webapp, starts Tomcat and requests the page. The page is also given a port where
 * nothing listens. The output, with whitespace collapsed, must show successful calls, a .NET
 * exception message, a bad-port message and a connection failure. The finally block restores the
 * settings text and removes the page, so later tests see the shipped state.
 */
package coldfusion.runtime.dotnet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adobe.coldfusion.launcher.Launcher;

import dotnetstandin.DotNetSideStandIn;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.apache.catalina.startup.Tomcat;
import org.junit.jupiter.api.Test;

/** createObject(".NET", ...) from a page, through the Java/.NET bridge to the .NET side on the port of neo-dotnet.xml. */
class DotNetPageTest {

    @Test
    void createsDotNetObjectsAndCallsThem() throws Exception {
        DotNetSideStandIn dotNet = new DotNetSideStandIn(0, -1);
        // The webapp directory sits beside the jar or directory that Launcher was loaded from.
        File webapp = new File(new File(Launcher.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getParentFile(), "webapp");
        File page = new File(webapp, "dotnetpagetest.cfm");
        File settings = new File(webapp, "WEB-INF/cfroot/lib/neo-dotnet.xml");
        String shipped = Files.readString(settings.toPath());
        Files.copy(Path.of("src/test/resources/connectors/dotnet.cfm"), page.toPath());
        // $1 keeps the matched prefix, so only the digits of the port number are replaced.
        Files.writeString(settings.toPath(), shipped.replaceAll("(name='port'><number>)\\d+", "$1" + dotNet.getTcpPort()));
        Tomcat tomcat = null;
        try {
            tomcat = Launcher.start("0");
            int dead;
            // The OS picks a free port, and the socket is closed at once, so connecting to that
            // port is refused.
            try (java.net.ServerSocket s = new java.net.ServerSocket(0)) {
                dead = s.getLocalPort(); // a port where nothing listens
            }
            HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + tomcat.getConnector().getLocalPort() + "/dotnetpagetest.cfm?dead=" + dead).openConnection();
            assertEquals(200, c.getResponseCode());
            // Whitespace is collapsed so that the page's line breaks do not affect the contains
            // check.
            String body = new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8).replaceAll("\\s+", " ");
            assertTrue(body.contains("add=5; memory=9,4; divide=System.DivideByZeroException Attempted to divide by zero.; port=Invalid port: port=abc.; dead=The connection to the .NET side failed."), body);
        } finally {
            if (tomcat != null) {
                tomcat.stop();
                tomcat.destroy();
            }
            Files.writeString(settings.toPath(), shipped);
            page.delete();
            dotNet.close();
        }
    }
}
