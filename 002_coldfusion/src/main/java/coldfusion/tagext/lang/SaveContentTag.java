/*
 * Captures the tag body: doStartTag requires variable and asks for a buffered body, and doEndTag
 * stores the buffer's text in the page under that name.
 */
package coldfusion.tagext.lang;

import coldfusion.tagext.GenericTag;
import coldfusion.tagext.validation.RequiredAttributesException;

import javax.servlet.jsp.tagext.BodyTag;

/** The cfsavecontent tag: the output of its body goes into the variable it names instead of the page. */
public class SaveContentTag extends GenericTag implements BodyTag {
    private static final long serialVersionUID = 1L;

    private String variable;

    public void setVariable(String variable) {
        this.variable = variable;
    }

    public int doStartTag() {
        // Checked here because a setter runs only for an attribute the tag gives.
        if (variable == null) throw new RequiredAttributesException("CFSAVECONTENT", "variable");
        return EVAL_BODY_BUFFERED;
    }

    public int doEndTag() {
        // An empty body leaves bodyContent unset, and the variable then gets an empty string.
        pageContext.setAttribute(variable, bodyContent == null ? "" : bodyContent.getString());
        return EVAL_PAGE;
    }

    public void release() {
        // Clears the name so a reused instance doesn't keep the previous one.
        variable = null;
        super.release();
    }
}
