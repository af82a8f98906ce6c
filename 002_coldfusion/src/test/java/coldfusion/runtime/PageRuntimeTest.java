package coldfusion.runtime;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.adobe.coldfusion.launcher.Launcher;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.apache.catalina.startup.Tomcat;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The page base as the server runs it: pages requested over HTTP through CfmServlet. */
class PageRuntimeTest {
    private static Tomcat tomcat;
    private static File dir;

    @BeforeAll
    static void start() throws Exception {
        File webapp = new File(new File(Launcher.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getParentFile(), "webapp");
        dir = new File(webapp, "pageruntimetest");
        dir.mkdirs();
        tomcat = Launcher.start("0");
    }

    @AfterAll
    static void stop() throws Exception {
        tomcat.stop();
        tomcat.destroy();
        for (File f : dir.listFiles()) f.delete();
        dir.delete();
    }

    /** Writes the page and answers its output (the status when it is not 200). */
    private static String run(String name, String source) throws Exception {
        Files.writeString(new File(dir, name).toPath(), source);
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + tomcat.getConnector().getLocalPort()
                + "/pageruntimetest/" + name).openConnection();
        InputStream in = c.getErrorStream() != null ? c.getErrorStream() : c.getInputStream();
        String body = new String(in.readAllBytes(), StandardCharsets.UTF_8).trim();
        return c.getResponseCode() == 200 ? body : c.getResponseCode() + " " + body;
    }

    @Test
    void dotAccessReadsExceptionsAndQueries() throws Exception {
        assertEquals("Expression true 2 b 0true", run("dot.cfm", "<cftry><cfset x = nothing><cfcatch>"
                + "<cfoutput>#cfcatch.type# #len(cfcatch.message) gt 0#</cfoutput></cfcatch></cftry>"
                + "<cfset q = queryNew('a', 'varchar', [['b'], ['c']])><cfset e = queryNew('a')>"
                + "<cfoutput> #q.recordCount# #q.a# #e.recordCount#</cfoutput><cfoutput>#e.a#</cfoutput><cfoutput>#isNull(q.nothing)#</cfoutput>"));
    }
}
