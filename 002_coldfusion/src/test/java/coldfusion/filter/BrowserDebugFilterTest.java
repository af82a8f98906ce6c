/*
 * Switches debugging on by rewriting neo-debug.xml in the deployed webapp before Tomcat starts. It
 * then writes a working page, a failing page, and a subfolder whose Application.cfc limits
 * debugging to another address. Three requests check that debug output is appended, left out, or
 * carries the exception message. The original config bytes are kept in memory and written back in
 * the finally block. Created files are deleted before their directories, because File.delete
 * removes only empty directories.
 */
package coldfusion.filter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adobe.coldfusion.launcher.Launcher;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.apache.catalina.startup.Tomcat;
import org.junit.jupiter.api.Test;

/**
 * With debugging on in neo-debug.xml, a page's answer carries the debug output for an allowed
 * client (an exception with its message), and none where the application's debugging addresses
 * leave the client out.
 */
class BrowserDebugFilterTest {

    @Test
    void debugOutputIsAppendedForAllowedClients() throws Exception {
        File webapp = new File(new File(Launcher.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getParentFile(), "webapp");
        File config = new File(webapp, "WEB-INF/cfroot/lib/neo-debug.xml");
        // The bytes are kept so the finally block can restore the file exactly as it was.
        byte[] built = Files.readAllBytes(config.toPath());
        // The pattern holds no regex metacharacters, and replaceFirst changes only the first
        // enabled flag in the file.
        Files.writeString(config.toPath(), new String(built, StandardCharsets.UTF_8)
                .replaceFirst("<var name='enabled'><boolean value='false'/>", "<var name='enabled'><boolean value='true'/>"));
        File dir = new File(webapp, "debugtest");
        File other = new File(dir, "other");
        other.mkdirs();
        File page = new File(dir, "page.cfm");
        Files.writeString(page.toPath(), "<cfoutput>#1+1#</cfoutput>");
        File fail = new File(dir, "fail.cfm");
        Files.writeString(fail.toPath(), "<cfoutput>#nosuch#</cfoutput>");
        File app = new File(other, "Application.cfc");
        Files.writeString(app.toPath(), "<cfcomponent><cfset this.name='debugtest'><cfset this.debuggingipaddresses='10.9.9.9'></cfcomponent>");
        File quiet = new File(other, "page.cfm");
        Files.writeString(quiet.toPath(), "quiet");
        Tomcat tomcat = Launcher.start("0");
        try {
            String base = "http://127.0.0.1:" + tomcat.getConnector().getLocalPort() + "/debugtest/";
            String answer = get(base + "page.cfm");
            // 1+1 prints 2, and the debug block follows after a newline.
            assertTrue(answer.startsWith("2\n<div class=\"cfdebug\"><h3>Debugging Information</h3>"), answer);
            // The Template row names the canonical path of the page file.
            assertTrue(answer.contains("<tr><td>Template</td><td></td><td>" + page.getCanonicalPath() + "</td>"), answer);
            // Exact equality proves nothing was appended for the excluded client.
            assertEquals("quiet", get(base + "other/page.cfm"));
            HttpURLConnection failed = (HttpURLConnection) new URL(base + "fail.cfm").openConnection();
            // The undefined variable fails the request with 500. For that status HttpURLConnection
            // gives the body through the error stream, since getInputStream throws.
            assertEquals(500, failed.getResponseCode());
            answer = new String(failed.getErrorStream().readAllBytes(), StandardCharsets.UTF_8);
            // The debug output carries the exception message, with the variable name in upper
            // case.
            assertTrue(answer.contains("<td>Undefined variable: name=NOSUCH.</td></tr>"), answer);
        } finally {
            tomcat.stop();
            tomcat.destroy();
            // The original bytes go back before the files are deleted. The files go children
            // first: quiet, fail and app, then page, then the other directory, and last debugtest.
            Files.write(config.toPath(), built);
            quiet.delete();
            fail.delete();
            app.delete();
            page.delete();
            other.delete();
            dir.delete();
        }
    }

    /**
     * openStream throws for an error status, so this helper suits only pages expected to succeed.
     */
    private static String get(String url) throws Exception {
        return new String(new URL(url).openStream().readAllBytes(), StandardCharsets.UTF_8);
    }
}
