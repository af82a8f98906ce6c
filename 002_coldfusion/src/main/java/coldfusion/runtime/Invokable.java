/*
 * Lets callers run an object's functions by name, passing arguments either positionally as an
 * array or by name as a map.
 */
package coldfusion.runtime;

/** An object whose functions CFML calls by name: a component instance. */
public interface Invokable {
    Object invoke(String method, Object[] args, NeoPageContext pageContext) throws Throwable;

    Object invoke(String method, java.util.Map args, NeoPageContext pageContext) throws Throwable;

    Object getMetadata();

    String getName();
}
