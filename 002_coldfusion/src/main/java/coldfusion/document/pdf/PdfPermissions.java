/*
 * Holds the permission flags as one int, set once and returned unchanged.
 */
package coldfusion.document.pdf;

/** The permissions a protected PDF grants, as the bits of its permission flags. */
public class PdfPermissions {
	private final int permissionBits;

	public PdfPermissions(int permissionBits) {
		this.permissionBits = permissionBits;
	}

	public int getPermissionBits() {
		return permissionBits;
	}
}
