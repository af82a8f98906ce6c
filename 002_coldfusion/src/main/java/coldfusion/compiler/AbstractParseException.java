/*
 * Abstract ParseException base with a no-token constructor and one that passes the offending token
 * up.
 */
package coldfusion.compiler;

/**
 * Base of the translation errors whose message comes from the bundle by class name.
 */
public abstract class AbstractParseException extends ParseException {
    protected AbstractParseException() {
    }

    protected AbstractParseException(Token t) {
        super(t);
    }
}
