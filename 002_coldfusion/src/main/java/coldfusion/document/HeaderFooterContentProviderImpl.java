/*
 * Renders header or footer text by calling a named page function and capturing what it writes.
 * getContent ignores its page-number arguments. When a function name was given, invokeFunction
 * looks the function up on the current page, merges attributes and runs the function inside a
 * pushed body, so that its output becomes the returned string.
 */
package coldfusion.document;

import coldfusion.document.spi.HeaderFooterContentProvider;
import coldfusion.runtime.CFPage;
import coldfusion.runtime.LocalScope;
import coldfusion.runtime.RuntimeServiceImpl;
import coldfusion.runtime.UDFMethod;
import coldfusion.util.Key;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.tagext.BodyContent;

public class HeaderFooterContentProviderImpl implements HeaderFooterContentProvider {
	private PageContext 		pageContext;
	private String		 		headerFooterFunc;
	private Map 				attrs;
	private String 				charset = RuntimeServiceImpl.getDefaultCharset();

	public HeaderFooterContentProviderImpl(PageContext pageContext, String func, Map attrs) {
		super();
		this.pageContext = pageContext;
		this.headerFooterFunc = func;
		this.attrs = attrs;
	}

	public String getContent(int currPageNo, int totalPageCount,int sectionPageNo, int totalSectionPageCount) throws Throwable {
		// Without a function name there is no content, so null is returned.
		if (headerFooterFunc != null) {
			return invokeFunction(headerFooterFunc, this.attrs);
		}
		return null;
	}

	private String invokeFunction(String funcName, Map args) throws Throwable {
		CFPage cfpage = (CFPage) this.pageContext.getPage();
		args = (args == null) ? new HashMap() : args;
		LocalScope funcScope = cfpage.pageContext.getActiveFunctionLocalScope();

		if(funcScope != null){
			Object obj = funcScope.get( Key.ATTRIBUTE );
			if( obj != null && obj instanceof Map){
				Map attributes = (Map) obj;
				// The merge works on a copy, so neither source map changes. Because putAll runs
				// second, the passed-in args win on duplicate keys: ATTRIBUTE {a:1,b:2} with args
				// {b:3} gives {a:1,b:3}.
				Map merged = new HashMap(attributes);
				merged.putAll( args );
				args = merged;
			}
		}

		UDFMethod meth = (UDFMethod) cfpage._get(funcName);
		try {
			// pushBody sends the function's output to a fresh buffer instead of the page. The
			// finally block pops it, so the earlier writer is restored even if the call throws.
			BodyContent bodyContent = this.pageContext.pushBody();
			cfpage._invokeUDF(meth, funcName, cfpage, new Object[] { args });
			return bodyContent.getString();
		} finally {
			this.pageContext.popBody();
		}
	}

	public void setCharset(String charset) {
		this.charset = charset;
	}

	public String getCharset() {
		return charset;
	}

}
