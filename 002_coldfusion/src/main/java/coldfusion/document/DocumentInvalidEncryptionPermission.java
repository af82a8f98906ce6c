/*
 * Application exception whose only extra data is the permission string passed in, kept in the
 * public permission field.
 */
package coldfusion.document;

import coldfusion.runtime.ApplicationException;

public class DocumentInvalidEncryptionPermission extends ApplicationException {

	private static final long serialVersionUID = 1L;
	public String permission = "";
	public DocumentInvalidEncryptionPermission(String permission) {
		super();
		this.permission = permission;
	}
}
