/*
 * Boots the embedded Tomcat through Launcher on port "0", so the system chooses a free port. The
 * test reaches the startup servlet through the container tree and checks that it holds its
 * service. It also checks that every ServiceFactory accessor returns an object, that the license
 * is the developer edition, that the runtime reports 50 request handlers and that the root URL
 * answers. Stopping and then destroying the server in finally leaves the JVM free for other tests
 * to start their own.
 */
package com.adobe.coldfusion.launcher;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import coldfusion.server.ServiceFactory;
import coldfusion.server.j2ee.CFStartUpServlet;
import coldfusion.server.tomcat.RuntimeHelper;

import java.net.HttpURLConnection;
import java.net.URL;

import org.apache.catalina.Container;
import org.apache.catalina.Wrapper;
import org.apache.catalina.startup.Tomcat;
import org.junit.jupiter.api.Test;

class LauncherTest {

    @Test
    void startsTheServerAndItsServices() throws Exception {
        Tomcat tomcat = Launcher.start("0");
        try {
            // The host's first child is taken as the web application context, and the startup
            // servlet is found in it by name.
            Container webapp = tomcat.getHost().findChildren()[0];
            CFStartUpServlet startup = (CFStartUpServlet) ((Wrapper) webapp.findChild("CFStartUpServlet")).getServlet();
            assertNotNull(startup.getCFService());

            assertNotNull(ServiceFactory.getLoggingService());
            assertNotNull(ServiceFactory.getLicenseService());
            assertNotNull(ServiceFactory.getSecurityService());
            assertNotNull(ServiceFactory.getSchedulerService());
            assertNotNull(ServiceFactory.getWatchService());
            assertNotNull(ServiceFactory.getDataSourceService());
            assertNotNull(ServiceFactory.getRuntimeService());
            assertNotNull(ServiceFactory.getMailSpoolService());
            assertNotNull(ServiceFactory.getCronService());
            assertNotNull(ServiceFactory.getRegistryService());
            assertNotNull(ServiceFactory.getClientScopeService());
            assertNotNull(ServiceFactory.getMetricsService());
            assertNotNull(ServiceFactory.getXmlRpcService());
            assertNotNull(ServiceFactory.getArchiveDeployService());
            assertNotNull(ServiceFactory.getDocumentService());
            assertNotNull(ServiceFactory.getDotNetService());
            // no serial number: the developer edition, neither standard nor enterprise
            assertTrue(ServiceFactory.getLicenseService().isDeveloper());
            assertFalse(ServiceFactory.getLicenseService().isStandard());
            // the standalone runtime reads the request threads from the server root's server.xml
            assertEquals(50, ((RuntimeHelper) ServiceFactory.getRuntimeService()).getActiveHandlers());

            int port = tomcat.getConnector().getLocalPort();
            HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/").openConnection();
            // Any status code passes; the check is only that the connector answers HTTP, not what
            // the root page returns.
            assertTrue(connection.getResponseCode() > 0);
        } finally {
            tomcat.stop();
            tomcat.destroy();
        }
    }
}
