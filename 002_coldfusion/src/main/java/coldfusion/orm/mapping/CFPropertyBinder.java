package coldfusion.orm.mapping;

import coldfusion.runtime.ApplicationException;

/**
 * Binds the persistence attributes of CFC properties to the mapping fields. (Only its validation
 * error is in the build so far.)
 */
public class CFPropertyBinder {

    /** A persistence attribute of a CFC has a value that the mapping cannot use. */
    public static class AttributeValidationException extends ApplicationException {
        public AttributeValidationException(String message) {
            this.message = message;
        }
    }
}
