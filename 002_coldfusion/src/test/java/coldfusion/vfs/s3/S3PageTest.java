/*
 * Starts an in-memory S3 endpoint on a free local port, sends the webapp's JetS3t client to it,
 * copies a test page into the webapp, boots the embedded server and checks what the page prints.
 * The jclouds transient blob store holds the objects. S3Proxy serves them over HTTP with no
 * request signing. The proxy must be running before its port is written into jets3t.properties,
 * and both files exist before the server starts. The finally block stops the server, deletes the
 * two files and only then stops the proxy and closes the store, leaving the webapp as it was.
 */
package coldfusion.vfs.s3;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adobe.coldfusion.launcher.Launcher;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.apache.catalina.startup.Tomcat;
import org.gaul.s3proxy.AuthenticationType;
import org.gaul.s3proxy.S3Proxy;
import org.jclouds.ContextBuilder;
import org.jclouds.blobstore.BlobStoreContext;
import org.junit.jupiter.api.Test;

/** s3:// files and the store functions from a page, against an S3 server on this machine. */
class S3PageTest {

    @Test
    void filesFoldersMetadataAndAclFromAPage() throws Exception {
        BlobStoreContext store = ContextBuilder.newBuilder("transient").credentials("AKID", "SECRET").build(BlobStoreContext.class);
        // Port 0 lets the system pick a free port; s3.getPort() later reports the one actually
        // bound, which goes into the settings file.
        S3Proxy s3 = S3Proxy.builder().blobStore(store.getBlobStore()).awsAuthentication(AuthenticationType.NONE, null, null)
                .endpoint(URI.create("http://127.0.0.1:0")).build();
        s3.start();
        // The webapp folder sits next to the jar or class folder that holds Launcher, so the files
        // are written into the tree the server serves.
        File webapp = new File(new File(Launcher.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getParentFile(), "webapp");
        File page = new File(webapp, "s3pagetest.cfm");
        File settings = new File(webapp, "WEB-INF/cfroot/lib/jets3t.properties");
        Files.copy(Path.of("src/test/resources/connectors/s3.cfm"), page.toPath());
        // Plain HTTP and path-style bucket addressing, since the local endpoint has no TLS and no
        // host name per bucket.
        Files.writeString(settings.toPath(), "s3service.s3-endpoint=127.0.0.1\ns3service.s3-endpoint-http-port=" + s3.getPort()
                + "\ns3service.https-only=false\ns3service.disable-dns-buckets=true\n");
        Tomcat tomcat = Launcher.start("0");
        try {
            HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + tomcat.getConnector().getLocalPort() + "/s3pagetest.cfm").openConnection();
            assertEquals(200, c.getResponseCode());
            // Runs of whitespace collapse to one space so the checks below do not depend on the
            // page's line breaks or indentation.
            String body = new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8).replaceAll("\\s+", " ");
            // Each assertion passes the whole body as its message, so a failure shows everything
            // the page printed.
            assertTrue(body.contains("read=first note; opened=second note!;"), body);
            assertTrue(body.contains("list=notes/a.txt,notes/b.txt;"), body);
            assertTrue(body.contains("dir=true; list2=notes/a.txt,notes/archive,notes/b.txt; root=notes;"), body);
            assertTrue(body.contains("meta=COLOR,content_length,content_type,"), body);
            assertTrue(body.contains("acl=2 all:READ "), body);
            assertTrue(body.contains("badacl=The permission fly is not valid"), body);
            assertTrue(body.contains("missing=File operation: path=s3://AKID:SECRET@cfbucket/notes/missing.txt"), body);
            assertTrue(body.contains("renamed=third note,false;copied=third note;"), body);
            assertTrue(body.contains("left=;"), body);
        } finally {
            tomcat.stop();
            tomcat.destroy();
            page.delete();
            settings.delete();
            s3.stop();
            store.close();
        }
    }
}
