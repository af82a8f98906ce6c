package coldfusion.filter;

/** Request filter of the debugging output shown in the browser; it hands the request on. */
public class BrowserDebugFilter extends FusionFilter {
    public BrowserDebugFilter(FusionFilter next) {
        super(next);
    }

    public void invoke(FusionContext context) throws Throwable {
        next.invoke(context);
    }
}
