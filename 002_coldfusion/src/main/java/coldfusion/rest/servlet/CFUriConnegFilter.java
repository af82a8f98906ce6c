/*
 * Pre-matching request filter that chooses the response media type from a URI suffix, mapping
 * "json" and "xml" to the application JSON and XML types.
 */
package coldfusion.rest.servlet;

import java.util.HashMap;
import java.util.Map;

import javax.annotation.Priority;
import javax.ws.rs.container.PreMatching;
import javax.ws.rs.core.Configuration;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;

import org.glassfish.jersey.server.filter.UriConnegFilter;

@PreMatching
@Priority(3000)
public class CFUriConnegFilter extends UriConnegFilter {

    private final static Map<String, MediaType> defMediaExtentions = new HashMap<String, MediaType>();

    static {
        defMediaExtentions.put("json", MediaType.APPLICATION_JSON_TYPE);
        defMediaExtentions.put("xml", MediaType.APPLICATION_XML_TYPE);
    }

    /**
     * Ignores the injected configuration and always uses the json/xml mapping with no language
     * mappings.
     */
    public CFUriConnegFilter(@Context Configuration conf) {

        super(defMediaExtentions, null);
    }

    /**
     * Lets callers supply their own media and language mappings.
     */
    public CFUriConnegFilter(Map<String, MediaType> mediaTypeMappings,
            Map<String, String> languageMappings) {

        super(mediaTypeMappings, languageMappings);
    }
}
