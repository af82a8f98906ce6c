/*
 * Exception carrying no data of its own beyond a serialization version.
 */
package coldfusion.document;

import coldfusion.runtime.ApplicationException;

public class DocumentNotAllowedEncryptionPermission extends ApplicationException
{
	private static final long serialVersionUID = 1L;
}
