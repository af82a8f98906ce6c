/*
 * Wraps the response of the outer request for an included page. Nothing is overridden, so every
 * call passes straight through to the wrapped response.
 */
package coldfusion.jsp;

import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

/** The response of an included page, which wraps the response of the request. */
public class JspWriterIncludeResponse extends HttpServletResponseWrapper {

    public JspWriterIncludeResponse(HttpServletResponse response) {
        super(response);
    }
}
