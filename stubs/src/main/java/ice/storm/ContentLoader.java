package ice.storm;

/**
 * Stand-in for the browser engine's loader of a page's content (a renderer that no registry
 * serves): it holds the error that stopped the load.
 */
public class ContentLoader {
    protected Exception exception;

    public Exception getException() {
        return exception;
    }
}
