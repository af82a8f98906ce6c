/*
 * Handles cfthread entirely in doStartTag. run builds a status struct, a fresh page object that
 * shares the caller's VARIABLES, and a Thread that calls the compiled body and records how it
 * ended in that struct. The structs live in the request's hidden CFTHREAD map, where threadJoin
 * and threadTerminate find them by name through named and reach the Thread kept under THREAD. The
 * worker thread and the request read and write the same struct, so STATUS, OUTPUT and ELAPSEDTIME
 * keep changing after run returns.
 */
package coldfusion.tagext.lang;

import coldfusion.filter.FusionContext;
import coldfusion.runtime.ApplicationException;
import coldfusion.runtime.Cast;
import coldfusion.runtime.CfJspPage;
import coldfusion.runtime.NeoPageContext;
import coldfusion.runtime.OleDateTime;
import coldfusion.runtime.Struct;
import coldfusion.runtime.UDFMethod;
import coldfusion.tagext.FunctionGeneratorTag;
import coldfusion.tagext.GenericTag;
import coldfusion.util.RuntimeWrapper;

import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspWriter;

/**
 * cfthread. action run starts the tag's body (which the compiler makes a function of the page) on
 * a thread of its own; join waits for threads of the request, terminate stops one, sleep pauses
 * the current one. Each thread of the request has a struct in the request's CFTHREAD scope: NAME,
 * STATUS (NOT_STARTED, RUNNING, COMPLETED, TERMINATED), STARTTIME, ELAPSEDTIME, PRIORITY, ERROR, OUTPUT.
 */
public class ThreadTag extends GenericTag implements FunctionGeneratorTag {
    private static final long serialVersionUID = 1L;
    public static final String SCOPE = "CFTHREAD";

    /**
     * Defaults to run when no action is given; release restores it, so a reused instance starts
     * the same way.
     */
    private String action = "run";
    private String name;
    private String functionName;
    /**
     * Upper-cased by its setter; only HIGH and LOW change the Java priority, and any other value
     * runs at normal priority.
     */
    private String priority = "NORMAL";
    /**
     * For join: the total milliseconds to wait, where 0 waits without limit.
     */
    private long timeout;
    /**
     * For sleep: the milliseconds the current thread pauses.
     */
    private long duration;
    private Map attributes;

    public void setAction(String action) {
        // Only trimmed here; doStartTag compares it ignoring case.
        this.action = action.trim();
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setFunctionName(String functionName) {
        this.functionName = functionName;
    }

    public void setPriority(String priority) {
        this.priority = priority.toUpperCase();
    }

    public void setTimeout(Object timeout) {
        // The attribute arrives as an Object, so it is converted with Cast._long.
        this.timeout = Cast._long(timeout);
    }

    public void setDuration(Object duration) {
        this.duration = Cast._long(duration);
    }

    /** The attributecollection: values the thread's body gets as its ATTRIBUTES. */
    public void setAttributecollection(Map attributes) {
        this.attributes = attributes;
    }

    public int doStartTag() throws JspException {
        onTagStart();
        // Every action finishes before SKIP_BODY is returned; run hands the body to another thread
        // instead of running it inline.
        if (action.equalsIgnoreCase("run"))
            run();
        else if (action.equalsIgnoreCase("join"))
            threadJoin(name, timeout);
        else if (action.equalsIgnoreCase("terminate"))
            threadTerminate(name);
        else if (action.equalsIgnoreCase("sleep")) {
            try {
                Thread.sleep(duration);
            } catch (InterruptedException e) {
                // Sets the interrupt flag again after sleep cleared it, so later code on this
                // thread can still see it.
                Thread.currentThread().interrupt();
            }
        } else
            throw new InvalidThreadActionException(action);
        onTagEnd();
        return SKIP_BODY;
    }

    private void run() {
        // A name is required, and a blank one counts as missing, because the struct is stored and
        // found by name.
        if (name == null || name.trim().length() == 0)
            throw new ThreadNameMissingException();
        Map threads = threads(fContext);
        // Names are unique per request: a second run with a name already in the scope fails.
        if (threads.containsKey(name))
            throw new DuplicateThreadNameException(name);
        final CfJspPage page = (CfJspPage) pageContext.getPage();
        // the compiler registers the body as a function of the page, in its VARIABLES scope
        final UDFMethod body = (UDFMethod) ((NeoPageContext) pageContext).getVariableScope().get(functionName);
        // The struct starts as NOT_STARTED with zero elapsed time; the new thread moves it to
        // RUNNING and then to COMPLETED, unless terminate has set TERMINATED.
        final Struct info = new Struct();
        info.put("NAME", name);
        info.put("STATUS", "NOT_STARTED");
        info.put("PRIORITY", priority);
        info.put("ELAPSEDTIME", Double.valueOf(0));
        info.put("ERROR", "");
        // The attributecollection values are copied into a separate struct, which is the one
        // argument the body function gets.
        final Struct args = new Struct();
        if (attributes != null)
            args.putAll(attributes);
        // Captured so the new thread can make the request's context its own current one.
        final FusionContext parentContext = fContext;
        // the body runs in a page object and context of its own (same VARIABLES), writing into OUTPUT
        final CfJspPage threadPage;
        try {
            // A second instance of the page's class, made through its no-argument constructor; a
            // reflection failure is rethrown wrapped in RuntimeWrapper.
            threadPage = page.getClass().getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new RuntimeWrapper(e);
        }
        // The caller's VARIABLES scope object itself is shared, so writes in the thread and in the
        // page see each other.
        threadPage.setVariableScope(((NeoPageContext) pageContext).getVariableScope(), null);
        final StringWriter output = new StringWriter();
        // pushBody sends the thread page's output into the StringWriter; the text reaches OUTPUT
        // only when the body ends.
        final JspWriter threadOut = threadPage.initialize((NeoPageContext) pageContext, this).pushBody(output);
        info.put("OUTPUT", "");
        Thread t = new Thread("cfthread-" + name) {
            public void run() {
                // The worker uses the parent request's FusionContext, and clears it again in
                // finally.
                FusionContext.setCurrent(parentContext);
                long start = System.currentTimeMillis();
                // STARTTIME and RUNNING are set on the new thread, so right after run returns the
                // struct can still read NOT_STARTED.
                info.put("STARTTIME", new OleDateTime(start));
                info.put("STATUS", "RUNNING");
                try {
                    // The body is called on the calling page with threadPage as the page it writes
                    // through, and gets args as its single argument.
                    body.invoke(page, functionName, threadPage, new Object[] { args });
                } catch (Throwable e) {
                    // Any Throwable ends the body, including one caused by terminate's interrupt;
                    // its message is recorded only if the thread wasn't terminated, and a null
                    // message is stored as "null".
                    if (!"TERMINATED".equals(info.get("STATUS")))
                        info.put("ERROR", String.valueOf(e.getMessage()));
                } finally {
                    try {
                        // Flushes what the body wrote through threadOut into the StringWriter
                        // before OUTPUT is read; a flush error is ignored.
                        threadOut.flush();
                    } catch (java.io.IOException e) {
                    }
                    info.put("OUTPUT", output.toString());
                    // TERMINATED, set by threadTerminate, is kept; otherwise the thread counts as
                    // COMPLETED whether or not it failed, and ERROR tells the two apart.
                    if (!"TERMINATED".equals(info.get("STATUS")))
                        info.put("STATUS", "COMPLETED");
                    // Milliseconds as a Double: a start at 1000 and an end at 1250 give 250.0.
                    info.put("ELAPSEDTIME", Double.valueOf(System.currentTimeMillis() - start));
                    FusionContext.setCurrent(null);
                }
            }
        };
        // HIGH maps to Thread.MAX_PRIORITY (10), LOW to MIN_PRIORITY (1) and everything else to
        // NORM_PRIORITY (5).
        t.setPriority(priority.equals("HIGH") ? Thread.MAX_PRIORITY
                : priority.equals("LOW") ? Thread.MIN_PRIORITY : Thread.NORM_PRIORITY);
        // The Thread is kept in the struct so join and terminate can reach it by name.
        info.put("THREAD", t);
        // Registered before start, so a join right after run always finds the thread.
        threads.put(name, info);
        // the page reads the thread's struct by the thread's name too
        ((NeoPageContext) pageContext).getVariableScope().put(name, info);
        t.start();
    }

    /** The request's CFTHREAD scope: a struct for each thread it started, by name. */
    private static Map threads(FusionContext fc) {
        // Created on first use in the request's hidden scope, so every lookup in the same request
        // shares one map.
        Map threads = (Map) fc.hiddenScope.get(SCOPE);
        if (threads == null) {
            threads = new Struct();
            fc.hiddenScope.put(SCOPE, threads);
        }
        return threads;
    }

    private static List<Thread> named(String names) {
        // Uses the current thread's FusionContext, which belongs to the request calling join or
        // terminate.
        Map threads = threads(FusionContext.getCurrent());
        List<Thread> list = new ArrayList<Thread>();
        // No names means every thread of the request, so a join without a name waits for all of
        // them.
        if (names == null || names.trim().length() == 0) {
            for (Object info : threads.values())
                list.add((Thread) ((Map) info).get("THREAD"));
            return list;
        }
        // A comma list trimmed entry by entry, so "a, b" finds a and b; an unknown name fails
        // before any thread is waited on.
        for (String n : names.split(",")) {
            Map info = (Map) threads.get(n.trim());
            if (info == null)
                throw new ThreadNotFoundException(n.trim());
            list.add((Thread) info.get("THREAD"));
        }
        return list;
    }

    /** Waits for the named threads (a comma list; all of the request when null), up to timeout ms (0: no limit). */
    public static void threadJoin(String names, long timeout) {
        // One deadline for all the threads, not one timeout each: with timeout 1000 and a first
        // join that takes 700 ms, the second gets at most 300 ms.
        long end = System.currentTimeMillis() + timeout;
        try {
            for (Thread t : named(names)) {
                if (timeout <= 0)
                    t.join();
                else {
                    long left = end - System.currentTimeMillis();
                    // Once the deadline has passed, the remaining threads aren't waited for and
                    // are left running, with no error.
                    if (left <= 0)
                        return;
                    t.join(left);
                }
            }
        } catch (InterruptedException e) {
            // Sets the interrupt flag again, so the request can still see that it was interrupted.
            Thread.currentThread().interrupt();
        }
    }

    /** Stops the named thread of the request. */
    public static void threadTerminate(String name) {
        // The name is resolved through named, so an unknown name fails with
        // ThreadNotFoundException.
        for (Thread t : named(name == null ? "" : name)) {
            ((Map) threads(FusionContext.getCurrent()).get(name)).put("STATUS", "TERMINATED");
            // STATUS is set before the interrupt so the worker's catch and finally blocks see
            // TERMINATED and keep it; the interrupt stops only a body that waits, sleeps or checks
            // the flag.
            t.interrupt();
        }
    }

    public void release() {
        // Puts every attribute back to its default, so a reused instance carries nothing from its
        // last use.
        action = "run";
        name = null;
        functionName = null;
        priority = "NORMAL";
        timeout = 0;
        duration = 0;
        attributes = null;
        super.release();
    }

    public static class InvalidThreadActionException extends ApplicationException {
        private static final long serialVersionUID = 1L;
        /**
         * The action as given, after trimming.
         */
        public String action;

        public InvalidThreadActionException(String action) {
            this.action = action;
        }
    }

    public static class ThreadNameMissingException extends ApplicationException {
        private static final long serialVersionUID = 1L;
    }

    public static class DuplicateThreadNameException extends ApplicationException {
        private static final long serialVersionUID = 1L;
        public String name;

        public DuplicateThreadNameException(String name) {
            this.name = name;
        }
    }

    public static class ThreadNotFoundException extends ApplicationException {
        private static final long serialVersionUID = 1L;
        public String name;

        public ThreadNotFoundException(String name) {
            this.name = name;
        }
    }
}
