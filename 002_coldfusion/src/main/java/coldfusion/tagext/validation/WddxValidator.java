/*
 * Checks a value by deserializing its string form as WDDX and keeps nothing of the parsed result;
 * success means the value passes.
 */
package coldfusion.tagext.validation;

import coldfusion.wddx.WddxDeserializer;
import java.io.StringReader;
import org.xml.sax.InputSource;

/** A WDDX packet: text that the WDDX deserializer reads without error. */
public class WddxValidator extends CFTypeValidator {

    public void validate(Object value) throws CFTypeValidationException {
        try {
            // String.valueOf means a null value is checked as the text "null".
            new WddxDeserializer().deserialize(new InputSource(new StringReader(String.valueOf(value))));
        } catch (Exception e) {
            // Any exception maps to this one error, and its cause is not kept.
            throw new CFTypeValidationException("wddx", value);
        }
    }
}
