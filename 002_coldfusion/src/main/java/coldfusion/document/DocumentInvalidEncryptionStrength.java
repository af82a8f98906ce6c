/*
 * Application exception whose only extra data is the strength string passed in, kept in the public
 * strength field.
 */
package coldfusion.document;

import coldfusion.runtime.ApplicationException;

public class DocumentInvalidEncryptionStrength extends ApplicationException {

	private static final long serialVersionUID = 1L;
	public String strength = "";
	public DocumentInvalidEncryptionStrength(String strength) {
		super();
		this.strength = strength;
	}
}
