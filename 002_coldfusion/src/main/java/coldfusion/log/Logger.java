/*
 * Keeps one Logger per name in a concurrent map, plus a static output directory and default level
 * shared by all of them. A record first passes isEnabled, tested against the logger's own level
 * or, when it has none, the default. log then formats the date, level, thread and message, plus
 * any stack trace. write appends the result to the logger's file and falls back to standard output
 * when no directory is set or the file can't be written. LogService drives the static setters,
 * while setPriority and setLoggingEnabled act on one logger.
 */
package coldfusion.log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A named server log. A logger named "coldfusion.server" writes to "server.log" in the log
 * directory that the logging service sets; until one is set, records go to standard output.
 * Loggers are shared by name, so every user of a name sees the same level and enabled flag.
 */
public class Logger {
    /**
     * The level numbers double as indexes into LEVELS and are compared by size in isEnabled. Their
     * order from DEBUG to FATAL must therefore match LEVELS.
     */
    public static final int DEBUG = 0;
    public static final int INFO = 1;
    public static final int WARN = 2;
    public static final int ERROR = 3;
    public static final int FATAL = 4;
    private static final String[] LEVELS = {"Debug", "Information", "Warning", "Error", "Fatal"};

    private static final Map<String, Logger> loggers = new ConcurrentHashMap<String, Logger>();
    /**
     * These are volatile so that a directory or default set by the logging service on one thread
     * is seen by request threads without locking.
     */
    private static volatile File directory;
    private static volatile int defaultPriority = INFO;

    private final String name;
    private final String fileName;
    /**
     * -1 means the logger has no level of its own, and isEnabled then uses defaultPriority.
     * Changing the default therefore affects only loggers never given setPriority.
     */
    private volatile int priority = -1;
    private volatile boolean loggingEnabled = true;

    private Logger(String name) {
        this.name = name;
        // For example, "coldfusion.security" gives security.log, and "mylog" from getUserLog gives
        // mylog.log. Any other name is used as given in the file name.
        String shortName = name.startsWith("coldfusion.") ? name.substring("coldfusion.".length()) : name;
        this.fileName = shortName + ".log";
    }

    /** The logger of this name, made on first use. */
    public static Logger getLogger(String name) {
        // computeIfAbsent on a ConcurrentHashMap makes at most one Logger per name, even when
        // threads ask at the same moment.
        return loggers.computeIfAbsent(name, Logger::new);
    }

    /** True once a logger of this name has been made. */
    public static boolean isLogger(String name) {
        return loggers.containsKey(name);
    }

    /** Sends every logger's records to files in this directory (null: standard output). */
    static void setDirectory(File dir) {
        directory = dir;
    }

    static File getDirectory() {
        return directory;
    }

    static void setDefaultPriority(int p) {
        defaultPriority = p;
    }

    /** Names a level: "debug", "information" ("info"), "warning" ("warn"), "error", "fatal". */
    static int toPriority(String level) {
        String l = level.trim().toLowerCase();
        for (int i = 0; i < LEVELS.length; i++) {
            // && binds tighter than ||, so a level matches by its exact name or by a prefix of at
            // least four letters. "info" gives 1 and "warn" gives 2, and " INFO " also gives 1
            // after trimming and lowercasing. "err" is too short and throws
            // IllegalArgumentException.
            if (LEVELS[i].toLowerCase().equals(l) || LEVELS[i].toLowerCase().startsWith(l) && l.length() >= 4)
                return i;
        }
        throw new IllegalArgumentException(level);
    }

    public String getName() {
        return name;
    }

    public void setPriority(String level) {
        priority = toPriority(level);
    }

    public boolean isLoggingEnabled() {
        return loggingEnabled;
    }

    public void setLoggingEnabled(boolean enabled) {
        loggingEnabled = enabled;
    }

    public boolean isDebugEnabled() {
        return isEnabled(DEBUG);
    }

    private boolean isEnabled(int level) {
        // With the default INFO (1), debug (0) is dropped and warn (2) passes.
        // setLoggingEnabled(false) silences every level at once.
        return loggingEnabled && level >= (priority >= 0 ? priority : defaultPriority);
    }

    public void debug(Object message) {
        log(DEBUG, message, null);
    }

    public void debug(Object message, Throwable t) {
        log(DEBUG, message, t);
    }

    public void info(Object message) {
        log(INFO, message, null);
    }

    public void info(Object message, Throwable t) {
        log(INFO, message, t);
    }

    public void warn(Object message) {
        log(WARN, message, null);
    }

    public void warn(Object message, Throwable t) {
        log(WARN, message, t);
    }

    public void error(Object message) {
        log(ERROR, message, null);
    }

    public void error(Object message, Throwable t) {
        log(ERROR, message, t);
    }

    public void fatal(Object message) {
        log(FATAL, message, null);
    }

    public void fatal(Object message, Throwable t) {
        log(FATAL, message, t);
    }

    private void log(int level, Object message, Throwable t) {
        // The check comes first, so a disabled record costs no formatting.
        if (!isEnabled(level))
            return;
        // When an exception is passed as the message alone, as in error(e), its toString is
        // printed and then its stack trace.
        if (t == null && message instanceof Throwable)
            t = (Throwable) message;
        StringBuilder sb = new StringBuilder();
        // A new SimpleDateFormat is made for every record because that class isn't thread-safe and
        // log runs on many threads. The message goes through StringBuilder.append(Object), so null
        // prints as "null".
        sb.append(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()))
          .append(' ').append(LEVELS[level])
          .append(" [").append(Thread.currentThread().getName()).append("] ")
          .append(message);
        if (t != null) {
            StringWriter sw = new StringWriter();
            t.printStackTrace(new PrintWriter(sw));
            // trim drops the trace's trailing line break, so println ends the record with exactly
            // one.
            sb.append(System.lineSeparator()).append(sw.toString().trim());
        }
        write(sb.toString());
    }

    private void write(String record) {
        // The field is read once into a local, so a concurrent setDirectory(null) can't switch the
        // target partway through the write.
        File dir = directory;
        if (dir != null) {
            // Locking on the Logger keeps two threads' records from interleaving in its file. The
            // file is opened in append mode and closed after each record.
            synchronized (this) {
                try (PrintWriter out = new PrintWriter(new FileWriter(new File(dir, fileName), true))) {
                    out.println(record);
                    return;
                } catch (IOException e) {
                    // fall through to standard output
                }
            }
        }
        // This line is reached when no directory is set or the file couldn't be opened, so the
        // record is shown rather than dropped.
        System.out.println(record);
    }
}
