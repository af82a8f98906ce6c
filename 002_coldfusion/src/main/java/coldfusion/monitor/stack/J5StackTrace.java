/*
 * Renders thread stack traces as text through the Thread API: a dump of all live threads in a
 * thread-dump style layout, the trace of one thread, or its raw frames.
 */
package coldfusion.monitor.stack;

import java.util.Iterator;
import java.util.Map;

public class J5StackTrace implements JStackTrace {

    @Override
    public String getAllStackTraces() {
        StringBuffer buff = new StringBuffer();
        // JVERSION and systemLineSeparator are not declared in this class, so they come from the
        // implemented interface.
        buff.append("Full thread dump Java ").append(JVERSION).append(systemLineSeparator).append(systemLineSeparator);

        // A snapshot of all live threads; the map's iteration order is unspecified, so thread
        // order in the dump can differ between calls.
        Map<Thread, StackTraceElement[]> m = Thread.getAllStackTraces();

        Iterator<Thread> itr = m.keySet().iterator();
        Thread t = null;
        StackTraceElement[] stes = null;

        while (itr.hasNext()) {
            t = itr.next();
            buff.append("\"").append(t.getName()).append("\"").append(" ");
            buff.append("prio").append("=").append(t.getPriority()).append(" ");
            // Header reads as quoted name, prio=N tid=N and the state, followed by one "     at "
            // line per frame and a blank line.
            buff.append("tid").append("=").append(t.getId()).append(" ").append(t.getState().toString());
            stes = t.getStackTrace();
            for (int i = 0; i < stes.length; i++) {
                buff.append(systemLineSeparator);
                buff.append("     at ").append(stes[i].toString());
            }
            buff.append(systemLineSeparator).append(systemLineSeparator);
        }

        return buff.toString();
    }

    @Override
    public String getStackTrace(Thread t) {
        StringBuffer buff = new StringBuffer();
        StackTraceElement[] stes = t.getStackTrace();

        // a thread that is not alive has an empty stack trace
        if (stes.length > 0) {
            buff.append(systemLineSeparator).append(stes[0].toString());
        }
        // Frame 0 is printed bare and later frames get the "     at " prefix; three frames give
        // one bare line then two prefixed lines.
        for (int i = 1; i < stes.length; i++) {
            buff.append(systemLineSeparator);
            buff.append("     at ").append(stes[i].toString());
        }
        return buff.toString();
    }

    @Override
    public StackTraceElement[] getStackTraceElements(Thread t) {
        return t.getStackTrace();
    }
}
