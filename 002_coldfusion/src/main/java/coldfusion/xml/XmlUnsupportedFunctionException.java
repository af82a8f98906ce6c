/*
 * Carries only the name of the refused struct function, in a public field, for the error report.
 */
package coldfusion.xml;

import coldfusion.runtime.ExpressionException;

/** A struct function that does not work on the attributes of an XML element. */
public class XmlUnsupportedFunctionException extends ExpressionException {
    public String functionName;

    public XmlUnsupportedFunctionException(String functionName) {
        this.functionName = functionName;
    }
}
