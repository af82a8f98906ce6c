package coldfusion.runtime;

/**
 * A function written as an expression (a closure). It is a UDFMethod that the page it was made
 * on holds as a value, so it can be passed to ArrayEach, StructMap…
 */
public abstract class Closure extends UDFMethod {
    private static final long serialVersionUID = 1L;
    /** The LOCAL scope of the function the closure was made in (null on a page's level). */
    private transient LocalScope enclosing;

    /** Made on page: keeps the LOCAL scope of the function that runs there, whose names the closure reads. */
    public Closure enclose(CfJspPage page) {
        enclosing = page.pageContext == null ? null : page.pageContext.getActiveFunctionLocalScope();
        return this;
    }

    /** The LOCAL scope of a call, which reads on in the scope the closure was made in. */
    public LocalScope newLocalScope() {
        LocalScope scope = new LocalScope();
        scope.enclosing = enclosing;
        return scope;
    }
}
