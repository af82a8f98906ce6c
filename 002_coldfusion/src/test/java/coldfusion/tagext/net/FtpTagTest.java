/*
 * Runs cfftp tags against an Apache FtpServer on loopback, started once per class with the single
 * user "cf" whose home is a temp folder, and one secure tag against an Apache SSHD server. The ftp
 * helper builds each FtpTag on one shared page context with connection name "c1", so an "open"
 * leaves a connection that later tags reuse until "close". Each tag's result struct is read back
 * from the page attribute "cfftp". The first test's steps therefore depend on running in order.
 */
package coldfusion.tagext.net;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import coldfusion.sql.QueryTable;
import coldfusion.tagext.TagPages;

import java.io.File;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import javax.servlet.jsp.PageContext;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.Authority;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** cfftp against an FTP server on loopback: a named connection used by several tags; and secure cfftp against an SSH server. */
class FtpTagTest {
    @TempDir
    static Path dir;
    static FtpServer server;
    static int port;
    static PageContext page;

    @BeforeAll
    static void start() throws Throwable {
        // Binding port 0 lets the OS pick a free port, which is released at once for the FTP
        // listener to take.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        Files.createDirectories(dir.resolve("home"));
        FtpServerFactory factory = new FtpServerFactory();
        ListenerFactory listener = new ListenerFactory();
        listener.setServerAddress("127.0.0.1");
        listener.setPort(port);
        factory.addListener("default", listener.createListener());
        BaseUser user = new BaseUser();
        user.setName("cf");
        user.setPassword("secret");
        user.setHomeDirectory(dir.resolve("home").toString());
        // Without write permission putFile could not store into the home folder.
        user.setAuthorities(Collections.<Authority>singletonList(new WritePermission()));
        factory.setUserManager(new PropertiesUserManagerFactory().createUserManager());
        factory.getUserManager().save(user);
        server = factory.createServer();
        server.start();

        // One page context for every tag, so named connections and result attributes carry over
        // between calls.
        page = TagPages.page(null);
    }

    @AfterAll
    static void stop() {
        server.stop();
    }

    /**
     * attributes alternate names and values, so their count must be even; an unknown name throws.
     * stoponerror false makes a failed action report in the cfftp struct instead of throwing.
     * Server, port, login and passive mode are set only for "open"; other actions rely on the
     * stored connection.
     */
    private static Map ftp(String action, String... attributes) throws Exception {
        FtpTag tag = new FtpTag();
        tag.setPageContext(page);
        tag.setAction(action);
        tag.setConnection("c1");
        tag.setStoponerror(false);
        for (int i = 0; i < attributes.length; i += 2) {
            String value = attributes[i + 1];
            switch (attributes[i]) {
            case "directory": tag.setDirectory(value); break;
            case "name": tag.setName(value); break;
            case "localfile": tag.setLocalfile(value); break;
            case "remotefile": tag.setRemotefile(value); break;
            default: throw new IllegalArgumentException(attributes[i]);
            }
        }
        if ("open".equals(action)) {
            tag.setServer("127.0.0.1");
            tag.setPort(port);
            tag.setUsername("cf");
            tag.setPassword("secret");
            tag.setPassive(true);
        }
        tag.doStartTag();
        // doStartTag runs the action; its outcome is the struct it stores under "cfftp".
        return (Map) page.getAttribute("cfftp");
    }

    @Test
    void filesGoUpAndComeBackOverANamedConnection() throws Exception {
        File local = dir.resolve("hello.txt").toFile();
        Files.write(local.toPath(), "hello".getBytes(StandardCharsets.UTF_8));
        assertEquals(Boolean.TRUE, ftp("open").get("Succeeded"));
        assertEquals(Boolean.TRUE, ftp("putFile", "localfile", local.getPath(), "remotefile", "up.txt").get("Succeeded"));

        // The listing goes into a query under the name given; column 1 is expected to hold the
        // file name and column 2 its path.
        assertEquals(Boolean.TRUE, ftp("listDir", "directory", "/", "name", "files").get("Succeeded"));
        QueryTable files = (QueryTable) page.getAttribute("files");
        assertEquals(1, files.getRowCount());
        assertEquals("up.txt", files.getField(1, 1));
        assertEquals("/up.txt", files.getField(1, 2));

        File back = dir.resolve("back.txt").toFile();
        assertEquals(Boolean.TRUE, ftp("getFile", "remotefile", "up.txt", "localfile", back.getPath()).get("Succeeded"));
        assertEquals("hello", new String(Files.readAllBytes(back.toPath()), StandardCharsets.UTF_8));

        // A missing directory gives Succeeded false and the server's reply code 550 as ErrorCode.
        Map missing = ftp("changeDir", "directory", "/nowhere");
        assertEquals(Boolean.FALSE, missing.get("Succeeded"));
        assertEquals(550, ((Number) missing.get("ErrorCode")).intValue());

        assertEquals(Boolean.TRUE, ftp("close").get("Succeeded"));
        // Closing removes the named connection from the page's attributes.
        assertTrue(page.getAttribute("c1") == null);
    }

    @Test
    void sftpWithAWrongFingerprintSendsNoCredentials() throws Exception {
        // Counts password checks; the authenticator accepts every login, so only this count shows
        // whether credentials were sent.
        AtomicInteger logins = new AtomicInteger();
        // the server keeps to the JDK's crypto: the old BouncyCastle on the class path has no curves it asks for
        System.setProperty("org.apache.sshd.security.provider.BC.enabled", "false");
        SshServer ssh = SshServer.setUpDefaultServer();
        ssh.setHost("127.0.0.1");
        ssh.setKeyPairProvider(new SimpleGeneratorHostKeyProvider());
        ssh.setPasswordAuthenticator((user, password, session) -> logins.incrementAndGet() > 0);
        ssh.start();
        try {
            FtpTag tag = new FtpTag();
            tag.setPageContext(page);
            tag.setAction("open");
            tag.setConnection("s1");
            tag.setSecure(true);
            tag.setServer("127.0.0.1");
            tag.setPort(ssh.getPort());
            tag.setUsername("cf");
            tag.setPassword("secret");
            // The fingerprint cannot match the key the server generates; the tag is expected to
            // throw "Fingerprint mismatch" before any password is sent, leaving logins at 0.
            tag.setFingerPrint("00:11:22:33:44:55:66:77:88:99:aa:bb:cc:dd:ee:ff");
            assertTrue(assertThrows(RuntimeException.class, tag::doStartTag).getMessage().contains("Fingerprint mismatch"));
            assertEquals(0, logins.get());
        } finally {
            // Stops the SSH server at once instead of waiting for sessions to close.
            ssh.stop(true);
        }
    }
}
