package coldfusion.tagext.net;

import coldfusion.runtime.ApplicationException;
import coldfusion.tagext.GenericTag;

/**
 * The cflocation tag. Here it holds the error of a redirect that comes too late: the response was
 * already committed, so its status and location can't be set.
 */
public class LocationTag extends GenericTag {
    private static final long serialVersionUID = 1L;

    public static class InvalidLocationException extends ApplicationException {
        private static final long serialVersionUID = 1L;
        /** Whether the page had flushed its output (cfflush) before the redirect. */
        public boolean flushed;

        public InvalidLocationException(boolean flushed) {
            this.flushed = flushed;
        }
    }
}
