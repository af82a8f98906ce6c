/*
 * Base of the expression errors: both constructors pass straight to NeoException, and getType
 * answers "Expression" for every subclass shown here.
 */
package coldfusion.runtime;

/** An error in evaluating a CFML expression (cfcatch type "Expression"). */
public class ExpressionException extends NeoException {
    public ExpressionException() {
        super();
    }

    public ExpressionException(Throwable rootCause) {
        super(rootCause);
    }

    public String getType() {
        return "Expression";
    }
}
