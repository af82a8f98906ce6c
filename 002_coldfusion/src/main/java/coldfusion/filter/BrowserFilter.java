/*
 * Pass-through link: invoke forwards the context to the next filter and adds nothing before or
 * after.
 */
package coldfusion.filter;

/** Request filter of the browser-specific handling; it hands the request on unchanged. */
public class BrowserFilter extends FusionFilter {
    public BrowserFilter(FusionFilter next) {
        super(next);
    }

    public void invoke(FusionContext context) throws Throwable {
        next.invoke(context);
    }
}
