/*
 * Keeps only the component name, in a public field.
 */
package coldfusion.compiler;

/**
 * A component that extends itself.
 */
public class RecursiveDefinitionException extends AbstractParseException {
    public String name;

    public RecursiveDefinitionException(String name) {
        this.name = name;
    }
}
