/*
 * Application exception holding header or footer size details as strings.
 */
package coldfusion.document;

import coldfusion.runtime.ApplicationException;

public class DocumentInvalidHeaderFooterSizeException extends ApplicationException {

	private static final long serialVersionUID = 1L;
	public String type = "";
	public String marginType = "";
	public String marginsize = "";

	public DocumentInvalidHeaderFooterSizeException(int iType, double size) {
		super();
		// Type 3 maps to Footer and marginbottom, 1 to Header and margintop; any other value
		// leaves both empty.
		if (iType == 3) {
			type = "Footer";
			marginType = "marginbottom";
		}
		else if (iType == 1) {
			type = "Header";
			marginType = "margintop";
		}
		marginsize = Double.toString(size);
	}
}
