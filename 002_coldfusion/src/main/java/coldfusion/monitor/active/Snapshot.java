/*
 * Captures the used and maximum heap figures and every thread's stack into one string when
 * constructed, so the text is fixed once built and toString only returns it. dump creates the
 * folder first, then names a new file after the current time to the millisecond and prints a fresh
 * Snapshot into it. An IOException is written to the monitor log rather than thrown, so a caller
 * such as an alert never fails on a write error.
 */
package coldfusion.monitor.active;

import coldfusion.log.CFLogs;
import coldfusion.server.ServiceFactory;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.lang.management.ManagementFactory;
import java.lang.management.ThreadInfo;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * A snapshot of the server: the stack of every thread and the heap figures at one moment.
 * Snapshots are written to logs/snapshots under the server root.
 */
public class Snapshot {
    /**
     * Set before the constructor body runs, so the header line and getTakenAt report the same
     * instant.
     */
    private final Date takenAt = new Date();
    private final String text;

    public Snapshot() {
        StringBuilder sb = new StringBuilder();
        Runtime rt = Runtime.getRuntime();
        sb.append("Snapshot taken at ").append(takenAt).append('\n');
        // Used heap is total minus free, so 512 MB total with 200 MB free prints 312 MB, as a raw
        // byte count.
        sb.append("Heap used ").append(rt.totalMemory() - rt.freeMemory()).append(" of ").append(rt.maxMemory()).append("\n\n");
        // The two false arguments leave locked monitors and synchronizers out of each thread's
        // dump.
        ThreadInfo[] threads = ManagementFactory.getThreadMXBean().dumpAllThreads(false, false);
        for (int i = 0; i < threads.length; i++) sb.append(threads[i]);
        text = sb.toString();
    }

    public Date getTakenAt() {
        return takenAt;
    }

    public String toString() {
        return text;
    }

    static File getSnapshotDir() {
        return new File(ServiceFactory.getRuntimeService().getRootDir(), "logs" + File.separator + "snapshots");
    }

    public static void createSnapshotDir() {
        // mkdirs also creates missing parent folders; its result is ignored, so a failure shows up
        // only when the file is opened.
        getSnapshotDir().mkdirs();
    }

    /** Takes a snapshot and writes it to a new file in the snapshot folder. */
    public static void dump() {
        createSnapshotDir();
        // Two dumps in the same millisecond get the same name, and the second FileWriter
        // overwrites the first file.
        File file = new File(getSnapshotDir(), "snapshot_" + new SimpleDateFormat("yyyyMMdd_HHmmss_SSS").format(new Date()) + ".txt");
        try (PrintWriter out = new PrintWriter(new FileWriter(file))) {
            out.print(new Snapshot());
        } catch (IOException e) {
            CFLogs.MONITOR_LOG.error(e);
        }
    }
}
