/*
 * Exception that stores the item type string passed to its constructor in the public type field.
 */
package coldfusion.document;

import coldfusion.runtime.ApplicationException;

public class DocumentItemInvalidType extends ApplicationException
{
	private static final long serialVersionUID = 1L;
	public String type = "";
	
	public DocumentItemInvalidType(String type)
	{
		this.type = type;
	}
}
