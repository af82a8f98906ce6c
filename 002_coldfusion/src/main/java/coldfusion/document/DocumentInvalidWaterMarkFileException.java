/*
 * Exception with no fields of its own beyond its serialization version.
 */
package coldfusion.document;

import coldfusion.runtime.ApplicationException;

public class DocumentInvalidWaterMarkFileException extends ApplicationException
{
	private static final long serialVersionUID = 1L;
}
