/*
 * Polls directories on a daemon thread. start takes a baseline scan, and then the thread sleeps
 * interval seconds and calls check, which scans again and gives each listener the changed files it
 * wants. A scan walks the directories (recursively when set), keeps files whose names end with a
 * watched extension and records their modification times in known. Configuration sits in volatile
 * fields and copy-on-write lists so it can change while the thread runs, and scan is synchronized
 * so a check from another thread cannot interleave with it.
 */
package coldfusion.watch;

import coldfusion.server.ServiceException;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Polls directories every interval seconds for files with the watched extensions that are new or
 * changed, and hands each listener the changed files it is interested in.
 */
public class Watcher implements Runnable {
    /** Told about changed files. */
    public interface Listener {
        boolean isInterested(File modifiedFile);

        void filesModified(List modifiedFiles);
    }

    /**
     * Copy-on-write lists let scan and check iterate while other threads add or remove entries,
     * without ConcurrentModificationException.
     */
    private final List<String> directories = new CopyOnWriteArrayList<String>();
    private final List<Listener> listeners = new CopyOnWriteArrayList<Listener>();
    private volatile long interval;
    /**
     * setExtensions replaces the whole array, and matches reads it once per call, so a scan never
     * sees a half-built list.
     */
    private volatile String[] extensions = new String[0];
    private volatile boolean recursive;
    private volatile boolean watchForRecentChange = true;
    /**
     * Maps each file to the modification time seen at the previous scan; it is guarded by scan's
     * lock.
     */
    private final Map<File, Long> known = new HashMap<File, Long>();
    /**
     * 0 means no scan has happened yet, so the next scan only records a baseline.
     */
    private long lastScan;
    /**
     * The identity of the polling thread; run stops as soon as this no longer refers to it.
     */
    private Thread thread;

    public Watcher(long interval) {
        this.interval = interval;
    }

    public Watcher(String directory, long interval, Listener listener, String extensions) {
        this(interval);
        addWatchedDirectory(directory);
        addListener(listener);
        setExtensions(extensions);
    }

    public void addWatchedDirectory(String directory) {
        // Exact duplicate strings are ignored, but "/a" and "/a/" are different entries.
        if (!directories.contains(directory))
            directories.add(directory);
    }

    public void addListener(Listener listener) {
        listeners.add(listener);
    }

    public void removeListener(Listener listener) {
        listeners.remove(listener);
    }

    public void setInterval(long interval) {
        this.interval = interval;
    }

    /** A comma-separated list, e.g. "class,jar"; empty or null watches every file. */
    public void setExtensions(String list) {
        List<String> l = new ArrayList<String>();
        if (list != null) {
            StringTokenizer st = new StringTokenizer(list, ",");
            while (st.hasMoreTokens()) {
                // Entries are trimmed and empty ones dropped: " class, ,jar" gives ["class",
                // "jar"].
                String e = st.nextToken().trim();
                if (e.length() > 0)
                    l.add(e);
            }
        }
        extensions = l.toArray(new String[0]);
    }

    public String[] getExtensions() {
        return extensions;
    }

    public void setRecursive(boolean recursive) {
        this.recursive = recursive;
    }

    /**
     * True (the default): a file counts as changed when it was modified after the last scan.
     * False: when its modification time differs from the one recorded at the last scan, so a file
     * copied in with an older time is seen too.
     */
    public void setWatchForRecentChange(boolean recent) {
        this.watchForRecentChange = recent;
    }

    public synchronized void start() throws ServiceException {
        // Calling start a second time does nothing.
        if (thread != null)
            return;
        // The baseline is taken before the thread starts, so the first check only reports changes
        // made after start.
        scan();
        thread = new Thread(this, "Watcher");
        thread.setDaemon(true);
        thread.start();
    }

    public synchronized void stop() throws ServiceException {
        Thread t = thread;
        // Clearing the field ends the run loop; interrupt then wakes the thread from its sleep.
        thread = null;
        if (t != null)
            t.interrupt();
    }

    public void run() {
        while (thread == Thread.currentThread()) {
            try {
                // The interval is in seconds with a floor of 1, so 0 or a negative value polls
                // every second.
                Thread.sleep(Math.max(1, interval) * 1000L);
            } catch (InterruptedException e) {
                return;
            }
            check();
        }
    }

    /** Scans once and notifies the listeners of what changed since the previous scan. */
    public void check() {
        // The scan runs on the calling thread, and listeners are called on that thread as well.
        List<File> changed = scan();
        if (changed.isEmpty())
            return;
        for (Listener listener : listeners) {
            List<File> mine = new ArrayList<File>();
            for (File f : changed) {
                if (listener.isInterested(f))
                    mine.add(f);
            }
            if (!mine.isEmpty()) {
                try {
                    listener.filesModified(mine);
                } catch (RuntimeException e) {
                    // A listener that throws is logged, and the remaining listeners are still
                    // notified.
                    e.printStackTrace();
                }
            }
        }
    }

    private synchronized List<File> scan() {
        boolean first = lastScan == 0;
        long previous = lastScan;
        // The time is taken before the walk starts, so a file modified during the walk is caught
        // again by the next scan.
        lastScan = System.currentTimeMillis();
        List<File> changed = new ArrayList<File>();
        Map<File, Long> seen = new HashMap<File, Long>();
        for (String dir : directories)
            collect(new File(dir), seen);
        for (Map.Entry<File, Long> e : seen.entrySet()) {
            Long old = known.get(e.getKey());
            boolean isChanged = watchForRecentChange ? e.getValue() > previous || old == null
                    : old == null || old.longValue() != e.getValue().longValue();
            // The first scan only records times and reports nothing.
            if (!first && isChanged)
                changed.add(e.getKey());
        }
        known.clear();
        // known is replaced with this scan's view, so files that have disappeared drop out of it.
        known.putAll(seen);
        return changed;
    }

    private void collect(File dir, Map<File, Long> seen) {
        File[] files = dir.listFiles();
        // listFiles gives null for a missing or unreadable directory, which is skipped quietly.
        if (files == null)
            return;
        for (File f : files) {
            if (f.isDirectory()) {
                if (recursive)
                    collect(f, seen);
            } else if (matches(f.getName())) {
                seen.put(f, f.lastModified());
            }
        }
    }

    private boolean matches(String name) {
        String[] ext = extensions;
        // With no extensions set, every file matches.
        if (ext.length == 0)
            return true;
        for (String e : ext) {
            if (name.endsWith(e))
                return true;
        }
        return false;
    }
}
