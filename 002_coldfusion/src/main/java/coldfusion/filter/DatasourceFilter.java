/*
 * Wraps the chain so that the default ORM provider's onRequestEnd always runs with a completed
 * flag. The flag is false when the chain threw or when ExceptionFilter recorded an error, and true
 * otherwise, including when there is no request.
 */
package coldfusion.filter;

/** Request filter that ends the request's database work: its ORM sessions are flushed and closed; open transactions are the page's own. */
public class DatasourceFilter extends FusionFilter {
    public DatasourceFilter(FusionFilter next) {
        super(next);
    }

    public void invoke(FusionContext context) throws Throwable {
        boolean completed = false;
        try {
            next.invoke(context);
            // an error that became the error page (ExceptionFilter) fails the request too
            completed = context.getRequest() == null || context.getRequest().getAttribute("coldfusion.ExceptionFilter.biscuit") == null;
        } finally {
            coldfusion.orm.ORMProvider.getDefault().onRequestEnd(completed);
        }
    }
}
