/*
 * Hands the request context to the next filter without reading or changing it, so next must be
 * set.
 */
package coldfusion.filter;

/** Request filter of the no-cache handling; it hands the request on unchanged. */
public class NoCacheFilter extends FusionFilter {
    public NoCacheFilter(FusionFilter next) {
        super(next);
    }

    public void invoke(FusionContext context) throws Throwable {
        next.invoke(context);
    }
}
