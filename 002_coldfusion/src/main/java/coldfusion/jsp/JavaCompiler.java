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
        if (classes != null && new File(classes).isDirectory()) {
            path.append(classes);
        }
        String lib = context.getRealPath("/WEB-INF/lib");
        File[] jars = lib == null ? null : new File(lib).listFiles((dir, name) -> name.endsWith(".jar"));
        if (jars != null) {
            for (File jar : jars) {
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
}
