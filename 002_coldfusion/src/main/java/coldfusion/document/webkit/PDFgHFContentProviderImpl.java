/*
 * Supplies per-page header or footer text by running a named page function and capturing its
 * output, while publishing page numbers. getContent turns the renderer's zero-based index into a
 * one-based page number and passes it, with the total, to the callback handler. If a function name
 * is set, invokeFunction then merges attributes, stores the numbers as strings in the page's
 * variable scope and returns the text the function writes inside a pushed body.
 */
package coldfusion.document.webkit;

import coldfusion.document.spi.PageNoCallbackHandler;
import coldfusion.runtime.CFPage;
import coldfusion.runtime.LocalScope;
import coldfusion.runtime.UDFMethod;
import coldfusion.runtime.VariableScope;
import coldfusion.util.Key;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.tagext.BodyContent;

public class PDFgHFContentProviderImpl implements PDFgHFContentProvider {
	private PageContext 		pageContext;
	private String		 		headerFooterFunc;
	private Map 				attrs;
	private PageNoCallbackHandler callbackHandler;

	public PDFgHFContentProviderImpl(PageContext pageContext, String func, Map attrs, PageNoCallbackHandler callbackHandler) {
		super();
		this.pageContext = pageContext;
		this.headerFooterFunc = func;
		this.attrs = attrs;
		this.callbackHandler = callbackHandler;
	}

	public String getContent(int currPageNo, int totalPageCount) throws Throwable {
		// Page number starts from 0
		currPageNo++;
		// The handler is updated before the null check, so page numbers are recorded even when no
		// function is set.
		callbackHandler.setCurrentPageNumber(currPageNo);
		callbackHandler.setTotalPageCount(totalPageCount);
		if (headerFooterFunc != null) {
			return invokeFunction(headerFooterFunc, this.attrs, currPageNo, totalPageCount);
		}
		return null;
	}

	private String invokeFunction(String funcName, Map args, int currPageNo, int totalPageCount) throws Throwable {
		CFPage cfpage = (CFPage) this.pageContext.getPage();
		args = (args == null) ? new HashMap() : args;
		LocalScope funcScope = cfpage.pageContext.getActiveFunctionLocalScope();

		if(funcScope != null){
			Object obj = funcScope.get( Key.ATTRIBUTE );
			if( obj != null && obj instanceof Map){
				Map attributes = (Map) obj;
				// On duplicate keys the passed-in args win, because putAll runs after the
				// ATTRIBUTE map is copied.
				Map merged = new HashMap(attributes);
				merged.putAll( args );
				args = merged;
			}
		}

		// Set page number in var scope
        VariableScope varScope = cfpage.pageContext.getVariableScope();
        // These are set before the function runs so it can read them. Each pair holds the same
        // value; for page 3 of 10, _PAGENUMBER and _CURRENTPAGENUMBER get "3" and the other two
        // get "10".
        varScope.put("_PAGENUMBER", String.valueOf(currPageNo));
        varScope.put("_CURRENTPAGENUMBER", String.valueOf(currPageNo));
        varScope.put("_LASTPAGENUMBER", String.valueOf(totalPageCount));
        varScope.put("_TOTALPAGECOUNT", String.valueOf(totalPageCount));

        UDFMethod meth = (UDFMethod) cfpage._get(funcName);
		try {
			// Output is captured in a fresh body, and the finally block pops it even when the
			// function throws.
			BodyContent bodyContent = this.pageContext.pushBody();
			cfpage._invokeUDF(meth, funcName, cfpage, new Object[] { args });
			return bodyContent.getString();
		} finally {
			this.pageContext.popBody();
		}
	}

}
