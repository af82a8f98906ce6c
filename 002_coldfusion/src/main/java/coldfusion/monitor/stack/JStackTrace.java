/*
 * Declares how thread dumps are fetched, for all threads or for one, as text or as raw frames; the
 * JVM version and line separator are read once from system properties.
 */
package coldfusion.monitor.stack;

/**
 * Thread dumps of the running JVM, as the server monitor shows them.
 */
public interface JStackTrace {
    String JVERSION = System.getProperty("java.version");

    String systemLineSeparator = System.getProperty("line.separator");

    /** Every live thread with its stack. */
    String getAllStackTraces();

    /** The stack of one thread. */
    String getStackTrace(Thread t);

    StackTraceElement[] getStackTraceElements(Thread t);
}
