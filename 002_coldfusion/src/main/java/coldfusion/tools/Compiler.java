/*
 * Reads the command line, then walks each named path depth-first, handing every template to
 * NeoTranslator with one shared CompilerContext and writing each resulting class into the output
 * folder. Missing paths and parse errors are counted across the whole run rather than stopping it,
 * and main turns that count into the exit status once every argument has been handled.
 */
package coldfusion.tools;

import coldfusion.compiler.NeoTranslator;
import coldfusion.compiler.ParseException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.Map;

/**
 * cfcompile: translates CFML templates to class files ahead of time.
 * Usage: Compiler [-d outputDir] file-or-directory... Directories are searched for .cfm and .cfc
 * files. A template that does not translate is reported with its line; the exit code is then 1.
 */
public class Compiler {
    private File outputDir = new File(".");
    /**
     * One context serves every translation in the run, so state one translation leaves in it is
     * seen by the later ones.
     */
    private final CompilerContext application = new CompilerContext();
    /**
     * Counts missing paths and templates that failed to parse; main exits with 1 when it is
     * nonzero.
     */
    private int failures;

    /**
     * The path recorded in a page class as its source. Administrator pages are translated in
     * place here, so every path is kept as it is.
     */
    public static String removeAndGetBuildPathIfAdminPage(String path) {
        // Returns the argument unchanged, null included.
        return path;
    }

    public static void main(String[] args) throws IOException {
        Compiler compiler = new Compiler();
        int i = 0;
        // -d is recognised only as the first argument with a value after it; a lone "-d" is taken
        // as a file name and reported as missing.
        if (args.length > 1 && args[0].equals("-d")) {
            compiler.outputDir = new File(args[1]);
            i = 2;
        }
        // With no file or folder left after the options, usage is printed and the exit status is
        // 2, distinct from the 0 or 1 of a finished run.
        if (i >= args.length) {
            System.err.println("usage: Compiler [-d outputDir] file-or-directory...");
            System.exit(2);
        }
        for (; i < args.length; i++) {
            compiler.compile(new File(args[i]));
        }
        System.exit(compiler.failures == 0 ? 0 : 1);
    }

    private void compile(File file) throws IOException {
        if (file.isDirectory()) {
            File[] files = file.listFiles();
            // listFiles gives null for an unreadable folder, which is then skipped without
            // counting a failure.
            for (int i = 0; files != null && i < files.length; i++) {
                String name = files[i].getName().toLowerCase();
                // Subfolders are always entered, and files are kept by extension without regard to
                // case, so "Index.CFM" is compiled; paths named on the command line skip this
                // filter.
                if (files[i].isDirectory() || name.endsWith(".cfm") || name.endsWith(".cfc")) {
                    compile(files[i]);
                }
            }
            return;
        }
        // Reached for a named path that is neither a folder nor a regular file, such as one that
        // does not exist.
        if (!file.isFile()) {
            failures++;
            System.err.println(file.getPath() + ": no such file");
            return;
        }
        try {
            // The result maps each class name to that class's bytes and may hold several entries.
            Map classes = new NeoTranslator(application).translate(file);
            // The folder is created only after a translation succeeds, so a run where every
            // template fails creates nothing.
            outputDir.mkdirs();
            for (Iterator it = classes.entrySet().iterator(); it.hasNext();) {
                Map.Entry e = (Map.Entry) it.next();
                // Each class goes to <name>.class directly in outputDir, replacing any file of
                // that name; try-with-resources closes the stream even when the write fails.
                try (OutputStream out = new FileOutputStream(new File(outputDir, e.getKey() + ".class"))) {
                    out.write((byte[]) e.getValue());
                }
            }
            System.out.println(file.getPath() + ": " + classes.keySet());
        } catch (ParseException pex) {
            failures++;
            System.err.println(file.getPath() + ":" + pex.getLine() + ": " + pex.getMessage());
        }
    }
}
