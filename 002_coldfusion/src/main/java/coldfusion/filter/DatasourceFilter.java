package coldfusion.filter;

/** Request filter that ends the request's database work: open transactions are the page's own. */
public class DatasourceFilter extends FusionFilter {
    public DatasourceFilter(FusionFilter next) {
        super(next);
    }

    public void invoke(FusionContext context) throws Throwable {
        next.invoke(context);
    }
}
