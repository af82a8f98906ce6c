/*
 * Marks a named, indexed subform inside an enclosing PDF form tag: its start pushes the subform
 * onto the parent's PDF data object and its end pops it, so body tags act within it.
 */
package coldfusion.tagext.lang;

import coldfusion.tagext.ChildTag;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.Tag;

public class PDFSubformTag extends ChildTag
{
	private String name;
	Tag parentTag = null;
	/**
	 * Defaults to 1 when no index is set, and release restores that default.
	 */
	private int index = 1;

	public PDFSubformTag() {
		super(PDFFormTag.class);
	}

	public void setName(String name) {
		// Rejects null or whitespace-only names by casting the parent to PDFFormTag.
		if ((name == null) || ("".equals(name.trim())))
		{
			PDFFormTag parent = (PDFFormTag)getParent();
			throw parent.new EmptyAttributeException("name");
		}

		this.name = name;
	}

	public void setIndex(int index) {
		this.index = index;
	}

	public int doEndTag()
			throws JspException
	{
		((PDFFormTag)this.parentTag).getPdfDataObject().popSubform();
		return EVAL_PAGE;
	}

	/**
	 * Returns EVAL_BODY_INCLUDE so nested tags run while this subform is pushed. doEndTag pops
	 * it.
	 */
	public int doStartTag() throws JspException
	{
		((PDFFormTag)this.parentTag).getPdfDataObject().pushSubform(this.name, this.index);
		return EVAL_BODY_INCLUDE;
	}

	protected void setAncestor(Tag ancestor)
	{
		this.parentTag = ancestor;
	}

	public void release()
	{
		this.name = null;

		this.parentTag = null;
		this.index = 1;
		super.release();
	}
}
