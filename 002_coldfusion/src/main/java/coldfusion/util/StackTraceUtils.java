/*
 * Builds a CFML call stack from a Java stack trace. isTemplate keeps frames whose source file is a
 * template, function takes the function name from the frame's class name, and the two public
 * methods turn each kept frame, in stack order, into either a struct or a line of text.
 */
package coldfusion.util;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The CFML call stack out of a Java stack: the frames whose source file is a template
 * (.cfm, .cfc, .cfml), innermost first. A frame inside a function of a template names it; the
 * class of a compiled function carries the function's name after "$func".
 */
public final class StackTraceUtils {
    private StackTraceUtils() {
    }

    private static boolean isTemplate(StackTraceElement e) {
        String f = e.getFileName();
        if (f == null) return false;
        // Lower-casing with Locale.ROOT makes ".CFM" match regardless of the default locale.
        String l = f.toLowerCase(Locale.ROOT);
        return l.endsWith(".cfm") || l.endsWith(".cfc") || l.endsWith(".cfml");
    }

    private static String function(StackTraceElement e) {
        String c = e.getClassName();
        int i = c.lastIndexOf("$func");
        // The name is the text after the last "$func" (5 characters long), so "page$funcGETUSER"
        // gives "GETUSER". A class without "$func" gives "".
        return i < 0 ? "" : c.substring(i + 5);
    }

    /** One struct a frame with Template, LineNumber and Function. */
    public static List java2cfStack(StackTraceElement[] trace) {
        List<Object> stack = new ArrayList<>();
        for (StackTraceElement e : trace) {
            if (!isTemplate(e)) continue;
            CaseInsensitiveMap<Object> frame = new CaseInsensitiveMap<>();
            frame.put("Template", e.getFileName());
            // StackTraceElement reports a negative number when the line is unknown, and that
            // number is stored as is.
            frame.put("LineNumber", e.getLineNumber());
            frame.put("Function", function(e));
            stack.add(frame);
        }
        return stack;
    }

    /** One line a frame: "template:line", with " (function)" when in a function. */
    public static List java2cfStringStack(StackTraceElement[] trace) {
        List<Object> stack = new ArrayList<>();
        for (StackTraceElement e : trace) {
            if (!isTemplate(e)) continue;
            String f = function(e);
            // A frame gives, for example, "index.cfm:12 (GETUSER)", or just "index.cfm:12" outside
            // a function.
            stack.add(e.getFileName() + ":" + e.getLineNumber() + (f.length() > 0 ? " (" + f + ")" : ""));
        }
        return stack;
    }
}
