/*
 * Passes the rejected strength name to the parent error unchanged and adds nothing else.
 */
package coldfusion.document.webkit;

import coldfusion.document.DocumentInvalidEncryptionStrength;

/** An encryption of cfhtmltopdf that the PDF generation service doesn't offer. */
public class DocumentInvalidEncryptionStrengthWebkit extends DocumentInvalidEncryptionStrength {
	private static final long serialVersionUID = 1L;

	public DocumentInvalidEncryptionStrengthWebkit(String strength) {
		super(strength);
	}
}
