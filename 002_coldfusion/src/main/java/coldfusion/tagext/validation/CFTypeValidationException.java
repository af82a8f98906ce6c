/*
 * Carries the failed check's name and the offending value as text, for error reports.
 */
package coldfusion.tagext.validation;

import coldfusion.runtime.ExpressionException;

/** A value that does not pass a type validation: type names the check, value what was given. */
public class CFTypeValidationException extends ExpressionException {
    public String type;
    public String value;

    public CFTypeValidationException(String type, Object value) {
        this.type = type;
        // A null value is stored as the text null.
        this.value = String.valueOf(value);
    }
}
