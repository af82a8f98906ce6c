package coldfusion.runtime;

/**
 * A function written as an expression (a closure). It is a UDFMethod that the page it was made
 * on holds as a value, so it can be passed to ArrayEach, StructMap…
 */
public abstract class Closure extends UDFMethod {
    private static final long serialVersionUID = 1L;
}
