/*
 * Accepts simple Java values and can cap the length of their String.valueOf text.
 */
package coldfusion.tagext.validation;

import java.util.Date;

/** A simple value (string, number, boolean or date) of at most the upper bound's length. */
public class CFStringValidator extends CFTypeValidator {

    /**
     * The default of -1 means no length limit, while 0 allows only empty text.
     */
    private int maxLength = -1;

    public void setUpperBound(int maxLength) {
        this.maxLength = maxLength;
    }

    public void validate(Object value) throws CFTypeValidationException {
        if (!(value instanceof String || value instanceof Number || value instanceof Boolean
                || value instanceof Character || value instanceof Date)) {
            throw new CFTypeValidationException("string", value);
        }
        // Length is measured on the text form, so with a limit of 3 the number 1234 fails.
        if (maxLength >= 0 && String.valueOf(value).length() > maxLength) throw new CFTypeValidationException("maxlength", value);
    }
}
