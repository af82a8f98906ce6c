/*
 * obtain opens the lock file, creating it if needed, and blocks in FileChannel.lock until this
 * process holds the lock. release frees the lock and closes the file; it may be called at any
 * time, even before obtain or twice.
 */
package coldfusion.util;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;

/**
 * An exclusive lock on a file shared between processes: it holds an operating-system lock on
 * "<name>.lock" in the file's directory, so instances that share a config directory do not read
 * and write the same file at once.
 */
public class FileLock {
    private final File lockFile;
    private RandomAccessFile raf;
    private java.nio.channels.FileLock lock;

    public FileLock(String directory, String name) {
        this.lockFile = new File(directory, name + ".lock");
    }

    /** Waits until the lock is free. */
    public synchronized void obtain() throws IOException {
        raf = new RandomAccessFile(lockFile, "rw");
        FileChannel channel = raf.getChannel();
        try {
            // An OverlappingFileLockException, thrown when this JVM already holds a lock on the
            // file, is a RuntimeException, so it also closes the file before being rethrown.
            lock = channel.lock();
        } catch (IOException | RuntimeException e) {
            release();
            throw e;
        }
    }

    public synchronized void release() {
        try {
            if (lock != null)
                lock.release();
            if (raf != null)
                raf.close();
        } catch (IOException ignored) {
        }
        // Cleared even when closing failed, so a later obtain starts from scratch.
        lock = null;
        raf = null;
    }
}
