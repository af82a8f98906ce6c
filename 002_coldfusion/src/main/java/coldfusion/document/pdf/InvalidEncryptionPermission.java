/*
 * Checked exception that adds nothing to Exception except a serial version.
 */
package coldfusion.document.pdf;

public class InvalidEncryptionPermission extends Exception {
	private static final long serialVersionUID = 1L;
}
