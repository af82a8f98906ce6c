/*
 * Tracks, per request, whether the enterprise feature lock is held, whether the request thread has
 * ended and how many cfthreads still run. It releases the lock through FeatureRouter once all
 * three allow it. One instance is shared through the ThreadLocal set on each thread:
 * onCFThreadCreated runs on the parent, onCFThreadStarted on the child, then the end calls come in
 * any order.
 */
package coldfusion.featurerouter;

/**
 * What the edition knows of the running request: whether it holds the lock of the features that
 * run one request at a time, and how many of its cfthreads still run. The lock is given back
 * when the request and all its threads have ended.
 */
public class EFRContext {
    private static final ThreadLocal<EFRContext> current = new ThreadLocal<EFRContext>();
    private boolean enterpriseLockTaken;
    private boolean requestEnded;
    private int runningThreads;

    public static EFRContext getThreadLocal() {
        return current.get();
    }

    public static void setThreadLocal(EFRContext ctx) {
        if (ctx == null) current.remove();
        else current.set(ctx);
    }

    public synchronized boolean isEnterpriseLockTaken() {
        return enterpriseLockTaken;
    }

    public synchronized void setEnterpriseLockTaken(boolean taken) {
        this.enterpriseLockTaken = taken;
    }

    public synchronized void onRequestThreadEnd() {
        requestEnded = true;
        setThreadLocal(null);
        releaseWhenDone();
    }

    /** A cfthread of the request was made: it shares this context. */
    public synchronized void onCFThreadCreated() {
        runningThreads++;
    }

    /** The cfthread runs on its own thread: the context goes with it. */
    public void onCFThreadStarted() {
        setThreadLocal(this);
    }

    public synchronized void onCFThreadEnd() {
        // The guard keeps the count from going below 0 if an end arrives without a matching
        // create.
        if (runningThreads > 0) runningThreads--;
        setThreadLocal(null);
        releaseWhenDone();
    }

    private void releaseWhenDone() {
        // Whichever ends last releases; e.g. if the request ends with 2 threads running, the
        // release waits until the second onCFThreadEnd brings the count to 0.
        if (requestEnded && runningThreads == 0 && enterpriseLockTaken) {
            enterpriseLockTaken = false;
            FeatureRouter.getInstance().releaseEnterpriseFeatureLock();
        }
    }
}
