/*
 * Starts the full server through Launcher after rewriting the built neo-websocket.xml, so the
 * WebSocket server listens on free ports. Each test writes a small CFML application under the
 * webapp folder and drives its pages over HTTP. It then talks to the WebSocket server either as a
 * standard client (connect) or as a web server module exchanging "length;action;client;text"
 * frames (frame). Every test restores the saved config bytes and deletes its files in finally, so
 * a failure does not leave a changed config for the next test. Messages are matched as the JSON
 * text the server sends.
 */
package coldfusion.tagext.net.websocket;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adobe.coldfusion.launcher.Launcher;

import java.io.File;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.net.http.WebSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.catalina.startup.Tomcat;
import org.junit.jupiter.api.Test;

/**
 * cfwebsocket renders the client's start-up for the application's channel; a client of the
 * WebSocket server on the port of neo-websocket.xml subscribes with the page's key and receives
 * what a page publishes to the channel.
 */
class WebSocketTagTest {

    @Test
    void pageSubscribesAndReceivesPublishedMessages() throws Exception {
        File webapp = webapp();
        File config = new File(webapp, "WEB-INF/cfroot/lib/neo-websocket.xml");
        // The built config is kept in memory so that finally can write it back unchanged.
        byte[] built = Files.readAllBytes(config.toPath());
        int port = onFreePorts(config, built);
        File dir = new File(webapp, "wstest");
        dir.mkdirs();
        File app = new File(dir, "Application.cfc");
        // Two channels: "news" for the client, and "quiet", which nobody subscribes to and which
        // takes the bulk publishes later.
        Files.writeString(app.toPath(), "<cfcomponent><cfset this.name='wstest'><cfset this.wschannels=[{name='news'},{name='quiet'}]></cfcomponent>");
        File page = new File(dir, "page.cfm");
        Files.writeString(page.toPath(), "<cfwebsocket name=\"sock\" onMessage=\"show\" subscribeTo=\"news\">");
        File svc = new File(dir, "Svc.cfc");
        Files.writeString(svc.toPath(), "component { remote function twice(n) { return n * 2; } }");
        File publish = new File(dir, "publish.cfm");
        Files.writeString(publish.toPath(), "<cfset wsPublish('news', 'hello')>");
        // The real HTTP port is read back from the connector below.
        Tomcat tomcat = Launcher.start("0");
        try {
            String base = "http://127.0.0.1:" + tomcat.getConnector().getLocalPort() + "/wstest/";
            HttpClient http = HttpClient.newHttpClient();
            String html = http.send(HttpRequest.newBuilder(URI.create(base + "page.cfm")).build(), HttpResponse.BodyHandlers.ofString()).body();
            // Captures the 32-character hex key the page puts into its init call; the welcome
            // message must send it back.
            Matcher init = Pattern.compile("sock = ColdFusion.WebSocket.init\\('sock','wstest',false,'([0-9A-F]{32})','news',show,").matcher(html);
            assertTrue(init.find(), html);
            LinkedBlockingQueue<String> received = new LinkedBlockingQueue<String>();
            WebSocket socket = connect(http, port, received);
            // Expected replies: first a welcome acknowledgement, then the confirmation that "news"
            // is subscribed.
            socket.sendText("{\"ns\":\"coldfusion.websocket.channels\",\"type\":\"welcome\",\"appName\":\"wstest\",\"authKey\":\"" + init.group(1)
                    + "\",\"subscribeTo\":\"news\"}", true).get();
            assertTrue(received.poll(10, TimeUnit.SECONDS).contains("\"reqType\":\"welcome\""));
            assertTrue(received.poll(10, TimeUnit.SECONDS).contains("\"channelssubscribedto\":\"news\""));
            http.send(HttpRequest.newBuilder(URI.create(base + "publish.cfm")).build(), HttpResponse.BodyHandlers.ofString());
            // A publish from a page carries publisher id "0".
            assertEquals("{\"publisherid\":\"0\",\"data\":\"hello\",\"type\":\"data\",\"channelname\":\"news\"}", received.poll(10, TimeUnit.SECONDS));
            // the channel's listener, made in an earlier request, takes many publishes of a later one
            Files.writeString(publish.toPath(), "<cfloop from='1' to='2000' index='i'><cfset wsPublish('quiet', i)></cfloop>done");
            // Seeing "done" shows that all 2000 publishes to "quiet" finished within the request.
            assertEquals("done", http.send(HttpRequest.newBuilder(URI.create(base + "publish.cfm")).build(), HttpResponse.BodyHandlers.ofString()).body().trim());
            // a client's invoke, naming no channel, of a component by its dotted name, then of one that is not there
            for (String cfc : new String[] {"wstest.Svc", "Nope"})
                socket.sendText("{\"ns\":\"coldfusion.websocket.channels\",\"type\":\"invoke\",\"appName\":\"wstest\",\"cfcName\":\"" + cfc
                        + "\",\"cfcMethod\":\"twice\",\"methodArguments\":[4]}", true).get();
            // twice(4) is expected to come back as the text "8.0"; the reply for Nope follows as a
            // separate message.
            assertTrue(received.poll(10, TimeUnit.SECONDS).contains("\"data\":\"8.0\""));
            String missing = received.poll(10, TimeUnit.SECONDS);
            assertTrue(missing.contains("Could not find the component Nope."), missing);
            // abort drops the connection without a close handshake.
            socket.abort();
        } finally {
            tomcat.stop();
            tomcat.destroy();
            // Restores the config before the test's files are deleted.
            Files.write(config.toPath(), built);
            publish.delete();
            svc.delete();
            page.delete();
            app.delete();
            dir.delete();
        }
    }

    /** A login key that the page took from the request authenticates the connection only when onWSAuthenticate accepts it. */
    @Test
    void loginKeyAuthenticatesOnlyWithTheRightPassword() throws Exception {
        File webapp = webapp();
        File config = new File(webapp, "WEB-INF/cfroot/lib/neo-websocket.xml");
        byte[] built = Files.readAllBytes(config.toPath());
        int port = onFreePorts(config, built);
        File dir = new File(webapp, "wsauth");
        dir.mkdirs();
        File app = new File(dir, "Application.cfc");
        // onWSAuthenticate accepts only the password "right", and the listener's allowSubscribe
        // returns connectionInfo.authenticated, so subscribing succeeds only after a successful
        // login.
        Files.writeString(app.toPath(), "<cfcomponent><cfset this.name='wsauth'><cfset this.wschannels=[{name='news', cfclistener='wsauth.Listener'}]>"
                + "<cffunction name='onWSAuthenticate'><cfargument name='username'><cfargument name='password'><cfargument name='connectionInfo'>"
                + "<cfreturn arguments.password eq 'right'></cffunction></cfcomponent>");
        File listener = new File(dir, "Listener.cfc");
        Files.writeString(listener.toPath(), "<cfcomponent extends='CFIDE.websocket.ChannelListener'><cffunction name='allowSubscribe'>"
                + "<cfargument name='subscriberInfo'><cfreturn arguments.subscriberInfo.connectionInfo.authenticated></cffunction></cfcomponent>");
        File page = new File(dir, "page.cfm");
        Files.writeString(page.toPath(), "<cfwebsocket name=\"sock\" subscribeTo=\"news\">");
        Tomcat tomcat = Launcher.start("0");
        try {
            HttpClient http = HttpClient.newHttpClient();
            for (String password : new String[] {"wrong", "right"}) {
                // For "right" the cookie holds Base64 of "bob:right:wsauth"; the page takes the
                // login from the CFAUTHORIZATION_wsauth cookie and bakes it into the key.
                String login = Base64.getEncoder().encodeToString(("bob:" + password + ":wsauth").getBytes(StandardCharsets.UTF_8));
                Matcher init = Pattern.compile("'([0-9A-F]{32})','news'").matcher(http.send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:"
                        + tomcat.getConnector().getLocalPort() + "/wsauth/page.cfm")).header("Cookie", "CFAUTHORIZATION_wsauth=" + login).build(),
                        HttpResponse.BodyHandlers.ofString()).body());
                assertTrue(init.find());
                LinkedBlockingQueue<String> received = new LinkedBlockingQueue<String>();
                WebSocket socket = connect(http, port, received);
                socket.sendText("{\"ns\":\"coldfusion.websocket.channels\",\"type\":\"welcome\",\"appName\":\"wsauth\",\"authKey\":\"" + init.group(1)
                        + "\",\"subscribeTo\":\"news\"}", true).get();
                assertTrue(received.poll(10, TimeUnit.SECONDS).contains("\"reqType\":\"welcome\""));
                String subscribed = received.poll(10, TimeUnit.SECONDS);
                // With "wrong" the second message must not confirm the subscription; with "right"
                // it must.
                assertEquals(password.equals("right"), subscribed.contains("\"channelssubscribedto\":\"news\""), subscribed);
                socket.abort();
            }
        } finally {
            tomcat.stop();
            tomcat.destroy();
            Files.write(config.toPath(), built);
            page.delete();
            listener.delete();
            app.delete();
            dir.delete();
        }
    }

    /** Proxy mode: a client speaking the web server module's side ("length;action;client;text") sends and gets non-ASCII messages whole; its clients end with its connection. */
    @Test
    void proxyClientReceivesNonAsciiMessages() throws Exception {
        File webapp = webapp();
        File config = new File(webapp, "WEB-INF/cfroot/lib/neo-websocket.xml");
        byte[] built = Files.readAllBytes(config.toPath());
        // One free port only: proxy mode opens no policy port here.
        int port = freePort();
        // Plain text replacement: the built file must contain these exact strings for the port and
        // the proxy flag to change.
        Files.writeString(config.toPath(), new String(built, StandardCharsets.UTF_8).replace("<string>8575</string>", "<string>" + port + "</string>")
                .replace("'enableWebsocketOverProxyPort'><boolean value='false'/>", "'enableWebsocketOverProxyPort'><boolean value='true'/>"));
        File dir = new File(webapp, "wsproxy");
        dir.mkdirs();
        File app = new File(dir, "Application.cfc");
        Files.writeString(app.toPath(), "<cfcomponent><cfset this.name='wsproxy'><cfset this.wschannels=[{name='news'}]></cfcomponent>");
        File page = new File(dir, "page.cfm");
        Files.writeString(page.toPath(), "<cfwebsocket name=\"sock\" subscribeTo=\"news\"><cfif isDefined('url.p')><cfset wsPublish('news', 'café €5')><cfset wsPublish('news', 'bye')></cfif><cfif isDefined('url.n')><cfoutput>[#arrayLen(wsGetSubscribers('news'))#]</cfoutput></cfif>");
        Tomcat tomcat = Launcher.start("0");
        // A bare TCP socket stands in for the web server module.
        try (Socket proxy = new Socket("127.0.0.1", port)) {
            String base = "http://127.0.0.1:" + tomcat.getConnector().getLocalPort() + "/wsproxy/page.cfm";
            HttpClient http = HttpClient.newHttpClient();
            Matcher init = Pattern.compile("'([0-9A-F]{32})','news'").matcher(http.send(HttpRequest.newBuilder(URI.create(base)).build(), HttpResponse.BodyHandlers.ofString()).body());
            assertTrue(init.find());
            proxy.setSoTimeout(10000);
            Reader in = new InputStreamReader(proxy.getInputStream(), StandardCharsets.UTF_8);
            // Each message is prefixed with its length in characters: "1;c1" is 4 long and goes
            // out as "4;1;c1". The second message carries the welcome for client c1.
            for (String m : new String[] {"1;c1", "2;c1;{\"ns\":\"coldfusion.websocket.channels\",\"type\":\"welcome\",\"appName\":\"wsproxy\",\"authKey\":\"" + init.group(1) + "\",\"subscribeTo\":\"news\"}"})
                proxy.getOutputStream().write((m.length() + ";" + m).getBytes(StandardCharsets.UTF_8));
            assertTrue(frame(in).contains("\"reqType\":\"welcome\""));
            assertTrue(frame(in).contains("\"channelssubscribedto\":\"news\""));
            http.send(HttpRequest.newBuilder(URI.create(base + "?p")).build(), HttpResponse.BodyHandlers.ofString());
            // The reply frame carries action 3 for c1; "café €5" must arrive whole, its length
            // counted in characters, not UTF-8 bytes.
            assertEquals("3;c1;{\"publisherid\":\"0\",\"data\":\"café €5\",\"type\":\"data\",\"channelname\":\"news\"}", frame(in));
            assertTrue(frame(in).contains("\"data\":\"bye\""));
            // a client's publish whose bytes come in two reads, split inside a character
            String m = "2;c1;{\"ns\":\"coldfusion.websocket.channels\",\"type\":\"publish\",\"appName\":\"wsproxy\",\"channel\":\"news\",\"data\":\"é\"}";
            // The length counts é as one character while UTF-8 gives it two bytes; the final 3
            // bytes are é's second byte, the quote and the brace.
            byte[] b = (m.length() + ";" + m).getBytes(StandardCharsets.UTF_8);
            proxy.getOutputStream().write(b, 0, b.length - 3);
            // The pause makes the two halves likely to reach the server as separate reads.
            Thread.sleep(300);
            proxy.getOutputStream().write(b, b.length - 3, 3);
            // Two frames follow the publish; joining them lets the é data sit in either one.
            assertTrue((frame(in) + frame(in)).contains("\"data\":\"é\""));
            // the web server closes its connection: its clients are gone
            proxy.close();
            String count = "";
            // Polls up to 50 times, 100 ms apart, until the subscriber count reads [0].
            for (int i = 0; i < 50 && !count.contains("[0]"); i++, Thread.sleep(100))
                count = http.send(HttpRequest.newBuilder(URI.create(base + "?n")).build(), HttpResponse.BodyHandlers.ofString()).body();
            assertTrue(count.contains("[0]"), count);
        } finally {
            tomcat.stop();
            tomcat.destroy();
            Files.write(config.toPath(), built);
            page.delete();
            app.delete();
            dir.delete();
        }
    }

    /** A frame of the proxy: its length in characters, ";" and the text. */
    private static String frame(Reader in) throws Exception {
        // Reads decimal digits up to ";" as the length, so "6;3;c1;x" gives 6 and then the text
        // "3;c1;x".
        int length = 0;
        for (int c = in.read(); c != ';'; c = in.read())
            length = length * 10 + c - '0';
        char[] text = new char[length];
        // read may return fewer characters than asked, so it loops until the full length is in.
        for (int n = 0; n < length; )
            n += in.read(text, n, length - n);
        return new String(text);
    }

    /** A client of the WebSocket server on port whose messages go to received. */
    private static WebSocket connect(HttpClient http, int port, LinkedBlockingQueue<String> received) throws Exception {
        // Each onText call is queued as one entry; request(1) asks for the next message, without
        // which the client receives nothing more. Returning null lets the text be released at
        // once.
        return http.newWebSocketBuilder().buildAsync(URI.create("ws://127.0.0.1:" + port + "/cfusion/cfusion"), new WebSocket.Listener() {
            public CompletionStage<?> onText(WebSocket ws, CharSequence data, boolean last) {
                received.add(data.toString());
                ws.request(1);
                return null;
            }
        }).get(10, TimeUnit.SECONDS);
    }

    private static File webapp() throws Exception {
        // The webapp folder sits beside the jar or classes folder that holds Launcher.
        return new File(new File(Launcher.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getParentFile(), "webapp");
    }

    /** Writes the built neo-websocket.xml with a free port and policy port; gives the port. */
    private static int onFreePorts(File config, byte[] built) throws Exception {
        // The built defaults "8575" and "1243" are replaced by the two free ports.
        int port = freePort(), policyPort = freePort();
        Files.writeString(config.toPath(), new String(built, StandardCharsets.UTF_8)
                .replace("<string>8575</string>", "<string>" + port + "</string>").replace("<string>1243</string>", "<string>" + policyPort + "</string>"));
        return port;
    }

    private static int freePort() throws Exception {
        // Binding port 0 lets the OS pick a free port, which is released at once for the server to
        // take.
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }
}
