/*
 * Holds the tag name and the missing-attributes text as public fields, set once by the constructor
 * and stored exactly as given, for whoever reports the error.
 */
package coldfusion.tagext.validation;

import coldfusion.runtime.ApplicationException;

/** A tag used without an attribute that it needs here: tagName is the tag, attributes what is missing. */
public class RequiredAttributesException extends ApplicationException {
    public String tagName;
    public String attributes;

    public RequiredAttributesException(String tagName, String attributes) {
        this.tagName = tagName;
        this.attributes = attributes;
    }
}
