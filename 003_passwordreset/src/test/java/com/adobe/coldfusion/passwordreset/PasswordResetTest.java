/*
 * Runs PasswordReset in a child JVM with the test's class path and with root/bin as its working
 * folder. The tests place the files it edits one level up from there, in root/lib and
 * root/jetty/etc. Session reads the child's merged output one byte at a time until a prompt
 * appears, then writes one answer line. pipe instead writes every answer at once and reads until
 * the output ends. Choice 1 rewrites the admin and RDS passwords in password.properties, and
 * choice 2 stores a double SHA-256 hex hash in the jetty security.properties.
 */
package com.adobe.coldfusion.passwordreset;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedWriter;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.Properties;
import java.util.concurrent.TimeUnit;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Runs PasswordReset as its users do: a process in bin/, answering each prompt with one line. */
class PasswordResetTest {

    /**
     * A fresh temporary root for each test, so no password file carries over between runs.
     */
    @TempDir
    Path root;

    /** A running PasswordReset; each answer waits for its prompt first, as a terminal user does. */
    private final class Session {
        final Process process;
        final InputStream out;
        final StringBuilder seen = new StringBuilder();
        final BufferedWriter in;

        Session() throws IOException {
            Path bin = Files.createDirectories(root.resolve("bin"));
            process = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                    "-cp", System.getProperty("java.class.path"), PasswordReset.class.getName())
                    .directory(bin.toFile()).redirectErrorStream(true).start();
            out = process.getInputStream();
            in = new BufferedWriter(new OutputStreamWriter(process.getOutputStream()));
        }

        Session answer(String prompt, String line) throws IOException {
            waitFor(prompt);
            in.write(line + "\n");
            in.flush();
            return this;
        }

        void waitFor(String text) throws IOException {
            int from = seen.length();
            // The search starts where this wait began, so a prompt seen earlier, like the first
            // "Confirm", is not matched again.
            while (seen.indexOf(text, from) < 0) {
                int c = out.read();
                // End of output before the prompt shows up fails the test with everything printed
                // so far.
                if (c < 0) throw new AssertionError("no \"" + text + "\" in: " + seen);
                seen.append((char) c);
            }
        }

        /** All answers piped at once, as from a file: the output once the input has run out. */
        String pipe(String lines) throws Exception {
            in.write(lines);
            // Closing the writer gives the child end of input after the last line, as a redirected
            // file would.
            in.close();
            // Reads until the child closes its output, normally when it exits.
            String all = new String(out.readAllBytes());
            assertTrue(process.waitFor(20, TimeUnit.SECONDS));
            return all;
        }

        String finish(String text) throws Exception {
            waitFor(text);
            assertTrue(process.waitFor(20, TimeUnit.SECONDS));
            return seen.toString();
        }
    }

    private Properties load(Path file) throws IOException {
        Properties p = new Properties();
        try (FileReader r = new FileReader(file.toFile())) {
            p.load(r);
        }
        return p;
    }

    private static String sha256Hex(String s) throws Exception {
        // Upper-case hex of the SHA-256 digest of s's bytes; the tests apply it twice, hashing the
        // hex text of the first hash.
        return HexFormat.of().withUpperCase().formatHex(MessageDigest.getInstance("SHA-256").digest(s.getBytes()));
    }

    @Test
    void choiceOneResetsAdminAndRdsPasswords() throws Exception {
        Path file = Files.createDirectories(root.resolve("lib")).resolve("password.properties");
        // encrypted=true is there to check that the reset rewrites it as false.
        Files.writeString(file, "password=old\nrdspassword=oldrds\nencrypted=true\n");
        new Session().answer("Enter 1", "1")
                .answer("Enter new Admin Password", "ad\\min").answer("Confirm", "ad\\min")
                .answer("Enter new RDS Password", "rds").answer("Confirm", "rds")
                .finish("has been reset");
        Properties p = load(file);
        // The typed answer has one backslash; read back through Properties the value has two, so
        // the tool doubles backslashes in the value it stores.
        assertEquals("ad\\\\min", p.getProperty("password"));
        assertEquals("rds", p.getProperty("rdspassword"));
        assertEquals("false", p.getProperty("encrypted"));
    }

    @Test
    void pipedAnswersResetOnlyWhenThePasswordFileIsWritten() throws Exception {
        String answers = "1\nad\nad\nrds\nrds\n";
        // No lib folder exists yet, so the run ends in FileNotFoundException and never reports a
        // reset.
        String missing = new Session().pipe(answers);
        assertTrue(missing.contains("FileNotFoundException"), missing);
        assertFalse(missing.contains("has been reset"), missing);
        Path file = Files.createDirectories(root.resolve("lib")).resolve("password.properties");
        Files.writeString(file, "password=old\n");
        String seen = new Session().pipe(answers);
        assertTrue(seen.contains("has been reset"), seen);
        assertEquals("rds", load(file).getProperty("rdspassword"));
    }

    @Test
    void choiceTwoStoresDoubleSha256() throws Exception {
        Path file = Files.createDirectories(root.resolve("jetty/etc")).resolve("security.properties");
        Files.writeString(file, "user=admin\npassword=old\n");
        new Session().answer("Enter 1", "2")
                .answer("Admin Component(jetty) Password", "pw").answer("Confirm", "pw")
                .finish("has been reset");
        Properties p = load(file);
        assertEquals(sha256Hex(sha256Hex("pw")), p.getProperty("password"));
        // Only the password changes; the user entry is kept.
        assertEquals("admin", p.getProperty("user"));
    }

    @Test
    void invalidChoiceAndMismatchedConfirmationAreAskedAgain() throws Exception {
        Path file = Files.createDirectories(root.resolve("jetty/etc")).resolve("security.properties");
        Files.writeString(file, "password=old\n");
        // "3" brings the menu back, and so does " 2" with its leading space; only the plain "2" is
        // taken.
        String seen = new Session().answer("Enter 1", "3").answer("Enter 1", " 2")
                .answer("Enter 1", "2")
                .answer("Admin Component(jetty) Password", "a").answer("Confirm", "b")
                .answer("Re-Enter", "c").answer("Confirm", "c")
                .finish("has been reset");
        assertTrue(seen.contains("Invalid Input"));
        assertTrue(seen.contains("Passwords do not match"));
        assertEquals(sha256Hex(sha256Hex("c")), load(file).getProperty("password"));
    }
}
