package coldfusion.tagext.net.websocket;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adobe.coldfusion.launcher.Launcher;

import java.io.File;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.net.http.WebSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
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
        File webapp = new File(new File(Launcher.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getParentFile(), "webapp");
        File config = new File(webapp, "WEB-INF/cfroot/lib/neo-websocket.xml");
        byte[] built = Files.readAllBytes(config.toPath());
        int port = freePort(), policyPort = freePort();
        Files.writeString(config.toPath(), new String(built, StandardCharsets.UTF_8)
                .replace("<string>8575</string>", "<string>" + port + "</string>").replace("<string>1243</string>", "<string>" + policyPort + "</string>"));
        File dir = new File(webapp, "wstest");
        dir.mkdirs();
        File app = new File(dir, "Application.cfc");
        Files.writeString(app.toPath(), "<cfcomponent><cfset this.name='wstest'><cfset this.wschannels=[{name='news'}]></cfcomponent>");
        File page = new File(dir, "page.cfm");
        Files.writeString(page.toPath(), "<cfwebsocket name=\"sock\" onMessage=\"show\" subscribeTo=\"news\">");
        File publish = new File(dir, "publish.cfm");
        Files.writeString(publish.toPath(), "<cfset wsPublish('news', 'hello')>");
        Tomcat tomcat = Launcher.start("0");
        try {
            String base = "http://127.0.0.1:" + tomcat.getConnector().getLocalPort() + "/wstest/";
            HttpClient http = HttpClient.newHttpClient();
            String html = http.send(HttpRequest.newBuilder(URI.create(base + "page.cfm")).build(), HttpResponse.BodyHandlers.ofString()).body();
            Matcher init = Pattern.compile("sock = ColdFusion.WebSocket.init\\('sock','wstest',false,'([0-9A-F]{32})','news',show,").matcher(html);
            assertTrue(init.find(), html);
            LinkedBlockingQueue<String> received = new LinkedBlockingQueue<String>();
            WebSocket socket = http.newWebSocketBuilder().buildAsync(URI.create("ws://127.0.0.1:" + port + "/cfusion/cfusion"), new WebSocket.Listener() {
                public CompletionStage<?> onText(WebSocket ws, CharSequence data, boolean last) {
                    received.add(data.toString());
                    ws.request(1);
                    return null;
                }
            }).get(10, TimeUnit.SECONDS);
            socket.sendText("{\"ns\":\"coldfusion.websocket.channels\",\"type\":\"welcome\",\"appName\":\"wstest\",\"authKey\":\"" + init.group(1)
                    + "\",\"subscribeTo\":\"news\"}", true).get();
            assertTrue(received.poll(10, TimeUnit.SECONDS).contains("\"reqType\":\"welcome\""));
            assertTrue(received.poll(10, TimeUnit.SECONDS).contains("\"channelssubscribedto\":\"news\""));
            http.send(HttpRequest.newBuilder(URI.create(base + "publish.cfm")).build(), HttpResponse.BodyHandlers.ofString());
            assertEquals("{\"publisherid\":\"0\",\"data\":\"hello\",\"type\":\"data\",\"channelname\":\"news\"}", received.poll(10, TimeUnit.SECONDS));
            socket.abort();
        } finally {
            tomcat.stop();
            tomcat.destroy();
            Files.write(config.toPath(), built);
            publish.delete();
            page.delete();
            app.delete();
            dir.delete();
        }
    }

    private static int freePort() throws Exception {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }
}
