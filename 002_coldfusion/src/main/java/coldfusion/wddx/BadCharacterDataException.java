/*
 * Raised while reading a WDDX packet when an element's text or attribute cannot become its value;
 * element names the offending tag or handler.
 */
package coldfusion.wddx;

/**
 * An element of a WDDX packet holds text it cannot take.
 */
public class BadCharacterDataException extends WddxDeserializationException {
    public String element;

    public BadCharacterDataException(String element) {
        this.element = element;
    }
}
