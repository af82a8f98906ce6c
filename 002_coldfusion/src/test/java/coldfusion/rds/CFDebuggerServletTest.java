/*
 * Checks the line debugger end to end through DBGREQUEST commands. It saves neo-debug.xml and
 * password.properties, then rewrites them to enable debugging on a free port and set the RDS
 * password. It writes a page and a component, then starts the server in a separate JVM with the
 * JDWP agent on that port. Once the server answers, the test sets breakpoints, sends a page
 * request on another thread, inspects variables at each stop and resumes. The finally block stops
 * the process before it restores both files and deletes the page and component.
 */
package coldfusion.rds;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adobe.coldfusion.launcher.Launcher;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

/**
 * The line debugger through DBGREQUEST: a server started with the debug agent on the debugger
 * port of neo-debug.xml stops a request at a breakpoint, reports a variable and goes on when
 * resumed.
 */
class CFDebuggerServletTest {

    @Test
    void breakpointStopsRequestAndReportsVariable() throws Exception {
        File webapp = new File(new File(Launcher.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getParentFile(), "webapp");
        // neo-debug.xml and password.properties are read before they are changed, so the finally
        // block can write the originals back.
        Path lib = webapp.toPath().resolve("WEB-INF/cfroot/lib");
        String debug = Files.readString(lib.resolve("neo-debug.xml"));
        String passwords = Files.readString(lib.resolve("password.properties"));
        int httpPort = freePort();
        int debugPort = freePort();
        // Replaces only the first matching enabled/port pair. If the file does not match the
        // pattern, replaceFirst leaves it unchanged.
        Files.writeString(lib.resolve("neo-debug.xml"), debug.replaceFirst(
                "<var name='enabled'><boolean value='\\w+'/></var><var name='port'><number>\\d+</number></var>",
                "<var name='enabled'><boolean value='true'/></var><var name='port'><number>" + debugPort + "</number></var>"));
        // The administrator password is empty, and the RDS password is stored unencrypted.
        Files.writeString(lib.resolve("password.properties"), "password=\nrdspassword=rdssecret\nencrypted=false\n");
        File page = new File(webapp, "debuggertest.cfm");
        Files.writeString(page.toPath(), "<cfset a = 6>\n<cfset b = a * 7>\n<cfoutput>b=#b# #createObject('component', 'debuggercalc').f(b)#</cfoutput>\n");
        File cfc = new File(webapp, "debuggercalc.cfc");
        Files.writeString(cfc.toPath(), "<cfcomponent><cffunction name=\"f\"><cfargument name=\"n\">\n<cfreturn n + 1>\n</cffunction></cfcomponent>\n");
        // suspend=n lets the server start without waiting for a debugger to attach. The child
        // process uses the same classpath and the chosen HTTP port, and its output is discarded.
        Process server = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-agentlib:jdwp=transport=dt_socket,server=y,suspend=n,address=127.0.0.1:" + debugPort,
                "-cp", System.getProperty("java.class.path"), Launcher.class.getName(), String.valueOf(httpPort))
                .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        try {
            // Polls for up to 90 seconds, retrying every 500 ms while the server refuses
            // connections. If time runs out, start is still null when it is checked.
            long end = System.currentTimeMillis() + 90000;
            List<String> start = null;
            while (start == null && System.currentTimeMillis() < end) {
                try {
                    start = RdsServletTest.rds(httpPort, "DBGREQUEST", "rdssecret", "START");
                } catch (java.io.IOException notYet) {
                    Thread.sleep(500);
                }
            }
            // START returns one string, the session id that every later command needs.
            assertEquals(1, start.size(), String.valueOf(start));
            String session = start.get(0);
            assertEquals(List.of("-1"), RdsServletTest.rds(httpPort, "DBGREQUEST", "rdssecret", "SET_BREAKPOINT", session, page.getPath(), "2"));
            // a line in a component's function, whose class loads after the component's
            assertEquals(List.of("-1"), RdsServletTest.rds(httpPort, "DBGREQUEST", "rdssecret", "SET_BREAKPOINT", session, cfc.getPath(), "2"));
            // The request runs asynchronously because it blocks at the breakpoint until RESUME.
            // x=1 gives the url scope something to report.
            CompletableFuture<String> answer = CompletableFuture.supplyAsync(() -> get(httpPort, "/debuggertest.cfm?x=1"));
            assertEquals(List.of("BREAKPOINT", page.getCanonicalPath(), "2"), nextStop(httpPort, session));
            assertEquals(List.of("6"), RdsServletTest.rds(httpPort, "DBGREQUEST", "rdssecret", "GET_VARIABLE", session, "a"));
            // The url scope is reported as JSON.
            assertEquals(List.of("{\"x\":\"1\"}"), RdsServletTest.rds(httpPort, "DBGREQUEST", "rdssecret", "GET_VARIABLE", session, "url"));
            // The page must still be held at the breakpoint while the variables are read.
            assertFalse(answer.isDone());
            RdsServletTest.rds(httpPort, "DBGREQUEST", "rdssecret", "RESUME", session);
            assertEquals(List.of("BREAKPOINT", cfc.getCanonicalPath(), "2"), nextStop(httpPort, session));
            assertEquals(List.of("42"), RdsServletTest.rds(httpPort, "DBGREQUEST", "rdssecret", "GET_VARIABLE", session, "n"));
            RdsServletTest.rds(httpPort, "DBGREQUEST", "rdssecret", "RESUME", session);
            // Collapses whitespace runs to single spaces before looking for "b=42 43".
            assertTrue(answer.get(30, TimeUnit.SECONDS).replaceAll("\\s+", " ").contains("b=42 43"));
            // An unknown session gives an answer whose first string is ERROR.
            assertEquals("ERROR", RdsServletTest.rds(httpPort, "DBGREQUEST", "rdssecret", "GET_VARIABLE", "no-such-session", "a").get(0));
        } finally {
            server.destroy();
            // Waits for the process to exit before the configuration files are rewritten.
            server.waitFor(30, TimeUnit.SECONDS);
            Files.writeString(lib.resolve("neo-debug.xml"), debug);
            Files.writeString(lib.resolve("password.properties"), passwords);
            page.delete();
            cfc.delete();
        }
    }

    /** The next BREAKPOINT event, past the others; empty when none came. */
    private static List<String> nextStop(int port, String session) throws Exception {
        // Each GET_EVENT call passes 15000 as its last argument. Events other than BREAKPOINT are
        // skipped, and an empty answer ends the loop.
        List<String> event;
        do {
            event = RdsServletTest.rds(port, "DBGREQUEST", "rdssecret", "GET_EVENT", session, "15000");
        } while (!event.isEmpty() && !event.get(0).equals("BREAKPOINT"));
        return event;
    }

    /**
     * Binds port 0 to learn a free port, then closes the socket. The port is only likely to stay
     * free until the server binds it.
     */
    private static int freePort() throws Exception {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    /**
     * Wraps checked exceptions in RuntimeException so that the call can run inside supplyAsync.
     */
    private static String get(int port, String path) {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + port + path).openConnection();
            return new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
