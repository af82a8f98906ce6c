package coldfusion.thread;

/** The edition's limits on the cfthreads of a request. */
public interface CFThreadHandler {
    /** How many cfthreads of one request may run at the same time. */
    int getMaxSimultaneousThreads();
}
