/*
 * An application exception carrying the int code of the refused feature in a public field, for a
 * handler to read.
 */
package coldfusion.featurerouter;

import coldfusion.runtime.ApplicationException;

/** The edition of this server (its licence) doesn't have the feature. */
public class FeatureNotAvailableException extends ApplicationException {
    private static final long serialVersionUID = 1L;
    public int featureCode;

    public FeatureNotAvailableException(int featureCode) {
        this.featureCode = featureCode;
    }
}
