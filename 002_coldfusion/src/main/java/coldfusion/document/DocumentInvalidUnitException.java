/*
 * Exception that keeps the unit string it was given, and exposes the two unit names in and cm as
 * public fields.
 */
package coldfusion.document;

import coldfusion.runtime.ApplicationException;

public class DocumentInvalidUnitException extends ApplicationException
{
	private static final long serialVersionUID = 1L;
	public String unit = "";
	public final String inchunit = "in";
	public final String cmunit = "cm";
	
	public DocumentInvalidUnitException(String unit)
	{
		this.unit = unit;
	}
}
