/*
 * Calls CfinfoMain.main in-process with System.out captured into a buffer. The stream is restored
 * in finally, and CRLF is turned into LF so the expected text holds on every platform. The second
 * test points CFUSION_HOME at a temp install and clears it afterwards.
 */
package coldfusion.tools;

import static org.junit.jupiter.api.Assertions.assertEquals;

import coldfusion.Version;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CfinfoMainTest {
    private static String run(String... args) {
        PrintStream old = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buf, true));
        try {
            CfinfoMain.main(args);
        } finally {
            System.setOut(old);
        }
        return buf.toString().replace("\r\n", "\n");
    }

    @Test
    void printsVersionInfoAndBaseInfo() {
        String product = Version.getProductName();
        assertEquals("2016,0,0,1\n" + product + " 2016,0,0,1 (14 Dec 2024)\n\n" + product
                + " Base Version: 2016,0,0,1\n", run("-version", "-info", "-baseinfo"));
    }

    @Test
    void versionCarriesTheUpdateLevelOfTheInstallation(@TempDir Path root) throws Exception {
        File updates = root.resolve("lib/updates").toFile();
        updates.mkdirs();
        Files.write(new File(updates, "update-2.jar").toPath(), new byte[0]);
        Files.write(new File(updates, "update-11.jar").toPath(), new byte[0]);
        Files.write(new File(updates, "readme-99.txt").toPath(), new byte[0]);
        System.setProperty("CFUSION_HOME", root.toString());
        try {
            // Only update-N.jar files count, and N is compared as a number: 11 beats 2 although it
            // sorts first as text, and readme-99.txt is ignored, so the third field becomes 11.
            assertEquals("2016,0,11,1\n", run("-version"));
        } finally {
            System.clearProperty("CFUSION_HOME");
        }
    }
}
