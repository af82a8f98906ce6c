/*
 * Owns a fixed-size thread pool with a bounded queue. init builds the pool, addEvent submits each
 * event as a task that calls the handler's processEvent, and stop discards the pool. Every method
 * locks the dispatcher, so the pool can't be swapped while an event is being submitted.
 */
package coldfusion.eventgateway;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Queues incoming events and runs them on a pool of threads, each through the service's
 * EventRequestHandler. The pool size and the queue length come from the service settings.
 */
public class EventRequestDispatcher {
    private ThreadPoolExecutor pool;
    private EventServiceImpl service;

    public synchronized void init(EventServiceImpl service, int threadpoolsize, int maxqueuesize) {
        // Re-initializing first shuts the old pool down, which drops the events still queued in
        // it.
        stop();
        this.service = service;
        pool = new ThreadPoolExecutor(threadpoolsize, threadpoolsize, 60, TimeUnit.SECONDS,
                new ArrayBlockingQueue<Runnable>(Math.max(1, maxqueuesize)), r -> {
                    Thread t = new Thread(r, "Event Gateway Processor");
                    // Daemon threads don't keep the JVM running at shutdown.
                    t.setDaemon(true);
                    return t;
                });
    }

    /**
     * Returns false when the dispatcher is stopped or its queue is full.
     */
    public synchronized boolean addEvent(final CFEvent event) {
        if (pool == null) {
            return false;
        }
        final EventRequestHandler handler = service.getEventRequestHandler();
        try {
            pool.execute(() -> handler.processEvent(event));
            return true;
        } catch (RejectedExecutionException e) {
            return false;
        }
    }

    public synchronized int getQueueSize() {
        return pool == null ? 0 : pool.getQueue().size();
    }

    public synchronized void stop() {
        if (pool != null) {
            pool.shutdownNow();
            pool = null;
        }
    }
}
