/*
 * Runs the rest of the chain, then flushes the servlet response buffer, which commits status and
 * headers; without a response nothing is flushed.
 */
package coldfusion.filter;

/**
 * Sends the buffered output of a WSDL request to the client once the rest of the chain has run.
 */
public class CFCFlushFilter extends FusionFilter {

    public CFCFlushFilter(FusionFilter next) {
        super(next);
    }

    public void invoke(FusionContext context) throws Throwable {
        next.invoke(context);
        if (context.getResponse() != null)
            context.getResponse().flushBuffer();
    }
}
