package coldfusion.rest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adobe.coldfusion.launcher.Launcher;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.apache.catalina.startup.Tomcat;
import org.junit.jupiter.api.Test;

/**
 * A REST CFC registered by restInitApplication: CFRestServlet builds the application's Jersey
 * container, and its documentation lists the CFC's resource path over HTTP.
 */
class RestServiceTest {

    @Test
    void registeredApplicationIsServedOverHttp() throws Exception {
        File webapp = new File(new File(Launcher.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getParentFile(), "webapp");
        File dir = new File(webapp, "resttest");
        dir.mkdirs();
        File cfc = new File(dir, "Hello.cfc");
        Files.writeString(cfc.toPath(), "<cfcomponent rest=\"true\" restpath=\"hello\">"
                + "<cffunction name=\"greet\" access=\"remote\" returntype=\"string\" httpmethod=\"GET\" produces=\"text/plain\">"
                + "<cfreturn \"hello rest\"></cffunction></cfcomponent>");
        File page = new File(dir, "register.cfm");
        Files.writeString(page.toPath(), "<cfset restInitApplication('" + dir.getCanonicalPath() + "', 'resttest')>registered");
        Tomcat tomcat = Launcher.start("0");
        try {
            int port = tomcat.getConnector().getLocalPort();
            HttpURLConnection register = open(port, "/resttest/register.cfm");
            String registered = body(register);
            assertTrue(registered.contains("registered"), registered);
            HttpURLConnection c = open(port, "/rest/resttest/api-docs");
            String body = body(c);
            assertEquals(200, c.getResponseCode(), body);
            assertTrue(body.contains("\"path\":\"\\/hello\""), body);
            HttpURLConnection greet = open(port, "/rest/resttest/hello");
            assertEquals("hello rest", body(greet));
        } finally {
            tomcat.stop();
            tomcat.destroy();
            page.delete();
            cfc.delete();
            dir.delete();
        }
    }

    private static HttpURLConnection open(int port, String path) throws Exception {
        return (HttpURLConnection) new URL("http://127.0.0.1:" + port + path).openConnection();
    }

    private static String body(HttpURLConnection c) throws Exception {
        InputStream in = c.getResponseCode() >= 400 ? c.getErrorStream() : c.getInputStream();
        return new String(in.readAllBytes(), StandardCharsets.UTF_8);
    }
}
