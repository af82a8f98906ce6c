/*
 * Base failure for reading a WDDX packet. The deserializer carries it through the SAX parser
 * wrapped in a SAXException and unwraps it before callers see it.
 */
package coldfusion.wddx;

import coldfusion.runtime.ApplicationException;

/**
 * A WDDX packet could not be read.
 */
public class WddxDeserializationException extends ApplicationException {
    public WddxDeserializationException() {
    }

    public WddxDeserializationException(Throwable cause) {
        super(cause);
    }
}
