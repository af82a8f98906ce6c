/*
 * Writes three pages under scheduletagtest: hit.cfm bumps an application counter, hits.cfm prints
 * it in brackets, and task.cfm runs the cfschedule action named by the query string. Progress is
 * judged only by polling that counter. The server uses one free port for both of its starts,
 * because the task's URL takes the port from the request that created it. A second test builds a
 * weekly task's cron expression directly, with no server.
 */
package coldfusion.tagext.lang;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import coldfusion.scheduling.ScheduleTagData;

import com.adobe.coldfusion.launcher.Launcher;

import java.io.File;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.apache.catalina.startup.Tomcat;
import org.junit.jupiter.api.Test;

/**
 * cfschedule over HTTP: a task made by a page requests the page it names at its interval, is
 * listed, stops while paused, and is scheduled again from lib/neo-cron.xml when the server starts.
 */
class ScheduleTagTest {

    @Test
    void taskRequestsItsPageAndSurvivesARestart() throws Exception {
        File webapp = new File(new File(Launcher.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getParentFile(), "webapp");
        File dir = new File(webapp, "scheduletagtest");
        dir.mkdirs();
        Files.writeString(new File(dir, "hit.cfm").toPath(), "<cfapplication name='scheduletagtest'>"
                + "<cfif not structKeyExists(application, 'hits')><cfset application.hits = 0></cfif><cfset application.hits = application.hits + 1>");
        Files.writeString(new File(dir, "hits.cfm").toPath(), "<cfapplication name='scheduletagtest'>"
                + "<cfoutput>[#structKeyExists(application, 'hits') ? application.hits : 0#]</cfoutput>");
        Files.writeString(new File(dir, "task.cfm").toPath(), "<cfif url.action eq 'update'>"
                + "<cfschedule action='update' task='scheduletagtest' url='http://127.0.0.1:#cgi.server_port#/scheduletagtest/hit.cfm' interval='1'>"
                + "<cfelseif url.action eq 'list'><cfschedule action='list' result='r'><cfoutput>#serializeJSON(r)#</cfoutput>"
                + "<cfelse><cfschedule action='#url.action#' task='scheduletagtest'></cfif>");
        // The port is found by binding port 0 and closing the socket, then reused for the restart
        // so the stored task URL still points at this server.
        int port;
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        String base = "http://127.0.0.1:" + port + "/scheduletagtest/";
        Tomcat tomcat = Launcher.start(String.valueOf(port));
        try {
            get(base + "task.cfm?action=update");
            int hits = waitForHits(base, 1);
            assertTrue(get(base + "task.cfm?action=list").contains("\"scheduletagtest\",\"DEFAULT\",\"server\""));

            get(base + "task.cfm?action=pause");
            hits = hits(base);
            Thread.sleep(2500);
            // One extra hit is allowed, for a run already under way when the pause arrived.
            assertTrue(hits(base) <= hits + 1, "a paused task doesn't run");
            get(base + "task.cfm?action=resume");

            tomcat.stop();
            tomcat.destroy();
            // After the restart only the stored task can raise the counter, since nothing else
            // requests hit.cfm.
            tomcat = Launcher.start(String.valueOf(port));
            waitForHits(base, hits(base) + 1);
        } finally {
            // The task is deleted before the server stops; the inner finally still stops the
            // server and removes the pages if that request fails.
            try {
                get(base + "task.cfm?action=delete");
            } finally {
                tomcat.stop();
                tomcat.destroy();
                for (File f : dir.listFiles()) f.delete();
                dir.delete();
            }
        }
    }

    @Test
    void aWeeklyTaskStartingOnSundayRunsOnSundays() throws Exception {
        Map<String, String> task = new HashMap<String, String>();
        task.put("task", "weekly");
        task.put("interval", "weekly");
        task.put("start_date", "12/13/2026");
        task.put("start_time", "9:30 AM");
        task.put("publish", "no");
        task.put("resolveurl", "no");
        // 9:30 AM becomes minute 30 and hour 9 after the leading seconds 0, the day of month is
        // "?", and the weekday field holds 1, the day the start date falls on.
        assertEquals("0 30 9 ? * 1", new ScheduleTagData(task, false, null).getCrontime());
    }

    private static int waitForHits(String base, int atLeast) throws Exception {
        // Polls up to 150 times, 200 ms apart, about 30 seconds, before failing.
        for (int i = 0; i < 150; i++) {
            int hits = hits(base);
            if (hits >= atLeast) return hits;
            Thread.sleep(200);
        }
        throw new AssertionError("the task requested no page");
    }

    private static int hits(String base) throws Exception {
        String body = get(base + "hits.cfm");
        // Takes the digits between the brackets, e.g. "[3]" gives 3; the page prints 0 while the
        // application has no count yet.
        return Integer.parseInt(body.substring(body.indexOf('[') + 1, body.indexOf(']')));
    }

    private static String get(String url) throws Exception {
        return new String(new URL(url).openStream().readAllBytes(), StandardCharsets.UTF_8);
    }
}
