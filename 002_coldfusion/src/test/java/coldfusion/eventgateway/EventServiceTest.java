/*
 * Adds one TestGateway instance to neo-event.xml that points at a listener CFC, starts the server
 * and waits for the listener's output files to appear. The listener writes one file per event,
 * named by its originatorID, into a JUnit temporary folder. The test then resets the listeners
 * through the event service and stops and restarts the gateway. The original config bytes are
 * written back in finally, so a failed run leaves the config as it was.
 */
package coldfusion.eventgateway;

import static org.junit.jupiter.api.Assertions.assertEquals;

import coldfusion.server.ServiceFactory;
import com.adobe.coldfusion.launcher.Launcher;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.apache.catalina.startup.Tomcat;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A TestGateway instance of neo-event.xml starts with the server, and its five events reach the
 * onIncomingMessage of its listener CFC, off any request thread.
 */
class EventServiceTest {

    /**
     * JUnit creates this folder before the test and removes it afterwards; the listener's file
     * paths are built from it.
     */
    @TempDir
    Path out;

    @Test
    void gatewayEventsReachTheListenerComponent() throws Exception {
        File webapp = new File(new File(Launcher.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getParentFile(), "webapp");
        File config = new File(webapp, "WEB-INF/cfroot/lib/neo-event.xml");
        // Raw bytes of the config, kept so that finally can restore the file unchanged.
        byte[] built = Files.readAllBytes(config.toPath());
        File dir = new File(webapp, "gatewaytest");
        dir.mkdirs();
        File listener = new File(dir, "Listener.cfc");
        // Each event writes the file <originatorID>.txt holding "gatewayID: message", so five
        // events give five files.
        Files.writeString(listener.toPath(), "<cfcomponent><cffunction name=\"onIncomingMessage\" returntype=\"void\"><cfargument name=\"event\" type=\"struct\">"
                + "<cfset fileWrite(\"" + out + "/\" & arguments.event.originatorID & \".txt\", arguments.event.gatewayID & \": \" & arguments.event.data.message)>"
                + "</cffunction></cfcomponent>");
        // Replaces the empty instances array with one AUTO-mode instance test1. This must happen
        // before the server starts, which is when the gateway is started.
        Files.writeString(config.toPath(), new String(built, StandardCharsets.UTF_8).replace("<var name='instances'><array length='0'></array></var>",
                "<var name='instances'><array length='1'><struct type='coldfusion.server.ConfigMap'><var name='gatewayid'><string>test1</string></var>"
                        + "<var name='type'><string>TestGateway</string></var><var name='cfcpaths'><array length='1'><string>" + listener.getCanonicalPath()
                        + "</string></array></var><var name='mode'><string>AUTO</string></var><var name='configurationpath'><string></string></var>"
                        + "</struct></array></var>"));
        Tomcat tomcat = Launcher.start("0");
        try {
            // Polls every 100 ms, for at most 300 rounds (30 seconds), until the file for message4
            // appears.
            Path last = out.resolve("message4.txt");
            for (int i = 0; i < 300 && !Files.exists(last); i++) {
                Thread.sleep(100);
            }
            assertEquals("test1: Here is the event data 4", Files.readString(last));
            // Exactly five files show that every event arrived, each under a distinct originator.
            assertEquals(5, out.toFile().list().length);
            // listeners set anew keep the gateway startable
            EventServiceImpl events = (EventServiceImpl) ServiceFactory.getEventProcessorService();
            events.setCFCListeners("test1", new String[] { listener.getCanonicalPath() });
            events.stopEventGateway("test1");
            events.startEventGateway("test1");
        } finally {
            tomcat.stop();
            tomcat.destroy();
            // Restores the config only after the server has stopped.
            Files.write(config.toPath(), built);
            listener.delete();
            dir.delete();
        }
    }
}
