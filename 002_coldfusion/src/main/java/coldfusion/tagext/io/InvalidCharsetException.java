/*
 * An exception that carries the rejected charset name in a public field; ZipTag.setCharset throws
 * it when Charset.isSupported says no.
 */
package coldfusion.tagext.io;

import coldfusion.runtime.ApplicationException;

/** A charset attribute names no charset that the JVM knows. */
public class InvalidCharsetException extends ApplicationException {
    private static final long serialVersionUID = 1L;
    public String charset;

    public InvalidCharsetException(String charset) {
        this.charset = charset;
    }
}
