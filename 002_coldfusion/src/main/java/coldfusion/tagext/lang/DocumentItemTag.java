/*
 * Handles pagebreak, header and footer items inside a document or document section tag. doStartTag
 * walks up to the nearest DocumentSectionTag or DocumentTag ancestor and fails if there is none. A
 * pagebreak writes a page-break paragraph straight to the output. A header or footer has its body
 * buffered, and doEndTag wraps the generated function in a content provider and registers it on
 * that ancestor. When evalAtPrint is false, page-number placeholders are put into the CFDOCUMENT
 * hidden scope for the body to use and are cleared again once the provider is built.
 */
package coldfusion.tagext.lang;

import coldfusion.document.DocumentItemInvalidType;
import coldfusion.document.DocumentMissingParentTagException;
import coldfusion.document.DocumentScope;
import coldfusion.document.HeaderFooterContentProviderImpl;
import coldfusion.document.StaticHeaderFooterContentProvider;
import coldfusion.document.spi.HeaderFooterContentProvider;
import coldfusion.runtime.CFOutput;
import coldfusion.tagext.ChildTag;
import coldfusion.tagext.FunctionGeneratorTag;

import java.util.Map;

import javax.servlet.jsp.tagext.Tag;

public class DocumentItemTag extends ChildTag implements FunctionGeneratorTag {
	private static final long serialVersionUID = 1;
	private Tag parentTag = null;
	private String type = null;
	private String funcName;
	private Map extraAttributes = null;
	private boolean evalAtPrint;

	public DocumentItemTag() {
		super(DocumentTag.class);
	}

	public String getType() {
		return type;
	}

	/**
	 * The type is stored before it is checked, so a rejected value stays in the field after
	 * DocumentItemInvalidType is thrown. A null type raises NullPointerException from
	 * equalsIgnoreCase.
	 */
	public void setType(String type) {
		this.type = type;
		if (!type.equalsIgnoreCase("pagebreak") && !type.equalsIgnoreCase("header")
				&& !type.equalsIgnoreCase("footer")) {
			throw new DocumentItemInvalidType(type);
		}
	}

	public void setAttributecollection(Map map) {
		extraAttributes = map;
	}

	/**
	 * Any value set here is overwritten by the ancestor search in doStartTag.
	 */
	public void setAncestor(Tag t) {
		this.parentTag = t;
	}

	/**
	 * sets the flag to eval the header/footer at print time
	 */
	public void setEvalAtPrint(boolean evalAtPrint) {
		this.evalAtPrint = evalAtPrint;
	}

	/**
	 * returns the value of evalAtPrint
	 */
	public boolean getEvalAtPrint() {
		return this.evalAtPrint;
	}

	public int doStartTag() throws DocumentTagException {
		boolean bHasDocParent = false;
		// The first matching ancestor wins, so a section nested in a document takes the item, not
		// the outer document; doEndTag relies on this parentTag.
		parentTag = getParent();
		while (parentTag != null) {
			if (parentTag instanceof DocumentSectionTag || parentTag instanceof DocumentTag) {
				bHasDocParent = true;
				break;
			}
			parentTag = parentTag.getParent();
		}
		if (!bHasDocParent) {
			throw new DocumentMissingParentTagException();
		}

		if (type.equalsIgnoreCase("pagebreak")) {
			try {
				if(out instanceof CFOutput ) 
					((CFOutput)out).cfoutput(true);				
				out.write("\n<br><p STYLE=\"page-break-before: always\"></p>\n");
				if(out instanceof CFOutput ) 
					((CFOutput)out).cfoutput(false);
				// A pagebreak's body is skipped, so only the break markup is produced.
				return SKIP_BODY;
			} catch (Exception e) {
				throw new DocumentTagException(e);
			}
    } else {
      if (!evalAtPrint) {
        // For static headers and footers the body runs now, so it sees these literal brace tokens
        // in place of page numbers and counts; doEndTag clears them afterwards.
        DocumentScope docScope = (DocumentScope) fContext.hiddenScope.get("CFDOCUMENT");
        docScope.put("CURRENTPAGENUMBER", "{currentpagenumber}");
        docScope.put("TOTALPAGECOUNT", "{totalpagecount}");
        docScope.put("CURRENTSECTIONPAGENUMBER","{currentsectionpagenumber}");
        docScope.put("TOTALSECTIONPAGECOUNT","{totalsectionpagecount}");
      }
    }
		return EVAL_BODY_BUFFERED;
	}

	/**
	 * Returning SKIP_BODY means the buffered body is evaluated only once.
	 */
	public int doAfterBody() throws DocumentTagException {
		return SKIP_BODY;
	}

	public int doEndTag() throws DocumentTagException {
		// Without a function name, nothing is registered; a pagebreak's body (its end tag) is no
		// header or footer.
		if (funcName != null && !type.equalsIgnoreCase("pagebreak")) {
			HeaderFooterContentProvider contentProvider;
			// In print-time mode the provider is given the function and attributes to run later.
			// Otherwise StaticHeaderFooterContentProvider is built immediately, and any Throwable
			// from it is wrapped in DocumentTagException.
			if (evalAtPrint) {
				contentProvider = new HeaderFooterContentProviderImpl(pageContext, funcName, extraAttributes);
			} else {
				try {
					contentProvider = new StaticHeaderFooterContentProvider(pageContext,
							funcName, extraAttributes);
				} catch (Throwable th) {
					throw new DocumentTagException(th);
				}
			}
			if (parentTag instanceof DocumentSectionTag) {
				if (type.equalsIgnoreCase("header")) {
					((DocumentSectionTag) parentTag).setHeaderContentProvider(contentProvider);
				} else {
					((DocumentSectionTag) parentTag).setFooterContentProvider(contentProvider);
				}
			} else if (parentTag instanceof DocumentTag) {
				if (type.equalsIgnoreCase("header")) {
					((DocumentTag) parentTag).setHeaderContentProvider(contentProvider);
				} else {
					((DocumentTag) parentTag).setFooterContentProvider(contentProvider);
				}
			} else {
				throw new DocumentMissingParentTagException();
			}
			if (!evalAtPrint) {
				// clear the CFDOCUMENT struct
				DocumentScope docScope = (DocumentScope) fContext.hiddenScope
						.get("CFDOCUMENT");
				// Removes the placeholder tokens, and anything else in CFDOCUMENT, once the static
				// content has been captured.
				docScope.clear();
			}
		}

		return EVAL_PAGE;
	}

	public void setFunctionName(String funcName) {
		this.funcName = funcName;
	}

	/**
	 * parentTag is not reset here; doStartTag assigns it again before it is used.
	 */
	public void release() {
		type = null;
		funcName = null;
		extraAttributes = null;
		evalAtPrint = false;
		super.release();
	}

}
