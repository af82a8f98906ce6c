/*
 * Passes the request context unchanged to the next filter, so the constructor must be given a
 * non-null next.
 */
package coldfusion.filter;

/** Request filter of the client address checks of the running page; it hands the request on. */
public class IpFilter extends FusionFilter {
    public IpFilter(FusionFilter next) {
        super(next);
    }

    public void invoke(FusionContext context) throws Throwable {
        next.invoke(context);
    }
}
