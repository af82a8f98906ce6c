/*
 * Builds a script element that inserts markup. With no element id it writes the markup where the
 * script stands; otherwise it sets the innerHTML of that element. Both values go in as literals
 * quoted by HtmlAssembler.singleQuote.
 */
package coldfusion.tagext.html.form;

import coldfusion.tagext.html.ajax.HtmlAssembler;

/** Script helpers of the form and chart tags. */
public class JavascriptHelper {

    /**
     * Active content (an object or embed element) written by a script instead of as markup, into
     * the element of the given id or, when that is null, in its place.
     */
    public static String wrapActiveContent(String html, String elementId) {
        String quoted = HtmlAssembler.singleQuote(html);
        String write = elementId == null ? "document.write(" + quoted + ");"
                : "document.getElementById(" + HtmlAssembler.singleQuote(elementId) + ").innerHTML=" + quoted + ";";
        return "<script type=\"text/javascript\">" + write + "</script>\n";
    }
}
