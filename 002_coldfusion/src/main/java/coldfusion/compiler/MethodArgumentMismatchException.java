/*
 * Only records the function name, the argument count it takes and the count given, in public
 * fields; nothing is computed.
 */
package coldfusion.compiler;

/**
 * A call of a built-in function with another number of arguments than it takes.
 */
public class MethodArgumentMismatchException extends AbstractParseException {
    public String name;
    public int expected;
    public int count;

    public MethodArgumentMismatchException(String name, int expected, int count) {
        this.name = name;
        this.expected = expected;
        this.count = count;
    }
}
