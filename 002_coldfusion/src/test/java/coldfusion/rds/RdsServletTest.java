/*
 * Sends RDS commands to an embedded server through /CFIDE/main/ide in the same length-prefixed
 * form an IDE uses, then decodes the answers into string lists. start replaces password.properties
 * so the RDS password is known, and stop restores it. Each test works in its own temporary
 * directory. The package-visible rds overload takes a port, so the debugger test can reuse it
 * against a server in another process.
 */
package coldfusion.rds;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adobe.coldfusion.launcher.Launcher;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.ArrayList;
import java.util.List;

import org.apache.catalina.startup.Tomcat;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** RDS requests sent to the started server as an IDE sends them, through the front servlet of web.xml. */
class RdsServletTest {
    private static Tomcat tomcat;
    /**
     * Path of password.properties, kept so stop can write the saved text back.
     */
    private static Path passwords;
    /**
     * Original contents of password.properties.
     */
    private static String savedPasswords;

    @TempDir
    Path dir;

    @BeforeAll
    static void start() throws Exception {
        File webapp = new File(new File(Launcher.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getParentFile(), "webapp");
        passwords = webapp.toPath().resolve("WEB-INF/cfroot/lib/password.properties");
        savedPasswords = Files.readString(passwords);
        // The administrator password is empty, and the RDS password is stored unencrypted.
        Files.writeString(passwords, "password=\nrdspassword=rdssecret\nencrypted=false\n");
        tomcat = Launcher.start("0");
    }

    @AfterAll
    static void stop() throws Exception {
        tomcat.stop();
        tomcat.destroy();
        Files.writeString(passwords, savedPasswords);
    }

    @Test
    void browsesReadsWritesAndListsTables() throws Exception {
        Path file = dir.resolve("a.txt");
        // WRITE answers with no strings.
        assertEquals(List.of(), rds("FILEIO", "rdssecret", file.toString(), "WRITE", "hello"));
        assertEquals(List.of("hello"), rds("FILEIO", "rdssecret", file.toString(), "READ"));
        Files.createDirectory(dir.resolve("sub"));
        List<String> entries = rds("BROWSEDIR", "rdssecret", dir.toString());
        // A file entry begins with F, its name and its size in bytes: "hello" is 5 bytes. Its
        // fourth string is not checked, and the directory entry that follows begins at index 4
        // with D and its name.
        assertEquals(List.of("F", "a.txt", "5"), entries.subList(0, 3));
        assertEquals(List.of("D", "sub"), entries.subList(4, 6));

        // DB_CLOSE_DELAY=-1 keeps the in-memory database alive after this connection closes. The
        // server runs in this JVM and can see the table through the ormexample data source.
        try (Connection c = DriverManager.getConnection("jdbc:h2:mem:ormexample;DB_CLOSE_DELAY=-1", "sa", "")) {
            c.createStatement().execute("CREATE TABLE rdsitems (id INT)");
        }
        assertTrue(rds("DBFUNCS", "rdssecret", "DSNINFO").contains("ormexample"));
        // H2 stores unquoted identifiers in upper case, so the table appears as RDSITEMS.
        assertTrue(rds("DBFUNCS", "rdssecret", "TABLEINFO", "ormexample").contains("RDSITEMS"));

        assertEquals(List.of("ERROR", "The RDS password is not valid."), rds("BROWSEDIR", "wrong", dir.toString()));
        String none = dir.resolve("none.txt").toString();
        // A missing file gives ERROR followed by the message that names its full path.
        assertEquals(List.of("ERROR", "The file " + none + " does not exist."), rds("FILEIO", "rdssecret", none, "READ"));
    }

    @Test
    void securityAnalyzerFindsUnparameterizedQueryAndUnencodedOutput() throws Exception {
        Files.writeString(dir.resolve("page.cfm"), "<cfquery name=\"q\" datasource=\"ormexample\">\n"
                + "SELECT * FROM items WHERE id = #url.id#\n</cfquery>\n<cfoutput>Hello #url.x#</cfoutput>\n");
        String json = rds("SECURITYANALYZER", "rdssecret", dir.toString(), "true").get(0);
        assertTrue(json.contains("\"status\":\"success\""), json);
        // Each finding carries its error key, an endline of -1 and the offending expression in
        // upper case.
        assertTrue(json.contains("\"errorkey\":\"sqlinjection\",\"endline\":-1,\"vulnerablecode\":\"URL.ID\""), json);
        assertTrue(json.contains("\"errorkey\":\"xssattack\",\"endline\":-1,\"vulnerablecode\":\"URL.X\""), json);
    }

    @Test
    void securityAnalyzerFindsFilePathFromRequestNotPageConstants() throws Exception {
        // Only the include of url.page is request-derived. p is a constant set in the page, so its
        // include, fileRead and output must not be reported.
        Files.writeString(dir.resolve("inc.cfm"), "<cfinclude template=\"#url.page#\">\n<cfset p = \"a.txt\">\n"
                + "<cfinclude template=\"#p#\">\n<cfset x = fileRead(p)>\n<cfoutput>#p#</cfoutput>\n");
        String json = rds("SECURITYANALYZER", "rdssecret", dir.toString(), "true").get(0);
        assertTrue(json.contains("\"errorkey\":\"fileinjection\""), json);
        // Splitting on "errorkey" gives 2 parts only when the key occurs once, so exactly one
        // finding is allowed.
        assertEquals(2, json.split("\"errorkey\"").length, json);
    }

    /** Sends the command with its arguments, user and password; the answer's strings, or "ERROR" and the message. */
    private static List<String> rds(String command, String password, String... args) throws Exception {
        return rds(tomcat.getConnector().getLocalPort(), command, password, args);
    }

    /**
     * The body is the string count followed by each string as its UTF-8 byte length, a colon and
     * its bytes. The arguments come first, then the user "admin" and the password. For example,
     * args ["x"] and password "p" give "3:1:x5:admin1:p".
     */
    static List<String> rds(int port, String command, String password, String... args) throws Exception {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        List<String> strings = new ArrayList<>(List.of(args));
        strings.add("admin");
        strings.add(password);
        body.write((strings.size() + ":").getBytes(StandardCharsets.US_ASCII));
        for (String s : strings) {
            byte[] b = s.getBytes(StandardCharsets.UTF_8);
            body.write((b.length + ":").getBytes(StandardCharsets.US_ASCII));
            body.write(b);
        }
        // The command name travels in the query string; only the arguments go in the body.
        URL url = new URL("http://127.0.0.1:" + port + "/CFIDE/main/ide?command=" + command);
        HttpURLConnection c = (HttpURLConnection) url.openConnection();
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/octet-stream");
        try (OutputStream out = c.getOutputStream()) {
            body.writeTo(out);
        }
        // For status 400 or higher the body is read from the error stream, so error answers are
        // still decoded.
        InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream();
        // ISO-8859-1 maps each byte to one char, so the byte lengths in the answer can be used
        // directly as string indexes.
        String answer = new String(in.readAllBytes(), StandardCharsets.ISO_8859_1);
        List<String> result = new ArrayList<>();
        int colon = answer.indexOf(':');
        int count = Integer.parseInt(answer.substring(0, colon));
        // A negative count marks an error: one string, the message, follows, and the result puts
        // "ERROR" before it.
        if (count < 0) {
            result.add("ERROR");
            count = 1;
        }
        for (int i = 0, pos = colon + 1; i < count; i++) {
            colon = answer.indexOf(':', pos);
            int length = Integer.parseInt(answer.substring(pos, colon));
            // The chars are turned back into their original bytes and decoded as UTF-8. For
            // example, "2:1:a2:bc" yields ["a", "bc"].
            result.add(new String(answer.substring(colon + 1, colon + 1 + length).getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
            pos = colon + 1 + length;
        }
        return result;
    }
}
