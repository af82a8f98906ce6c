/*
 * Keeps the configured limit beside the Semaphore's permit count and changes both in setLimit; the
 * synchronized limit methods keep one adjustment's delta from racing another.
 */
package coldfusion.util;

import java.util.concurrent.Semaphore;

/** A semaphore whose number of permits (the limit) can be changed while it is in use. */
public class DynamicSemaphore extends Semaphore {
    private static final long serialVersionUID = 1L;
    private int limit;

    public DynamicSemaphore(int limit) {
        this(limit, false);
    }

    public DynamicSemaphore(int limit, boolean fair) {
        super(limit, fair);
        this.limit = limit;
    }

    public synchronized int getLimit() {
        return limit;
    }

    /** Raising the limit frees permits at once; lowering it takes them as they are released. */
    public synchronized void setLimit(int newLimit) {
        // From 5 to 8 releases 3 permits; from 5 to 2 removes 3 at once, which can leave available
        // permits negative until holders release them.
        int delta = newLimit - limit;
        if (delta > 0) release(delta);
        else if (delta < 0) reducePermits(-delta);
        limit = newLimit;
    }
}
