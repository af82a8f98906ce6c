/*
 * An ApplicationException whose only state is target, set by the constructor and public for
 * whoever reads the exception.
 */
package coldfusion.tagext.net;

import coldfusion.runtime.ApplicationException;

/**
 * A cfthread that outlived its request tried to write to the request (a cookie, a header): the
 * request state is gone.
 */
public class ThreadRequestException extends ApplicationException {
    private static final long serialVersionUID = 1L;
    /** What the thread tried to write ("cookie"). */
    public String target;

    public ThreadRequestException(String target) {
        this.target = target;
    }
}
