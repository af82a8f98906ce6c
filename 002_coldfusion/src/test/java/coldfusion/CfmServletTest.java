/*
 * Runs the server against pages written into its web application folder and checks the responses
 * over HTTP. It covers a page that compiles and runs, a missing page, a page rewritten to fail at
 * run time, and an Application.cfc whose events set values the page reads. Each test starts its
 * own server on a free port, then stops it, destroys it and cleans up in finally.
 */
package coldfusion;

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

/** A .cfm page requested over HTTP: CfmServlet, the filter chain, the compiler and the page run. */
class CfmServletTest {

    @Test
    void pagesAreCompiledAndRun() throws Exception {
        File webapp = new File(new File(Launcher.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getParentFile(), "webapp");
        File page = new File(webapp, "cfmservlettest.cfm");
        Files.writeString(page.toPath(), "<cfset x = 6><cfset s = {}><cfset s.a = 'ok'><cfoutput>#x * 7# #UCase(s.a)#</cfoutput>");
        Tomcat tomcat = Launcher.start("0");
        try {
            int port = tomcat.getConnector().getLocalPort();
            HttpURLConnection ok = open(port, "/cfmservlettest.cfm");
            assertEquals(200, ok.getResponseCode());
            // x * 7 gives 42, and UCase turns the struct member 'ok' into OK.
            assertTrue(body(ok).contains("42 OK"));

            HttpURLConnection missing = open(port, "/no/such/page.cfm");
            assertEquals(404, missing.getResponseCode());

            Files.writeString(page.toPath(), "<cfset x = 6>\n<cfoutput>#x# #nosuch#</cfoutput>");
            HttpURLConnection failing = open(port, "/cfmservlettest.cfm");
            assertEquals(500, failing.getResponseCode());
            assertTrue(body(failing).contains("cfmservlettest.cfm: line 2"));
        } finally {
            tomcat.stop();
            tomcat.destroy();
            page.delete();
        }
    }

    @Test
    void applicationEventsRunAroundThePage() throws Exception {
        File webapp = new File(new File(Launcher.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getParentFile(), "webapp");
        File dir = new File(webapp, "cfmservletapptest");
        dir.mkdirs();
        File cfc = new File(dir, "Application.cfc");
        File page = new File(dir, "index.cfm");
        Files.writeString(cfc.toPath(), "component { this.name = 'cfmservletapptest';"
                + " function onApplicationStart() { application.started = 'yes'; return true; }"
                + " function onRequestStart(string page) { request.greeting = 'hi'; return true; } }");
        Files.writeString(page.toPath(), "<cfoutput>#request.greeting# #application.started#</cfoutput>");
        Tomcat tomcat = Launcher.start("0");
        try {
            HttpURLConnection c = open(tomcat.getConnector().getLocalPort(), "/cfmservletapptest/index.cfm");
            assertEquals(200, c.getResponseCode());
            assertTrue(body(c).contains("hi yes"));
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
        // For 4xx and 5xx responses getInputStream throws and the body is in the error stream, so
        // the error stream is read when it exists.
        InputStream in = c.getErrorStream() != null ? c.getErrorStream() : c.getInputStream();
        return new String(in.readAllBytes(), StandardCharsets.UTF_8);
    }
}
