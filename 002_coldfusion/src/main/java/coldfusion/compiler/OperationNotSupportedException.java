/*
 * Only passes the offending token to the base class constructor.
 */
package coldfusion.compiler;

/**
 * An operator applied where it cannot be, such as ++ on a non-leaf reference.
 */
public class OperationNotSupportedException extends AbstractParseException {
    public OperationNotSupportedException(Token t) {
        super(t);
    }
}
