/*
 * Exception that declares no fields or constructors beyond a serialization version.
 */
package coldfusion.document;

import coldfusion.runtime.ApplicationException;

public class DocumentMissingEncryptionAttribute extends ApplicationException
{
	private static final long serialVersionUID = 1L;
}
