/*
 * Writes a REST component into the folder the embedded server serves, starts Tomcat, and checks
 * over HTTP that the component can be reached and documented. One folder is registered by a page
 * that calls restInitApplication, and two more register themselves through their Application.cfc,
 * with different usehost settings. The order matters: registration or application start must come
 * before any request under /rest. The open and body helpers are used for every request. The
 * finally block stops the server before it writes neo-jaxrs.xml back from the snapshot and deletes
 * every file, and it deletes files before their folders.
 */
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
 * container, and its documentation lists the CFC's resource path with its operations over HTTP.
 * A sibling folder whose name starts with the first one's is an application of its own, not a
 * nested one; the server's neo-jaxrs.xml is left as the build made it.
 */
class RestServiceTest {

    @Test
    void registeredApplicationIsServedOverHttp() throws Exception {
        // The webapp folder sits next to the location the Launcher class was loaded from, so files
        // written here are the ones the started server serves.
        File webapp = new File(new File(Launcher.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getParentFile(), "webapp");
        File dir = new File(webapp, "resttest");
        dir.mkdirs();
        // The folder name "resttest2" begins with "resttest". Registering both checks that
        // matching on a prefix does not make one application part of the other.
        File sibling = new File(webapp, "resttest2");
        sibling.mkdirs();
        File cfc = new File(dir, "Hello.cfc");
        Files.writeString(cfc.toPath(), "<cfcomponent rest=\"true\" restpath=\"hello\">"
                + "<cffunction name=\"greet\" access=\"remote\" returntype=\"string\" httpmethod=\"GET\" restpath=\"{who}\" produces=\"text/plain\">"
                + "<cfargument name=\"who\" type=\"string\" required=\"true\" restargsource=\"path\" restargname=\"who\">"
                + "<cfreturn \"hello \" & arguments.who></cffunction></cfcomponent>");
        // Files.copy returns the target path, which is kept so the copy can be deleted in the
        // finally block.
        File other = Files.copy(cfc.toPath(), new File(sibling, "Hello.cfc").toPath()).toFile();
        File page = new File(dir, "register.cfm");
        // The page prints "registered" after both calls, so that word in the answer shows the page
        // ran past both registrations.
        Files.writeString(page.toPath(), "<cfset restInitApplication('" + dir.getCanonicalPath() + "', 'resttest')>"
                + "<cfset restInitApplication('" + sibling.getCanonicalPath() + "', 'resttest2')>registered");
        // applications registered by this.restsettings, with the request's host and without
        File[] auto = {new File(webapp, "auto1"), new File(webapp, "auto2")};
        for (File a : auto) {
            a.mkdirs();
            Files.copy(cfc.toPath(), new File(a, "Hello.cfc").toPath());
            Files.writeString(new File(a, "index.cfm").toPath(), "started");
            // The two folders differ only in usehost = false, which auto[1] adds. Each one's
            // servicemapping is its own folder name, so its services answer under /rest/auto1 or
            // /rest/auto2.
            Files.writeString(new File(a, "Application.cfc").toPath(), "component { this.name = '" + a.getName()
                    + "'; this.restsettings = {autoregister = true, servicemapping = '" + a.getName() + "'"
                    + (a == auto[1] ? ", usehost = false" : "") + "}; }");
        }
        File jaxrs = new File(webapp, "WEB-INF/cfroot/lib/neo-jaxrs.xml");
        // The file's bytes are kept so the finally block can put back exactly what the build
        // produced, whatever the registrations wrote into it.
        byte[] built = Files.readAllBytes(jaxrs.toPath());
        Tomcat tomcat = Launcher.start("0");
        try {
            // The test reads the port the server actually bound from its connector, so no port
            // number is fixed in the test.
            int port = tomcat.getConnector().getLocalPort();
            HttpURLConnection register = open(port, "/resttest/register.cfm");
            String registered = body(register);
            assertTrue(registered.contains("registered"), registered);
            HttpURLConnection c = open(port, "/rest/resttest/api-docs");
            String body = body(c);
            assertEquals(200, c.getResponseCode(), body);
            // The JSON escapes each slash as a backslash and a slash, so the expected text must
            // carry the backslash too.
            assertTrue(body.contains("\"path\":\"\\/hello\""), body);
            String docs = body(open(port, "/rest/resttest/api-docs/hello"));
            assertTrue(docs.contains("{\"path\":\"\\/hello\\/{who}\",\"operations\":[{\"method\":\"GET\",\"nickname\":\"greet\""), docs);
            assertTrue(docs.contains("{\"name\":\"who\",\"paramType\":\"path\",\"type\":\"string\",\"required\":true}"), docs);
            // The last segment "rest" fills {who}, and greet returns "hello " & who, which gives
            // "hello rest".
            HttpURLConnection greet = open(port, "/rest/resttest/hello/rest");
            assertEquals("hello rest", body(greet));
            for (File a : auto) {
                // Requesting index.cfm starts that application, which is when its restsettings
                // take effect. The api-docs requests come only after this.
                assertEquals("started", body(open(port, "/" + a.getName() + "/index.cfm")).trim());
                assertEquals("{\"swaggerVersion\":\"1.2\",\"apis\":[{\"path\":\"\\/hello\"}]}", body(open(port, "/rest/" + a.getName() + "/api-docs")));
                docs = body(open(port, "/rest/" + a.getName() + "/api-docs/hello"));
                // Both folders expect the same loopback basePath with the bound port, whether or
                // not usehost is false.
                assertTrue(docs.contains("\"basePath\":\"http://127.0.0.1:" + port + "/rest/" + a.getName() + "\""), docs);
                assertTrue(docs.contains("\"nickname\":\"greet\""), docs);
            }
        } finally {
            tomcat.stop();
            tomcat.destroy();
            // The file is written back only after the server has stopped, so nothing can overwrite
            // the restored bytes.
            Files.write(jaxrs.toPath(), built);
            for (File a : auto) {
                // File.delete does not remove a folder that still has files, so each folder's
                // files are deleted first.
                for (File f : a.listFiles()) f.delete();
                a.delete();
            }
            other.delete();
            sibling.delete();
            page.delete();
            cfc.delete();
            dir.delete();
        }
    }

    private static HttpURLConnection open(int port, String path) throws Exception {
        return (HttpURLConnection) new URL("http://127.0.0.1:" + port + path).openConnection();
    }

    private static String body(HttpURLConnection c) throws Exception {
        // When the status is 400 or higher, getInputStream would throw, so the error stream is
        // read instead. The server's error text then reaches the assertion message.
        InputStream in = c.getResponseCode() >= 400 ? c.getErrorStream() : c.getInputStream();
        return new String(in.readAllBytes(), StandardCharsets.UTF_8);
    }
}
