/*
 * Exception that stores the parent tag name passed to its constructor in the public parentTag
 * field.
 */
package coldfusion.document;

import coldfusion.runtime.ApplicationException;

public class DocumentInvalidParentTagException extends ApplicationException
{
	private static final long serialVersionUID = 1L;
	public String parentTag = "";
	
	public DocumentInvalidParentTagException(String parentTag)
	{
		this.parentTag = parentTag;
	}
}
