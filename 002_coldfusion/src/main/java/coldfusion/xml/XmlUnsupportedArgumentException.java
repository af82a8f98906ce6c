/*
 * Carries the name of the called function and the kinds it accepts as public fields, e.g.
 * ("XmlGetNodeType", "XmlNode") from XmlProcessor.getXmlNodeType.
 */
package coldfusion.xml;

import coldfusion.runtime.ExpressionException;

/** An XML function called with a value of a kind it does not take; expected lists the kinds it takes. */
public class XmlUnsupportedArgumentException extends ExpressionException {
    public String functionName;
    public String expected;

    public XmlUnsupportedArgumentException(String functionName, String expected) {
        this.functionName = functionName;
        this.expected = expected;
    }
}
