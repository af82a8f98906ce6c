/*
 * Error for a rejected tag attribute value. The tag name, the attribute and the offending value
 * are kept in public fields for whoever reports the error.
 */
package coldfusion.tagext;

import coldfusion.runtime.ApplicationException;

/** An attribute of a tag holds a value the tag doesn't accept. */
public class InvalidTagAttributeException extends ApplicationException {
    private static final long serialVersionUID = 1L;
    public String tag;
    public String attribute;
    public String value;

    public InvalidTagAttributeException(String tag, String attribute, String value) {
        this.tag = tag;
        this.attribute = attribute;
        this.value = value;
    }
}
