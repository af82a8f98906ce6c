/*
 * Pass-through link that forwards the context to the next filter without any caching work of its
 * own.
 */
package coldfusion.filter;

/** Request filter of the template cache; it hands the request on unchanged. */
public class CachingFilter extends FusionFilter {
    public CachingFilter(FusionFilter next) {
        super(next);
    }

    public void invoke(FusionContext context) throws Throwable {
        next.invoke(context);
    }
}
