/*
 * Builds the FORM scope from the servlet parameters of a POST by subtracting the values the query
 * string contributes. A URL scope parsed from the raw query string counts values per name, and
 * that many leading values are skipped. Names left with values are added and listed, upper-cased
 * and comma-separated, in FIELDNAMES.
 */
package coldfusion.filter;

import java.util.Enumeration;

import javax.servlet.http.HttpServletRequest;

/**
 * The FORM scope: the fields posted in the request body, with FIELDNAMES listing them. Empty
 * when the request is no POST or the filter chain needs no FORM scope.
 */
public class FormScope extends UrlScope {
    public FormScope(HttpServletRequest request) {
        super(null);
        if (request == null || !"POST".equalsIgnoreCase(request.getMethod())) return;
        // the container's parameters hold the query string's values first: those are URL values
        java.util.Map<String, Integer> inQuery = new java.util.HashMap<String, Integer>();
        UrlScope url = new UrlScope(request.getQueryString());
        for (java.util.Iterator i = url.keys(); i.hasNext();) {
            String name = (String) i.next();
            inQuery.put(name, Integer.valueOf(url.valueCount(name)));
        }
        StringBuilder fieldNames = new StringBuilder();
        for (Enumeration e = request.getParameterNames(); e.hasMoreElements();) {
            String name = (String) e.nextElement();
            String[] values = request.getParameterValues(name);
            Integer skip = inQuery.get(name);
            // Example: ?a=1 posted with a=2 gives values [1, 2] and a count of 1, so only 2
            // becomes a FORM value; a name found only in the query is skipped whole.
            int from = skip == null ? 0 : Math.min(skip.intValue(), values.length);
            if (from == values.length) continue;
            for (int i = from; i < values.length; i++) {
                add(name, values[i]);
            }
            if (fieldNames.length() > 0) fieldNames.append(',');
            fieldNames.append(name.toUpperCase());
        }
        decodeAll();
        if (fieldNames.length() > 0) bindName("FIELDNAMES", fieldNames.toString());
    }

    /** The servlet container has decoded posted values already. */
    protected String decode(String s) {
        // Returning the value unchanged makes decodeAll leave posted values as they are.
        return s;
    }

    /** Decodes the posted fields again in the given charset (SetEncoding("FORM", …)). */
    public void setEncoding(String encoding, HttpServletRequest request, javax.servlet.ServletContext application) throws java.io.IOException {
        setEncoding(encoding);
    }
}
