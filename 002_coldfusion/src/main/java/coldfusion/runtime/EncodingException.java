/*
 * Keeps the unrecognized encoding name in a public field set by the constructor.
 */
package coldfusion.runtime;

/** A character encoding that Java does not know. */
public class EncodingException extends ExpressionException {
    public String encoding;

    public EncodingException(String encoding) {
        this.encoding = encoding;
    }
}
