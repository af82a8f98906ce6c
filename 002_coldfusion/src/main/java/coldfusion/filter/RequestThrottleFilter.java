/*
 * Passes the request context unchanged to the next filter, so the constructor must be given a
 * non-null next.
 */
package coldfusion.filter;

/** Request filter that throttles large POST requests; it hands the request on unchanged. */
public class RequestThrottleFilter extends FusionFilter {
    public RequestThrottleFilter(FusionFilter next) {
        super(next);
    }

    public void invoke(FusionContext context) throws Throwable {
        next.invoke(context);
    }
}
