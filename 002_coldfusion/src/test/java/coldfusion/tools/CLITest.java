/*
 * Runs CLI in a child JVM as a shell user would. The test builds an install tree from copies of
 * the shipped lib files plus a cfcli.jar holding only CLI.class, then runs a template from its own
 * folder. The first run checks the output and exit code 0 of a working template. The second checks
 * exit code 1 and the message for a missing one.
 */
package coldfusion.tools;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** cfcli from the shell: CLI in <root>/lib, a .cfm given by relative path, its arguments in the CLI scope. */
class CLITest {

    @Test
    void runsATemplateWithItsArguments(@TempDir Path dir) throws Exception {
        File classes = new File(CLI.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        File lib = new File(dir.toFile(), "cf/lib");
        lib.mkdirs();
        for (File f : new File(classes.getParentFile(), "webapp/WEB-INF/cfroot/lib").listFiles(File::isFile)) {
            Files.copy(f.toPath(), new File(lib, f.getName()).toPath());
        }
        File jar = new File(lib, "cfcli.jar");
        // The jar goes first on the classpath, so CLI is loaded from cf/lib, the layout it expects
        // for its root.
        try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar))) {
            out.putNextEntry(new ZipEntry("coldfusion/tools/CLI.class"));
            out.write(Files.readAllBytes(new File(classes, "coldfusion/tools/CLI.class").toPath()));
        }
        File pages = new File(dir.toFile(), "pages");
        pages.mkdirs();
        // The expected output is 2 bar foo: the text before cfoutput is not printed, cli.name
        // comes from name=bar, and cli[1] comes from the first bare argument.
        Files.writeString(new File(pages, "hello.cfm").toPath(), "ignored <cfoutput>#1+1# #cli.name# #cli[1]#</cfoutput>");

        String classpath = jar + File.pathSeparator + System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"));
        Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp", classpath,
                "coldfusion.tools.CLI", "hello.cfm", "foo", "name=bar", "-outputdir=" + dir.resolve("classes"),
                "-logdir=" + dir.resolve("logs")).directory(pages).redirectError(ProcessBuilder.Redirect.INHERIT).start();
        String output = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertEquals(0, p.waitFor());
        assertEquals("2 bar foo", output);

        File missing = new File(pages, "nosuch.cfm");
        p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp", classpath, "coldfusion.tools.CLI",
                missing.getPath(), "-outputdir=" + dir.resolve("classes"), "-logdir=" + dir.resolve("logs")).redirectErrorStream(true).start();
        output = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertEquals(1, p.waitFor());
        assertTrue(output.contains("template " + missing + "."), output);
    }
}
