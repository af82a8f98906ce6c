/*
 * Runs one-shot Runnables at absolute times on a single daemon thread and keeps each pending run
 * in a map keyed by its Runnable, so a task can be replaced or cancelled. schedule uses the
 * executor that start creates, so start must come first; stop shuts the thread down and forgets
 * every pending run.
 */
package coldfusion.scheduling;

import coldfusion.server.SchedulerService;
import coldfusion.server.ServiceBase;
import coldfusion.server.ServiceException;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * The server's timer: runs a task once at a given time (milliseconds since the epoch). A task
 * scheduled again replaces its pending run; cancel drops it.
 */
public class Scheduler extends ServiceBase implements SchedulerService {

    private ScheduledExecutorService executor;
    private final Map<Runnable, ScheduledFuture<?>> pending = new HashMap<Runnable, ScheduledFuture<?>>();

    public synchronized void start() throws ServiceException {
        if (executor == null) {
            // One thread runs every task in turn, so a long task delays the others; as a daemon it
            // does not keep the JVM alive.
            executor = Executors.newSingleThreadScheduledExecutor(r -> {
                Thread t = new Thread(r, "scheduler");
                t.setDaemon(true);
                return t;
            });
        }
        super.start();
    }

    public synchronized void stop() throws ServiceException {
        super.stop();
        if (executor != null) {
            executor.shutdownNow();
            executor = null;
        }
        pending.clear();
    }

    public synchronized void schedule(final Runnable task, long time) {
        cancel(task);
        // A time already past gives delay 0, so the task runs at once.
        long delay = Math.max(0L, time - System.currentTimeMillis());
        pending.put(task, executor.schedule(() -> {
            // The entry is removed under the same lock before run, so a task that schedules itself
            // again keeps its new future in the map.
            synchronized (Scheduler.this) {
                pending.remove(task);
            }
            task.run();
        }, delay, TimeUnit.MILLISECONDS));
    }

    public synchronized void cancel(Runnable task) {
        ScheduledFuture<?> future = pending.remove(task);
        if (future != null) {
            // false lets a run already in progress finish.
            future.cancel(false);
        }
    }
}
