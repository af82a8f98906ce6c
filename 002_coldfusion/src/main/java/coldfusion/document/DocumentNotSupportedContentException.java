/*
 * Exception with no fields or constructors beyond its serialization version.
 */
package coldfusion.document;

import coldfusion.runtime.ApplicationException;

public class DocumentNotSupportedContentException extends ApplicationException
{
	private static final long serialVersionUID = 1L;
}
