/*
 * Declares the cfobject tag class only to hold InvalidClassException, an expression error with no
 * fields of its own.
 */
package coldfusion.tagext.lang;

import coldfusion.runtime.ExpressionException;
import coldfusion.tagext.GenericTag;

/**
 * The cfobject tag. Here it holds the error that CreateObject shares with it: the class or
 * component to create is named by an empty text.
 */
public class ObjectTag extends GenericTag {
    private static final long serialVersionUID = 1L;

    /** No class (or component) name was given. */
    public static class InvalidClassException extends ExpressionException {
        private static final long serialVersionUID = 1L;
    }
}
