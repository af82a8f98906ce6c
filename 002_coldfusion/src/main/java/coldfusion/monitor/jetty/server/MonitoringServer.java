/*
 * One shared instance; its methods synchronize on it, so start, stop and the queries all see a
 * single server field. startServer does nothing once a server is set, and the field is set only
 * after start succeeds, so a failed start can be tried again. getPort reports the port actually
 * bound, which is the one chosen when the configured port is 0.
 */
package coldfusion.monitor.jetty.server;

import coldfusion.monitor.jetty.xml.JettyXmlHandler;
import coldfusion.server.ServiceFactory;

import java.io.File;

import org.mortbay.jetty.Server;
import org.mortbay.jetty.bio.SocketConnector;
import org.mortbay.jetty.servlet.Context;
import org.mortbay.jetty.servlet.ServletHolder;

/**
 * The server monitor's own listener: an embedded Jetty serving MonitoringServlet on the connector
 * port of jetty/etc/jetty.xml under the server root (DEFAULT_PORT without that file; 0 takes a
 * free port). The monitoring service starts it when its own server is enabled; the server stops
 * it when it stops.
 */
public class MonitoringServer {

    private static final MonitoringServer instance = new MonitoringServer();

    private static final int DEFAULT_PORT = 5500;

    private Server server;

    public static MonitoringServer getInstance() {
        return instance;
    }

    public synchronized void startServer() throws Exception {
        if (server != null)
            return;
        File jettyXml = new File(ServiceFactory.getRuntimeService().getRootDir(), "jetty/etc/" + MonitoringServerSettings.JETTY_XML);
        SocketConnector connector = new SocketConnector();
        // The port text is trimmed and parsed; a non-numeric value throws NumberFormatException
        // out of startServer, and no server is kept.
        connector.setPort(jettyXml.exists() ? Integer.parseInt(JettyXmlHandler.getInstance(jettyXml).getPortValue().trim()) : DEFAULT_PORT);
        Server s = new Server();
        s.addConnector(connector);
        // A session-enabled context at the root path sends every path to one MonitoringServlet.
        new Context(s, MonitoringServerSettings.SLASH, Context.SESSIONS).addServlet(new ServletHolder(new MonitoringServlet()), "/*");
        s.start();
        server = s;
    }

    public synchronized boolean isRunning() {
        return server != null && server.isStarted();
    }

    public synchronized int getPort() {
        // Before start or after stop this returns DEFAULT_PORT rather than a bound port.
        return server != null ? server.getConnectors()[0].getLocalPort() : DEFAULT_PORT;
    }

    public String getProtocol() {
        return "http";
    }

    public synchronized void stopServer() throws Exception {
        if (server != null)
            server.stop();
        server = null;
    }
}
