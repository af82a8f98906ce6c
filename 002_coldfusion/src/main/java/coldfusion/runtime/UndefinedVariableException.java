/*
 * Signals an undefined variable, keeping its name in a public field.
 */
package coldfusion.runtime;

/** A variable that is not defined. */
public class UndefinedVariableException extends ExpressionException {
    public String name;

    public UndefinedVariableException(String name) {
        this.name = name;
    }
}
