/*
 * Starts an embedded Tomcat on the server's web application; main then keeps the JVM alive until
 * the server stops. start resolves the web application folder and sets coldfusion.home if it is
 * unset. It then reads the port and thread count from that home's server.xml and configures and
 * starts Tomcat. The tests call start directly with port 0.
 */
package com.adobe.coldfusion.launcher;

import java.io.File;

import org.apache.catalina.connector.Connector;
import org.apache.catalina.startup.Tomcat;

/**
 * Start of the standalone server: an embedded Tomcat serving the web application whose
 * WEB-INF/web.xml starts the server (coldfusion.server.j2ee.CFStartUpServlet). The server root
 * lies in the web application at WEB-INF/cfroot and is the "coldfusion.home" of this JVM; its
 * runtime/conf/server.xml gives the port and the request threads.
 *
 * Usage: Launcher [port [web application folder]]. A port of 0 takes any free port. The web
 * application defaults to the folder "webapp" beside the classes of this program, where the
 * build lays it out.
 */
public class Launcher {

    public static void main(String[] args) throws Exception {
        final Tomcat tomcat = start(args);
        // The hook stops Tomcat when the JVM exits, while await below blocks the main thread until
        // the server stops.
        Runtime.getRuntime().addShutdownHook(new Thread() {
            public void run() {
                try {
                    tomcat.stop();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        tomcat.getServer().await();
    }

    public static Tomcat start(String... args) throws Exception {
        File webapp = args.length > 1 ? new File(args[1]) : defaultWebapp();
        // The path is made canonical so the home derived from it is absolute.
        webapp = webapp.getCanonicalFile();
        // An explicit -Dcoldfusion.home wins. Otherwise the first start in the JVM sets it, and
        // later starts in the same JVM, as in the tests, reuse that value.
        if (System.getProperty("coldfusion.home") == null) {
            System.setProperty("coldfusion.home", new File(webapp, "WEB-INF/cfroot").getPath());
        }
        String home = System.getProperty("coldfusion.home");
        ServerConfigParser config = new ServerConfigParser(home + "/runtime/conf/server.xml");
        config.parse();

        Tomcat tomcat = new Tomcat();
        tomcat.setBaseDir(home + "/runtime");
        // A non-numeric first argument makes parseInt throw NumberFormatException before Tomcat
        // starts. "0" asks for any free port, which getConnector().getLocalPort() reads back.
        tomcat.setPort(args.length > 0 ? Integer.parseInt(args[0]) : config.getPort());
        Connector connector = tomcat.getConnector();
        connector.setProperty("maxThreads", String.valueOf(config.getMaxThreads()));
        // The empty context path puts the web application at the server root, so pages are reached
        // as /page.cfm.
        tomcat.addWebapp("", webapp.getPath());
        tomcat.start();
        return tomcat;
    }

    private static File defaultWebapp() throws Exception {
        // For example, classes loaded from .../target/classes give .../target/webapp.
        File classes = new File(Launcher.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        return new File(classes.getParentFile(), "webapp");
    }
}
