/*
 * Contract for one-off timed tasks; cancel takes the task object that was scheduled.
 */
package coldfusion.server;

/**
 * Runs tasks at given times.
 */
public interface SchedulerService extends Service {
    /** Runs the task once at the given time (milliseconds since 1970) unless cancelled first. */
    void schedule(Runnable task, long time);

    void cancel(Runnable task);
}
