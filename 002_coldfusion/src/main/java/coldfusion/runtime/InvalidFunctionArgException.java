/*
 * Stores the function, argument position, offending value and expectation in public fields.
 */
package coldfusion.runtime;

/** A function argument of the wrong kind: argument argIndex (1-based) of functionName was value, expected is what it must be. */
public class InvalidFunctionArgException extends ExpressionException {
    public String functionName;
    public int argIndex;
    public String value;
    public String expected;

    public InvalidFunctionArgException(String functionName, int argIndex, Object value, String expected) {
        this.functionName = functionName;
        this.argIndex = argIndex;
        // The value is kept as String.valueOf, so null becomes "null" and a keysize of 128 becomes
        // "128".
        this.value = String.valueOf(value);
        this.expected = expected;
    }
}
