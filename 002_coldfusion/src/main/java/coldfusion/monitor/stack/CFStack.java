/*
 * Filters a Java stack trace down to the frames whose source file ends in .cfm or .cfc, keeping
 * their order, and hands out copies of the resulting "file:line" strings.
 */
package coldfusion.monitor.stack;

import java.util.ArrayList;
import java.util.List;

/**
 * The CFML part of a Java stack: the frames that belong to a .cfm or .cfc template, as
 * "template:line" strings, innermost first.
 */
public class CFStack {
    private final List frames = new ArrayList();

    public CFStack(StackTraceElement[] stack) {
        // A null stack gives an empty list, and frames without a file name are skipped.
        for (int i = 0; stack != null && i < stack.length; i++) {
            String file = stack[i].getFileName();
            if (file != null && (file.endsWith(".cfm") || file.endsWith(".cfc"))) {
                frames.add(file + ":" + stack[i].getLineNumber());
            }
        }
    }

    public List getStackFramesAsStrings() {
        // A copy, so callers cannot change the recorded frames.
        return new ArrayList(frames);
    }
}
