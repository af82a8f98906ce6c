/*
 * Turns a Java stack trace into the CFML stack through StackTraceUtils.java2cfStack and reads
 * template and line from its first frame. Each frame is a map keyed by Template and LineNumber.
 */
package coldfusion.runtime;

import coldfusion.util.StackTraceUtils;

import java.util.List;
import java.util.Map;

/**
 * Where in the CFML templates a throwable arose: the innermost template frame of its stack gives
 * the template and line. Without a throwable the current call stack is used. When no template is
 * on the stack, the template is empty and the line 0.
 */
public class ExceptionInformation {
    private final List stack;

    public ExceptionInformation(Throwable t) {
        // Without a throwable, a new Throwable records the stack as it stands at this constructor
        // call.
        stack = StackTraceUtils.java2cfStack((t == null ? new Throwable() : t).getStackTrace());
    }

    public String getTemplate() {
        return stack.isEmpty() ? "" : (String) ((Map) stack.get(0)).get("Template");
    }

    public int getLine() {
        return stack.isEmpty() ? 0 : ((Integer) ((Map) stack.get(0)).get("LineNumber")).intValue();
    }

    /** The CFML stack, one "template:line" a frame, innermost first. */
    public String toString() {
        StringBuilder sb = new StringBuilder();
        for (Object o : stack) {
            Map frame = (Map) o;
            // Each frame adds one line, so an empty stack gives an empty string.
            sb.append(frame.get("Template")).append(':').append(frame.get("LineNumber")).append('\n');
        }
        return sb.toString();
    }
}
