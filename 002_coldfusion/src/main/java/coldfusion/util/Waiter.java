/*
 * Passes one value between threads: a worker calls setResponse, and a thread in getResponse blocks
 * until then or until its deadline. Both methods lock the Waiter's own monitor, which wait and
 * notifyAll use.
 */
package coldfusion.util;

/**
 * Hands one response from a worker to a thread waiting for it.
 */
public class Waiter {
    private boolean answered;
    private Object response;

    public synchronized void setResponse(Object response) {
        this.response = response;
        // A separate flag, rather than a null test, lets a null response still count as an answer.
        answered = true;
        notifyAll();
    }

    /**
     * Waits for the response, at most timeout milliseconds (0 waits as long as it takes); a time
     * out ends in InterruptedException, as does an interrupt.
     */
    public synchronized Object getResponse(long timeout) throws InterruptedException {
        long end = System.currentTimeMillis() + timeout;
        // The loop absorbs spurious wakeups and works out the remaining time again after each one.
        while (!answered) {
            long left = end - System.currentTimeMillis();
            if (timeout > 0 && left <= 0)
                throw new InterruptedException("No response in " + timeout + " ms");
            wait(timeout > 0 ? left : 0);
        }
        return response;
    }
}
