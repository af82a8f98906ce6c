/*
 * Switches session storage in neo-runtime.xml to redis at REDIS_PORT and writes a page that counts
 * hits in its session. It checks that the count goes on across a Tomcat restart when the first
 * response's cookies are sent back. It also checks that the session key is in the Redis set
 * cf:sessions:keylist, and that a cleared session stays cleared. The steps must run in this order:
 * the first request makes the session and cookies, the restart drops in-memory state, and the
 * clear requests come last. The finally block restores the settings and deletes the page.
 */
package coldfusion.runtime.session.external;

import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.adobe.coldfusion.launcher.Launcher;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.apache.catalina.startup.Tomcat;
import org.junit.jupiter.api.Test;

import redis.clients.jedis.Jedis;

/**
 * Sessions in Redis (runtime setting sessionStorage type "redis"): a session counter goes on after
 * the server is started again. The Redis server is on localhost at REDIS_PORT (6379); .ci/run
 * starts one. Without one the test is skipped, except in CI.
 */
class RedisSessionStorageTest {

    @Test
    void sessionSurvivesARestart() throws Exception {
        int redisPort = Integer.parseInt(System.getenv().getOrDefault("REDIS_PORT", "6379"));
        // Without a reachable server the test is skipped, but when CI is set the check is
        // bypassed, so a missing server fails it.
        assumeTrue(System.getenv("CI") != null || reachable(redisPort), "no Redis server on port " + redisPort);
        File webapp = new File(new File(Launcher.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getParentFile(), "webapp");
        File runtime = new File(webapp, "WEB-INF/cfroot/lib/neo-runtime.xml");
        String settings = Files.readString(runtime.toPath());
        // the server may have written its settings back in another order, the port as 6379.0
        Files.writeString(runtime.toPath(), settings.replaceFirst("<var name='type'><string>memory</string></var>", "<var name='type'><string>redis</string></var>")
                .replaceFirst("<var name='port'><number>[\\d.]+</number></var>", "<var name='port'><number>" + redisPort + "</number></var>"));
        File page = new File(webapp, "redissessiontest.cfm");
        // With ?clear the page prints whether count exists and then empties the session. Otherwise
        // it starts count at 0, adds 1 and prints count, cfid and cftoken joined by "_".
        Files.writeString(page.toPath(), "<cfapplication name='redissessiontest' sessionmanagement='yes'><cfif structKeyExists(url, 'clear')>"
                + "<cfoutput>count=#structKeyExists(session, 'count')#</cfoutput><cfset structClear(session)><cfelse><cfif not structKeyExists(session, 'count')><cfset session.count = 0></cfif><cfset session.count = session.count + 1>"
                + "<cfoutput>count=#session.count# #session.cfid#_#session.cftoken#</cfoutput></cfif>");
        Tomcat tomcat = Launcher.start("0");
        try {
            HttpURLConnection first = open(tomcat);
            String body = body(first);
            assertTrue(body.contains("count=1"), body);
            // The key is everything after the first space: for "count=1 12_34" it is "12_34".
            String key = body.substring(body.indexOf(' ') + 1).trim();
            StringBuilder cookies = new StringBuilder();
            // Each Set-Cookie header is cut at its first ';' so that only name=value remains. The
            // pairs are joined with "; " into one Cookie header.
            for (String c : first.getHeaderFields().get("Set-Cookie")) cookies.append(c, 0, c.indexOf(';')).append("; ");
            try (Jedis redis = new Jedis("localhost", redisPort)) {
                assertTrue(redis.sismember("cf:sessions:keylist", key));
            }

            tomcat.stop();
            tomcat.destroy();
            // The new server shares no memory with the old one, so count=2 can only come from
            // Redis.
            tomcat = Launcher.start("0");
            HttpURLConnection again = open(tomcat);
            again.setRequestProperty("Cookie", cookies.toString());
            assertTrue(body(again).contains("count=2"));
            // structClear(session) is stored too: the next request finds the session empty
            for (String expected : new String[] {"count=true", "count=false"}) {
                // open supplies only the page URL; a new connection is opened with ?clear
                // appended.
                HttpURLConnection clear = (HttpURLConnection) new URL(open(tomcat).getURL() + "?clear").openConnection();
                clear.setRequestProperty("Cookie", cookies.toString());
                // The first pass sees count and clears it. The second sees nothing, which shows
                // the clear was written to Redis.
                assertTrue(body(clear).contains(expected));
            }
        } finally {
            // tomcat now refers to the restarted server, which is the one stopped here.
            tomcat.stop();
            tomcat.destroy();
            page.delete();
            Files.writeString(runtime.toPath(), settings);
        }
    }

    private static boolean reachable(int port) {
        try (Socket s = new Socket()) {
            // Any failure to connect within 500 ms, timeout included, counts as unreachable.
            s.connect(new InetSocketAddress("localhost", port), 500);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    private static HttpURLConnection open(Tomcat tomcat) throws Exception {
        return (HttpURLConnection) new URL("http://127.0.0.1:" + tomcat.getConnector().getLocalPort() + "/redissessiontest.cfm").openConnection();
    }

    private static String body(HttpURLConnection c) throws Exception {
        return new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }
}
