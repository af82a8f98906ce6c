/*
 * Adjusts each outgoing REST response's Content-Type header and, for WADL documents, its body. The
 * header is read as a MediaType, parsed from a string when needed. When neither the response nor
 * the request's Accept header names a type, it becomes text/plain. When the type carries no
 * charset, one is appended, taken from the first Accept entry that has one or else from the server
 * default. A WADL body held as bytes is then decoded to a String with that charset.
 */
package coldfusion.rest.servlet;

import coldfusion.runtime.RuntimeServiceImpl;

import java.io.UnsupportedEncodingException;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.container.ContainerResponseContext;
import javax.ws.rs.container.ContainerResponseFilter;
import javax.ws.rs.core.MediaType;

import org.glassfish.jersey.message.internal.MediaTypes;
import org.glassfish.jersey.server.ContainerRequest;

public class CFResponseFilter implements ContainerResponseFilter {

    /**
     * MediaType.equals compares parameters as well as type and subtype, so only a WADL type
     * without parameters matches this constant.
     */
    private static MediaType wadlMediaType = new MediaType("application", "vnd.sun.wadl+xml");

    @Override
    public void filter(ContainerRequestContext request, ContainerResponseContext response) {

        MediaType contentType = null;
        // The first header value may already be a MediaType object or a plain string, depending on
        // what set it.
        Object obj = response.getHeaders().getFirst("Content-Type");
        if (null != obj) {
            if (obj instanceof MediaType) {
                contentType = (MediaType) obj;
            } else {
                contentType = MediaType.valueOf(obj.toString());
            }
        } 

        // No content type and no Accept header: default to text/plain.
        if (contentType == null && ((ContainerRequest) request).getRequestHeader("Accept") == null) {
            contentType = MediaType.TEXT_PLAIN_TYPE;
            // A plain add is enough because contentType is null only when the header was absent.
            response.getHeaders().add("Content-Type", contentType);
        }

        // try to get the charset from the content type
        String charset = null;
        if (null != contentType) {
            Map<String, String> params = contentType.getParameters();
            charset = params.get("charset");
            if (null == charset) {
                // use Accept HTTP header
                List<String> acceptTypes = ((ContainerRequest) request).getRequestHeader("Accept");
                if (null != acceptTypes) {
                    // The first Accept entry, in header order, that carries a charset wins; for
                    // Accept: text/xml, application/json;charset=UTF-16 the result is UTF-16.
                    List<MediaType> acceptMediaTypes = MediaTypes.createFrom(acceptTypes.toArray(new String[]{}));
                    if (null != acceptMediaTypes) {
                        for (MediaType type : acceptMediaTypes) {
                            params = type.getParameters();
                            charset = params.get("charset");
                            if (null != charset) {
                                break;
                            }
                        }
                    }
                }
                // default to the server charset value
                if (null == charset) {
                    charset = RuntimeServiceImpl.getDefaultCharset();
                }
                // Replaces the header; application/json with no charset and a server default of
                // UTF-8 becomes application/json;charset=UTF-8.
                response.getHeaders().putSingle("Content-Type", contentType.toString() + ";charset=" + charset);
            }
        }

        // contentType is still the value read before the charset was appended, so a WADL type that
        // arrived without a charset still matches here.
        if (wadlMediaType.equals(contentType) && (response.getEntity() instanceof byte[])) {
            try {
                // charset is never null here, because a matching contentType forced one of the
                // branches above to set it.
                response.setEntity(new String((byte[]) response.getEntity(), charset));
            } catch (UnsupportedEncodingException ex) {
                // try with default encoding
                response.setEntity(new String((byte[]) response.getEntity()));
            }
        }
    }
}
