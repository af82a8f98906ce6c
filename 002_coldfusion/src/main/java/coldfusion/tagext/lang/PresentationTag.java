/*
 * Declares the cfpresentation tag class only to hold PresentationException, an application error
 * carrying a slide's drawing failure as its cause.
 */
package coldfusion.tagext.lang;

import coldfusion.runtime.ApplicationException;
import coldfusion.tagext.GenericTag;

/**
 * The cfpresentation tag. Here it holds the error that the slide export (SlideExporter) raises
 * when a slide can't be drawn.
 */
public class PresentationTag extends GenericTag {
    private static final long serialVersionUID = 1L;

    /** A slide of the presentation failed to render. */
    public static class PresentationException extends ApplicationException {
        private static final long serialVersionUID = 1L;

        /**
         * The rendering error is kept as the cause, so its details stay attached to the exception.
         */
        public PresentationException(Throwable cause) {
            super(cause);
        }
    }
}
