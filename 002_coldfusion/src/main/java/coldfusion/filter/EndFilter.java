/*
 * Chain terminator whose invoke does nothing, so a chain can end without a special case.
 */
package coldfusion.filter;

/**
 * The last link of a filter chain: the filters before it have done the work, so it hands the
 * context on to nothing.
 */
public class EndFilter extends FusionFilter {

    public void invoke(FusionContext context) throws Throwable {
    }
}
