package coldfusion.tagext.lang;

import coldfusion.compiler.JSAssembler;
import coldfusion.tagext.GenericTag;

import java.io.IOException;
import java.util.ArrayList;

import javax.servlet.jsp.JspException;

/**
 * Accumulates JavaScript, re-translates dependent files when the tag ends, then writes the script
 * after the body.
 */
public class ClientTag extends GenericTag {
	private static final long serialVersionUID = 1;
	private String jsCode = "";
	private ArrayList<String> dependentFiles = new ArrayList<String>();

	/**
	 * Appends rather than replaces, so repeated calls concatenate in call order.
	 */
	public void setJSCode(String jsCode) {
		this.jsCode += jsCode;
	}

	public String getJSCode() {
		return this.jsCode;
	}
	
	/**
	 * Adds a file to be re-translated, if it has changed, when the tag ends
	 * @param filePath - Path of the file
	 */
	public void addDependentFile(String filePath) {
		dependentFiles.add(filePath);
	}
	
	@Override
	public int doStartTag() throws JspException {
		return EVAL_BODY_INCLUDE;
	}
	
	/**
	 * Java Assemble, if necessary, files which were added to Client Tag file list
	 * @throws JspException
	 */
	private void updateDependentFiles() throws JspException {
		if (dependentFiles.size() == 0) {
			return;
		}
		try {
            for (int i = 0; i < dependentFiles.size(); i++) {
                String file = dependentFiles.get(i);
                JSAssembler.translateIfChanged(file, application);
            }
        } catch (Exception e) {
            throw new JspException(e.getMessage());
        }
	}

	@Override
	public int doEndTag() throws JspException {
		// Dependent files are translated before any script is written.
		updateDependentFiles();
		out = pageContext.getOut();
		if (jsCode != null) {
			try {
				out.println(jsCode);
			} catch (IOException e) {
				throw new RuntimeException(e.getLocalizedMessage());
			}
		}
		return javax.servlet.jsp.tagext.Tag.EVAL_PAGE;
	}
	
}
