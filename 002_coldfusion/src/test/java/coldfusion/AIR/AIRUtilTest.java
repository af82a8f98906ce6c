/*
 * Writes two components and a page into the web application folder, starts the server on a free
 * port and requests the page over HTTP. The page calls invokeCFCMethod on both components. The
 * test expects the result from the one that implements the sync interface and an error message for
 * the other. It then stops the server and deletes the written files.
 */
package coldfusion.AIR;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adobe.coldfusion.launcher.Launcher;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.apache.catalina.startup.Tomcat;
import org.junit.jupiter.api.Test;

/** A page calls a component through AIRUtil: only one that implements CFIDE.AIR.ISyncManager is called. */
class AIRUtilTest {

    @Test
    void callsOnlySyncManagers() throws Exception {
        // This is the folder Launcher.start uses by default, so the server serves the files
        // written here.
        File webapp = new File(new File(Launcher.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getParentFile(), "webapp");
        File dir = new File(webapp, "airutiltest");
        dir.mkdirs();
        String fetch = "<cffunction name=\"fetch\" access=\"remote\"><cfargument name=\"a\"><cfreturn \"got \" & a></cffunction></cfcomponent>";
        Files.writeString(new File(dir, "Sync.cfc").toPath(), "<cfcomponent implements=\"CFIDE.AIR.ISyncManager\">" + fetch);
        Files.writeString(new File(dir, "Plain.cfc").toPath(), "<cfcomponent>" + fetch);
        Files.writeString(new File(dir, "index.cfm").toPath(), "<cfset u = createObject(\"java\", \"coldfusion.AIR.AIRUtil\")>"
                + "<cfoutput>[#u.invokeCFCMethod(\"airutiltest.Sync\", \"fetch\", [\"x\"])#]</cfoutput>"
                + "<cftry><cfset u.invokeCFCMethod(\"airutiltest.Plain\", \"fetch\", [\"x\"])><cfcatch><cfoutput>{#cfcatch.message#}</cfoutput></cfcatch></cftry>");
        Tomcat tomcat = Launcher.start("0");
        try {
            HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + tomcat.getConnector().getLocalPort() + "/airutiltest/index.cfm").openConnection();
            String body = new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            assertTrue(body.contains("[got x]"), body);
            // The plain component's call fails inside the page, which catches it and prints its
            // message inside braces.
            assertTrue(body.contains("{ISync manager: cfcname=airutiltest.Plain.}"), body);
        } finally {
            tomcat.stop();
            tomcat.destroy();
            // Files are deleted before the folder because File.delete removes only empty
            // directories.
            for (File f : dir.listFiles())
                f.delete();
            dir.delete();
        }
    }
}
