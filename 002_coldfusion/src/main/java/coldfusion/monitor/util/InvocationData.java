/*
 * Holds the invocation list behind the instance lock and hands out copies.
 */
package coldfusion.monitor.util;

import java.util.ArrayList;
import java.util.List;

/**
 * The calls a page made while it ran (tags, functions, queries), for the slow-request reports.
 * Function profiling does not record into it yet, so it stays empty.
 */
public class InvocationData {
    private final List invocations = new ArrayList();

    public synchronized List getInvocations() {
        // A fresh copy on each call, so callers may change the result freely.
        return new ArrayList(invocations);
    }
}
