/*
 * Wraps java.util.concurrent.Semaphore so that acquire blocks until a permit is free, ignoring
 * interrupts.
 */
package coldfusion.util;

/** A counting semaphore: acquire waits for a permit, release gives one back. */
public class Semaphore {
    private final java.util.concurrent.Semaphore permits;

    public Semaphore(int count) {
        permits = new java.util.concurrent.Semaphore(count);
    }

    public void acquire() {
        // An interrupt does not end the wait, and the thread's interrupt status stays set.
        permits.acquireUninterruptibly();
    }

    public void release() {
        permits.release();
    }
}
