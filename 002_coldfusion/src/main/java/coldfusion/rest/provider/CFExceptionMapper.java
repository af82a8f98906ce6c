/*
 * Turns a CFRestException raised by a REST call into an HTTP response. It first logs the
 * exception, then unwraps its cause. When that cause is a CFCInvocationException wrapping a
 * CustomException, the status comes from the custom error code and the body is a map of the
 * exception's non-blank fields. Every other chain ends in a 500 response whose map holds only the
 * message of the last cause examined.
 */
package coldfusion.rest.provider;

import coldfusion.log.CFLogs;
import coldfusion.log.Logger;
import coldfusion.rest.method.dispatch.CFRestException;
import coldfusion.runtime.CFPage;
import coldfusion.runtime.Cast;
import coldfusion.runtime.CustomException;
import coldfusion.xml.rpc.CFCInvocationException;

import java.util.HashMap;
import java.util.Map;

import javax.ws.rs.core.Response;
import javax.ws.rs.ext.ExceptionMapper;
import javax.ws.rs.ext.Provider;

@Provider
public class CFExceptionMapper implements ExceptionMapper<CFRestException> {

    private static final Logger logger = CFLogs.SERVER_LOG;

    public Response toResponse(CFRestException cause) {
        logger.error(cause);
        Map<String, String> responseContent = new HashMap<String, String>();
        Throwable baseCause = cause.getCause();
        if (baseCause instanceof CFCInvocationException) {
            CFCInvocationException cie = (CFCInvocationException) baseCause;
            Throwable rootCause = cie.getCause();
            if (rootCause instanceof CustomException) {
                CustomException root = (CustomException) rootCause;
                // Default status when the custom exception carries no usable error code, i.e. null
                // or only whitespace.
                int status = 500;
                String errorCode = root.getErrorCode();
                if ((null != errorCode) && (errorCode.trim().length() > 0)) {
                    try {
                        // The error code is read as the HTTP status, e.g. "404" yields 404. Text
                        // such as "abc" fails conversion and escapes as InvalidHTTPStatusException
                        // instead of producing a response.
                        status = Cast._int(errorCode);
                    } catch (Cast.NumberConversionException e) {
                        throw new CFPage.InvalidHTTPStatusException(errorCode);
                    }
                }
                String message = root.getMessage();
                // Each field is added only when it has non-whitespace text, so absent or blank
                // values leave their key out of the body entirely.
                if ((null != message) && (message.trim().length() > 0)) {
                    responseContent.put("Message", message);
                }
                String type = root.getType();
                if ((null != type) && (type.trim().length() > 0)) {
                    responseContent.put("Type", type);
                }
                String detail = root.getDetail();
                if ((null != detail) && (detail.trim().length() > 0)) {
                    responseContent.put("Detail", detail);
                }
                String extendedInfo = root.getExtendedInfo();
                if ((null != extendedInfo) && (extendedInfo.trim().length() > 0)) {
                    responseContent.put("ExtendedInfo", extendedInfo);
                }
                // The map itself is the entity; a JSON or XML writer such as CFObjectProvider,
                // which accepts Map types, turns it into the body.
                Response.ResponseBuilder resBuilder = Response.status(status);
                resBuilder.entity(responseContent);
                return resBuilder.build();
            } else {
                return generateResponse(responseContent, rootCause);
            }
        } else {
            return generateResponse(responseContent, baseCause);
        }
    }

    /**
     * Fallback for causes that are not custom exceptions: always status 500, with a single
     * "Message" entry taken from the given throwable.
     */
    private Response generateResponse(Map<String, String> responseContent, Throwable baseCause) {
        Response.ResponseBuilder resBuilder = Response.status(500);
        responseContent.put("Message", baseCause.getMessage());
        resBuilder.entity(responseContent);
        return resBuilder.build();
    }
}
