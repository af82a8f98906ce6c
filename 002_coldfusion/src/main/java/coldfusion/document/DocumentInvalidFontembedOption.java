/*
 * Application exception whose only extra data is the option string passed in, kept in the public
 * option field.
 */
package coldfusion.document;

import coldfusion.runtime.ApplicationException;

public class DocumentInvalidFontembedOption extends ApplicationException {

	private static final long serialVersionUID = 1L;
	public String option = "";
	public DocumentInvalidFontembedOption(String option) {
		super();
		this.option = option;
	}
}
