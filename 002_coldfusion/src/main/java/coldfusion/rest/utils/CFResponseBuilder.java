/*
 * Converts the struct that a REST method set as its custom response into a JAX-RS Response. Each
 * entry is read by a key lookup that tolerates blanks and any case.
 */
package coldfusion.rest.utils;

import coldfusion.runtime.Cast;

import java.util.Iterator;
import java.util.Map;

import javax.ws.rs.core.Response;

/**
 * Turns the response a REST method set with RestSetResponse into the HTTP response: the entries
 * STATUS (the status code), CONTENT (the body) and HEADERS (a map of header names to values).
 * Their names may have any case and surrounding blanks.
 */
public class CFResponseBuilder {
    private CFResponseBuilder() {
    }

    public static Response buildResponse(Map customResponse) {
        Response.ResponseBuilder builder = Response.status(Cast._int(get(customResponse, "STATUS")));
        Object content = get(customResponse, "CONTENT");
        if (content != null) {
            // Without CONTENT the response has no entity, only a status and headers.
            builder.entity(content);
        }
        Object headers = get(customResponse, "HEADERS");
        if (headers instanceof Map) {
            for (Iterator i = ((Map) headers).entrySet().iterator(); i.hasNext();) {
                Map.Entry header = (Map.Entry) i.next();
                // Header names are trimmed; their values are passed to JAX-RS unchanged.
                builder.header(String.valueOf(header.getKey()).trim(), header.getValue());
            }
        }
        return builder.build();
    }

    private static Object get(Map map, String name) {
        for (Iterator i = map.entrySet().iterator(); i.hasNext();) {
            Map.Entry e = (Map.Entry) i.next();
            // Keys that are not strings are skipped, and the first matching key wins; " status "
            // matches STATUS.
            if (e.getKey() instanceof String && ((String) e.getKey()).trim().equalsIgnoreCase(name)) {
                return e.getValue();
            }
        }
        return null;
    }
}
