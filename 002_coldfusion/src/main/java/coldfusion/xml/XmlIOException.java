/*
 * Reports an XML document that could not be read, wrapping the cause.
 */
package coldfusion.xml;

import coldfusion.runtime.ApplicationException;

/** An XML document that could not be read. */
public class XmlIOException extends ApplicationException {
    public XmlIOException(Throwable rootCause) {
        super(rootCause);
    }
}
