/*
 * Records the missing tag name and the function that searched for it in public fields set by the
 * constructor.
 */
package coldfusion.runtime;

/** No enclosing tag of this name, for the function that looks it up. */
public class BaseTagNotFoundException extends ApplicationException {
    public String tagName;
    public String functionName;

    public BaseTagNotFoundException(String tagName, String functionName) {
        this.tagName = tagName;
        this.functionName = functionName;
    }
}
