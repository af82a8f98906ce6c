/*
 * Exception that adds only a serialization version to ApplicationException.
 */
package coldfusion.document;

import coldfusion.runtime.ApplicationException;

public class DocumentMissingParentTagException  extends ApplicationException
{
	private static final long serialVersionUID = 1L;
}
