/*
 * Logs each JAX-RS WebApplicationException and returns a copy of its response whose body is
 * replaced by a short status text: the standard reason phrase when known, else fixed text.
 */
package coldfusion.rest.provider;

import coldfusion.log.CFLogs;
import coldfusion.log.Logger;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Response;
import javax.ws.rs.ext.ExceptionMapper;
import javax.ws.rs.ext.Provider;

@Provider
public class CFWebApplicationExceptionMapper implements ExceptionMapper<WebApplicationException> {

    private static final Logger logger = CFLogs.SERVER_LOG;

    public Response toResponse(WebApplicationException cause) {
        logger.error(cause);
        Response response = cause.getResponse();

        Response.ResponseBuilder builder = Response.fromResponse(response);
        int statusCode = response.getStatus();
        // fromStatusCode returns null for codes with no Response.Status constant. 405 then gets
        // its own text, and any other such code, e.g. 418, yields "HTTP Status Code : 418".
        Response.Status status = Response.Status.fromStatusCode(statusCode);

        if (null == status) {
            if (405 == statusCode) {
                builder.entity("Method Not Allowed");
            } else {
                builder.entity("HTTP Status Code : " + statusCode);
            }
        } else {
            builder.entity(status.getReasonPhrase());
        }
        return builder.build();
    }
}
