/*
 * Maps each header name to its values in a LinkedHashMap, so iteration follows the order of first
 * insertion.
 */
package coldfusion.exchange.webservice;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The internet headers of a mail message, each name with all its values, in message order.
 */
public class InternetHeaders implements Serializable {

    private static final long serialVersionUID = 1L;

    private final Map<String, String[]> headers = new LinkedHashMap<String, String[]>();

    public void addHeader(String name, String[] values) {
        // A second add with the same name replaces the earlier values rather than appending, and
        // keeps the name's first position; names are case-sensitive keys.
        headers.put(name, values);
    }

    public String[] getHeader(String name) {
        return headers.get(name);
    }

    public Map<String, String[]> getAllHeaders() {
        return headers;
    }
}
