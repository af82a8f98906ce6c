/*
 * Checked exception that carries a remote error's message, stack trace text, object id and class
 * name, kept in its own fields beside the message passed to Exception.
 */
package com.jalvivik.jnbcore;

import com.jalvivik.jnbcore.formatters.soap.SOAPException;

public class JNBDotNetException extends Exception implements MessageKeys{
	private String classNameStr;
	private String message;
	private String stackTrace;
	private long objectID;
	
	public JNBDotNetException (String message,String stackTrace,String objIDStr,String classNameStr) throws SOAPException {
		super(message);
		int newObjID;
		try {
			// Parsing uses int, so "42" gives 42, but null, non-numeric text or a value outside
			// the int range throws NumberFormatException, which is reported as SOAPException.
			newObjID = Integer.parseInt(objIDStr);
		} catch (NumberFormatException nfe) {
			throw new SOAPException(Messages.getString("JNBDOTNETEXCEPTION_CONSTRUCTOR"));
		}
		this.message = message;
		this.stackTrace = stackTrace;
		this.objectID = newObjID;
		this.classNameStr = classNameStr;
	}
}
