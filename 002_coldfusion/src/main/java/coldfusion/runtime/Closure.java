/*
 * Ties a closure to the page it was made on and to the LOCAL scope active there. For each call,
 * page picks where the call runs and newLocalScope chains a fresh LOCAL scope to the captured one.
 */
package coldfusion.runtime;

/**
 * A function written as an expression (a closure). It is a UDFMethod that the page it was made
 * on holds as a value, so it can be passed to ArrayEach, StructMap…
 */
public abstract class Closure extends UDFMethod {
    private static final long serialVersionUID = 1L;
    /** The page (or component) the closure was made on and the LOCAL scope of the function it was made in (null on a page's level). */
    private transient CfJspPage page;
    /**
     * Both fields are transient, so after serialization they are null and page falls back to the
     * caller's page.
     */
    private transient LocalScope enclosing;

    /** Made on page: keeps it and the LOCAL scope of the function that runs there, whose names the closure reads. */
    public Closure enclose(CfJspPage page) {
        this.page = page;
        // The scope is captured when enclose runs; a page without a pageContext leaves it null.
        enclosing = page.pageContext == null ? null : page.pageContext.getActiveFunctionLocalScope();
        return this;
    }

    /** The page a call runs on: the one the closure was made on while it runs, else the caller's. */
    public Object page(Object parent) {
        return page != null && page.pageContext != null ? page : parent;
    }

    /** The LOCAL scope of a call, which reads on in the scope the closure was made in. */
    public LocalScope newLocalScope() {
        LocalScope scope = new LocalScope();
        scope.enclosing = enclosing;
        return scope;
    }
}
