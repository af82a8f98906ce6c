/*
 * Runs the Compiler main in a child JVM with the test classpath, passing a missing file before a
 * valid one. The exit code is 1 because of the missing file, yet the output also has a line for
 * a.cfm, so one bad argument does not stop the rest.
 */
package coldfusion.tools;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** cfcompile from the shell: a missing file is reported and the other files are still compiled. */
class CompilerTest {

    @Test
    void missingFileIsReportedAndTheRestCompiled(@TempDir Path dir) throws Exception {
        Files.writeString(dir.resolve("a.cfm"), "<cfoutput>#1+2#</cfoutput>");
        // Surefire's class path when it is set, otherwise this JVM's.
        String classpath = System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"));
        Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp", classpath,
                "coldfusion.tools.Compiler", "-d", dir.resolve("out").toString(), dir.resolve("nosuch.cfm").toString(),
                dir.resolve("a.cfm").toString()).redirectErrorStream(true).start();
        String output = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertEquals(1, p.waitFor(), output);
        assertTrue(output.contains("nosuch.cfm: no such file") && output.contains("a.cfm: [cfa2ecfm"), output);
    }
}
