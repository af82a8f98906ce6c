/*
 * Keeps the name, the argument count and the name of class c. c must not be null, since getName is
 * called on it.
 */
package coldfusion.compiler;

/**
 * A call of a built-in function that does not exist.
 */
public class MethodNotFoundException extends AbstractParseException {
    public String name;
    public int count;
    public String className;

    public MethodNotFoundException(int count, String name, Class c) {
        this.count = count;
        this.name = name;
        this.className = c.getName();
    }
}
