/*
 * Base of a filter chain: each subclass does its work in invoke and passes the same FusionContext
 * on to the filter it wraps.
 */
package coldfusion.filter;

/**
 * One link of the request filter chain. Each filter wraps the next one and decides whether and
 * how to hand the request context on.
 */
public abstract class FusionFilter {
    protected FusionFilter next;

    public FusionFilter() {
    }

    public FusionFilter(FusionFilter next) {
        this.next = next;
    }

    public abstract void invoke(FusionContext context) throws Throwable;
}
