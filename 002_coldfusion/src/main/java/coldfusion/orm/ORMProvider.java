package coldfusion.orm;

/**
 * The ORM provider of the server, made once at server start.
 */
public class ORMProvider {

    private static ORMProvider defaultProvider;

    public static synchronized void init() {
        if (defaultProvider == null) {
            defaultProvider = new ORMProvider();
        }
    }
}
