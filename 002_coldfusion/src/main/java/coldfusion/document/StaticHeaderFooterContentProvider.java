/*
 * Runs a named user-defined function of the current page once, at construction, and keeps its
 * output as a template. getContent then fills the page-number placeholders in that template on
 * each call.
 */
package coldfusion.document;

import coldfusion.document.spi.HeaderFooterContentProvider;
import coldfusion.runtime.CFPage;
import coldfusion.runtime.RuntimeServiceImpl;
import coldfusion.runtime.StringFunc;
import coldfusion.runtime.UDFMethod;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.tagext.BodyContent;

public class StaticHeaderFooterContentProvider implements HeaderFooterContentProvider {

	private String content;
	private PageContext pageContext;
	private String charset = RuntimeServiceImpl.getDefaultCharset();

	public StaticHeaderFooterContentProvider(PageContext pageContext, String func, Map attrs) throws Throwable {
		this.pageContext = pageContext;
		this.content = invokeFunction(func, attrs);
	}

	public String getContent(int currPageNo, int totalPageCount, int sectionPageNo, int totalSectionPageCount) throws Throwable {
		// Placeholders are replaced in turn, each at all occurrences: "Page {currentpagenumber} of
		// {totalpagecount}" with page 3 of 10 gives "Page 3 of 10".
		String contentToReturn = StringFunc.Replace(content, "{currentpagenumber}", String.valueOf(currPageNo), "ALL", true);
		contentToReturn = StringFunc.Replace(contentToReturn, "{currentsectionpagenumber}", String.valueOf(sectionPageNo), "ALL", true);
		contentToReturn = StringFunc.Replace(contentToReturn, "{totalpagecount}", String.valueOf(totalPageCount), "ALL", true);
		contentToReturn = StringFunc.Replace(contentToReturn, "{totalsectionpagecount}", String.valueOf(totalSectionPageCount), "ALL", true);
		return contentToReturn;
	}

	public String getCharset() {
		return charset;
	}

	/**
	 * Looks up funcName on the page and calls it with the attribute map, or an empty map when that
	 * is null, as its only argument, then returns what it wrote. pushBody redirects page output
	 * into bodyContent, and popBody in finally restores it even if the call throws.
	 */
	private String invokeFunction(String funcName, Map args) throws Throwable {
		CFPage cfpage = (CFPage) pageContext.getPage();
		UDFMethod meth = (UDFMethod) cfpage._get(funcName);
		try {
			BodyContent bodyContent = pageContext.pushBody();
			args = args != null ? args : new HashMap();
			CFPage._invokeUDF(meth, funcName, cfpage, new Object[] { args });
			return bodyContent.getString();
		} finally {
			pageContext.popBody();
		}
	}
}
