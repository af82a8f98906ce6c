/*
 * Exception type for failures while reading, changing or writing images.
 */
package coldfusion.image;

import coldfusion.runtime.ApplicationException;

/** Base of the errors raised while reading, changing or writing a CFML image. */
public class ImageException extends ApplicationException {
    private static final long serialVersionUID = 1L;

    public ImageException() {
        super();
    }

    public ImageException(Throwable rootCause) {
        super(rootCause);
    }
}
