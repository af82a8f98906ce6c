/*
 * Exception with no state of its own apart from its serialization version.
 */
package coldfusion.document;

import coldfusion.runtime.ApplicationException;

public class DocumentMissingPageSizeException extends ApplicationException
{
	private static final long serialVersionUID = 1L;
}
