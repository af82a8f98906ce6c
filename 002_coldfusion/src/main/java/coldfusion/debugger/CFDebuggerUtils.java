/*
 * Static helpers. One maps a template file to the class name the compiler gives it. The other
 * evaluates an expression on a page and always returns text.
 */
package coldfusion.debugger;

import coldfusion.compiler.NeoTranslator;
import coldfusion.runtime.CFPage;
import coldfusion.runtime.Cast;

import java.io.File;
import java.io.IOException;

/** Helpers of the line debugger. */
public class CFDebuggerUtils {

    /** The name the compiler gives the page class of the template, or null when there is no such file. */
    public static String getClassName(File template) throws IOException {
        // Canonicalizing first means two spellings of one path, such as one with ".." in it, give
        // the same class name; a directory or a missing file gives null.
        return template.isFile() ? NeoTranslator.className(template.getCanonicalFile()) : null;
    }

    /**
     * The value of a CFML expression in the page, as a string (a struct, array or query as its
     * JSON). The debugger calls it in the request's thread while that thread is stopped at a
     * breakpoint.
     */
    public static String getVariable(Object page, String expression) {
        try {
            Object value = ((CFPage) page).Evaluate(expression);
            return CFPage.IsSimpleValue(value) ? Cast._String(value) : ((CFPage) page).SerializeJSON(value);
        } catch (Throwable t) {
            return "Error: " + t.getMessage();
        }
    }
}
