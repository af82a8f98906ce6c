/*
 * Signals that a request ran past its time limit, and records in tagName the tag whose check
 * caught it.
 */
package coldfusion.runtime;

/** The request ran longer than its time limit; thrown where a tag checks the limit. */
public class RequestTimedOutException extends ApplicationException {
    private static final long serialVersionUID = 1L;
    public String tagName;

    public RequestTimedOutException(String tagName) {
        this.tagName = tagName;
    }
}
