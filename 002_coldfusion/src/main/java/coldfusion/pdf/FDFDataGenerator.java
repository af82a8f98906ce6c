/*
 * Builds FDF text for filling form fields. Callers describe fields and nested subforms through
 * addChildNode, pushSubform and popSubform, which grow a tree rooted at subforms, with curSubForm
 * as the insertion point. createFormXMLData then walks that tree depth first and appends field
 * dictionaries to mFdfContents, and getFdfContent wraps them in a fixed FDF skeleton. Each call to
 * createFormXMLData appends again, so it should run once, before getXML or toString.
 */
package coldfusion.pdf;

import coldfusion.runtime.Cast;
import coldfusion.util.RB;

import java.util.ArrayList;
import java.util.List;

public class FDFDataGenerator extends DataXMLGenerator
{
	private StringBuilder mFdfContents = null;
	private FDFSubForm subforms = new FDFSubForm(null);
	FDFSubForm curSubForm = subforms;

	public FDFDataGenerator()
	{
		mFdfContents = new StringBuilder();
	}

	public void addChildNode (String nodeName, Object obj, int sequence)
	{
		// A sequence of 2 or more is rejected with the indexNotValidInAcroform message; 0 and 1
		// pass.
		if (sequence > 1)
		{
			throw new PDFFormException(RB.getString(PDFFormException.class, "cfpdfform.indexNotValidInAcroform"));
		}

		if (curSubForm == null)
			curSubForm = new FDFSubForm(null);

		if (obj instanceof List)
		{
			curSubForm.add(new FormParamDetail(nodeName, (List)obj, sequence));
		}
		else
		{
			curSubForm.add(new FormParamDetail(nodeName, Cast._String(obj), sequence));
		}
	}

	public byte[] getXML ()
	{
		// Encodes with the platform default charset the text built by getFdfContent.
		return toString().getBytes();
	}

	public Object popSubform ()
	{
		// search returns the parent of curSubForm: with root → A → B and curSubForm B, it finds A.
		// Popping while at the root finds no parent and sets curSubForm to null, which
		// addChildNode then replaces with a new form.
		curSubForm = search(subforms);
		return null;
	}

	private FDFSubForm search(FDFSubForm form)
	{
		for (Object subform : form.subforms)
		{
			Object temp = subform;
			if (temp instanceof FDFSubForm)
			{
				if (curSubForm == temp)
					return form;
				else
				{
					temp = search((FDFSubForm) temp);
					if (temp != null)
						return (FDFSubForm) temp;
				}
			}
		}
		return null;
	}

	public void pushSubform(String subformName, int index)
	{
		if (index > 1)
		{
			throw new PDFFormException(RB.getString(PDFFormException.class, "cfpdfform.indexNotValidInAcroform"));
		}

		FDFSubForm form = new FDFSubForm(subformName);
		curSubForm.add(form);
		curSubForm = form;
	}

	public void createFormXMLData(boolean overwritedata) throws Exception
	{
		for (Object formParam : subforms.subforms)
		{
			if (formParam instanceof FDFSubForm)
			{
				// add the subform value
				addSubFormVal((FDFSubForm)formParam);
			}
			else
			{
				addKeyValPair(((FormParamDetail)formParam).getName(), ((FormParamDetail)formParam).getValue());
			}
		}
	}

	private void addSubFormVal(FDFSubForm sub)
	{
		// A subform becomes a dictionary whose /Kids array holds its children in insertion order,
		// followed by /T with its name.
		mFdfContents.append("<</Kids[");
		for (Object obj : sub.subforms)
		{
			if (obj instanceof FDFSubForm)
			{
				// add the subform value
				addSubFormVal((FDFSubForm)obj);
			}
			else
			{
				addKeyValPair(((FormParamDetail)obj).getName(), ((FormParamDetail)obj).getValue());
			}
		}
		mFdfContents.append("]/T(");
		mFdfContents.append(sub.name);
		mFdfContents.append(")>>");
	}

	private void addKeyValPair(Object key, Object value)
	{
		mFdfContents.append("<< /T (");
		mFdfContents.append(key.toString());
		mFdfContents.append(")");
		mFdfContents.append(" /V ");

		if (value instanceof Boolean)
		{
			// Only the Boolean.TRUE instance writes /Yes; false writes /Off.
			if (value == Boolean.TRUE)
				mFdfContents.append("/Yes");
			else
				mFdfContents.append("/Off");
			mFdfContents.append(">>\n");
		}
		else
		{
			// New lines in the form data string are written as carriage returns.

			mFdfContents.append("(");
			// Newlines become carriage returns before escaping, so a(b) followed by a newline and
			// c is written as (a\(b\)\rc).
			mFdfContents.append(escapeLiteral((value.toString()).replace('\n', '\r')));
			mFdfContents.append(")>>\n");
		}
	}

	// Escapes characters that would end or alter a PDF literal string.
	private static String escapeLiteral(String text)
	{
		// Backslashes are doubled first; escaping the parentheses first would double the
		// backslashes just added for them.
		return text.replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)");
	}

	public String toString()
	{
		return getFdfContent();
	}

	public String getFdfContent()
	{
		StringBuffer contents = new StringBuffer();
		contents.append("%FDF-1.2\n");
		contents.append("%âãÏÓ\n");
		contents.append("1 0 obj\n");
		// Object 1 is the root dictionary whose /FDF /Fields refers to object 2, the array holding
		// every field and subform dictionary; the trailer's /Root points back to object 1.
		contents.append("<< /FDF << /Fields 2 0 R >>\n");
		contents.append(">>\nendobj\n");
		contents.append("2 0 obj\n");
		contents.append("[\n");
		contents.append(mFdfContents.toString());
		contents.append("]\n");
		contents.append("endobj\ntrailer\n<<\n/Root 1 0 R\n>>\n%%EOF\n");
		return (contents.toString());
	}

	class FDFSubForm
	{
		/**
		 * Holds FormParamDetail entries and nested FDFSubForm children mixed, in insertion order;
		 * the root's name is null.
		 */
		ArrayList subforms = null;
		String name = null;

		public FDFSubForm(String name)
		{
			this.name = name;
			subforms = new ArrayList();
		}

		public void add(Object obj)
		{
			subforms.add(obj);
		}
	}
}
