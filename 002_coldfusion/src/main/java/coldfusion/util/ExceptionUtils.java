/*
 * Prints a throwable's trace, causes included, into an in-memory buffer and returns it as text.
 */
package coldfusion.util;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Exception helpers.
 */
public class ExceptionUtils {

    /** The stack trace that printStackTrace would print, as a string. */
    public static String getStackTraceAsString(Throwable t) {
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        t.printStackTrace(pw);
        pw.flush();
        return sw.toString();
    }
}
