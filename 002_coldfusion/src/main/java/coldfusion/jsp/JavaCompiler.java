/*
 * Runs the platform Java compiler (javax.tools) on generated sources. It also builds class paths
 * from a web application's WEB-INF. The setters configure one compile: an extra class path, output
 * directory, language level and whether sources are kept. compileClass then assembles javac
 * arguments, runs the compiler and removes sources according to the outcome.
 */
package coldfusion.jsp;

import java.io.File;

import javax.servlet.ServletContext;

/**
 * Class paths for compiling Java code generated at run time.
 */
public class JavaCompiler {

    /**
     * The web application's own classes: WEB-INF/classes and the jars in WEB-INF/lib.
     */
    public static String createClasspath(ServletContext context) {
        StringBuilder path = new StringBuilder();
        String classes = context.getRealPath("/WEB-INF/classes");
        // getRealPath gives null when the resource isn't on disk, for example in a packed WAR;
        // that part is then skipped.
        if (classes != null && new File(classes).isDirectory()) {
            path.append(classes);
        }
        String lib = context.getRealPath("/WEB-INF/lib");
        // listFiles gives null when the directory is missing, and the jar order is whatever the
        // file system returns.
        File[] jars = lib == null ? null : new File(lib).listFiles((dir, name) -> name.endsWith(".jar"));
        if (jars != null) {
            for (File jar : jars) {
                // Separators go only between entries. With both present on Unix, the result is
                // like "…/classes:…/lib/a.jar:…/lib/b.jar".
                if (path.length() > 0) {
                    path.append(File.pathSeparatorChar);
                }
                path.append(jar.getPath());
            }
        }
        return path.toString();
    }

    /**
     * The class path of the server itself.
     */
    public String getClasspath() {
        return System.getProperty("java.class.path");
    }

    /**
     * Extra class path placed before the server's own.
     */
    private String classpath;
    private String outputDirectory;
    private boolean saveJava = true;
    private String compilerSpec;

    public void setClasspath(String classpath) {
        this.classpath = classpath;
    }

    public void setOutputDirectory(String outputDirectory) {
        this.outputDirectory = outputDirectory;
    }

    /** "true" keeps the source files after compiling. */
    public void setSaveJava(String saveJava) {
        // Anything but "true" in any case, null included, turns keeping sources off.
        this.saveJava = Boolean.valueOf(saveJava).booleanValue();
    }

    /** The Java language level to compile for, e.g. "1.8"; null for the running one. */
    public void setCompilerSpec(String compilerSpec) {
        this.compilerSpec = compilerSpec;
    }

    /**
     * Compiles the source files (paths) into the output directory with the server's class path
     * and the one set. A compile error throws with the compiler's messages; with deleteOnError
     * the sources are removed then.
     */
    public void compileClass(java.util.List files, boolean deleteOnError) throws java.io.IOException {
        javax.tools.JavaCompiler compiler = javax.tools.ToolProvider.getSystemJavaCompiler();
        // The compiler is null when the server runs on a JRE without javac.
        if (compiler == null) {
            throw new java.io.IOException("No Java compiler is available to this server (a JDK is needed).");
        }
        String cp = getClasspath();
        if (classpath != null && classpath.length() > 0) {
            // The set class path comes first, so its classes take precedence over the server's.
            cp = classpath + File.pathSeparator + cp;
        }
        java.util.List<String> args = new java.util.ArrayList<String>();
        args.add("-nowarn");
        args.add("-g"); // parameter names of generated stubs are read from the debug information
        args.add("-XDstringConcat=inline"); // by a class reader that knows no invokedynamic
        args.add("-encoding");
        args.add("UTF-8");
        args.add("-cp");
        args.add(cp);
        if (outputDirectory != null) {
            args.add("-d");
            args.add(outputDirectory);
        }
        if (compilerSpec != null) {
            args.add("-source");
            args.add(compilerSpec);
            args.add("-target");
            args.add(compilerSpec);
        }
        for (Object f : files) {
            args.add(String.valueOf(f));
        }
        java.io.ByteArrayOutputStream err = new java.io.ByteArrayOutputStream();
        // Compiler output and errors both go into err, which becomes the exception message.
        int rc = compiler.run(null, err, err, args.toArray(new String[0]));
        // Sources are deleted after success when saveJava is false, or after failure when
        // deleteOnError is true. A failure without deleteOnError keeps them whatever saveJava is.
        if (rc != 0 || !saveJava) {
            if (rc == 0 || deleteOnError) {
                for (Object f : files) {
                    new File(String.valueOf(f)).delete();
                }
            }
        }
        if (rc != 0) {
            throw new java.io.IOException(err.toString("UTF-8"));
        }
    }
}
