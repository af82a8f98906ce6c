/*
 * Static entry points for the SOAP built-ins. Given a ServiceProxy, a function forwards to that
 * proxy, which means the call that proxy made. Without one, it forwards to static methods of
 * Axis2ServiceProxy or Axis1ServiceProxy, which means the request being answered. The engine is
 * chosen on every call from the current FusionContext's isAxis2Call flag, so the functions must
 * run on the request thread that holds that context. The nested exceptions carry public detail
 * fields.
 */
package coldfusion.runtime;

import coldfusion.filter.FusionContext;
import coldfusion.xml.XmlNodeList;
import coldfusion.xml.rpc.Axis1ServiceProxy;
import coldfusion.xml.rpc.Axis2ServiceProxy;
import coldfusion.xml.rpc.ServiceProxy;

/**
 * The SOAP functions (IsSOAPRequest, GetSOAPRequest/Response, Get/AddSOAPRequestHeader,
 * Get/AddSOAPResponseHeader). Given a web service object they work on the call that object
 * made; without one they work on the SOAP request the page is answering, through the Axis 2
 * or Axis 1 engine that received it.
 */
public final class SOAPFunc {

    /**
     * The class only holds static functions and is never instantiated.
     */
    private SOAPFunc() {
    }

    private static boolean axis2() {
        FusionContext fc = FusionContext.getCurrent();
        // When the thread has no FusionContext, Axis 1 is used.
        return fc != null && fc.isAxis2Call();
    }

    public static boolean isSOAPRequest() {
        return axis2() ? Axis2ServiceProxy._isSOAPRequest() : Axis1ServiceProxy._isSOAPRequest();
    }

    public static XmlNodeList getSOAPRequest(ServiceProxy webService) {
        // A given proxy means the caller wants the request that proxy sent, not the incoming one.
        if (webService != null) return webService._getSOAPRequestUsingProxy();
        return axis2() ? Axis2ServiceProxy._getSOAPRequest() : Axis1ServiceProxy._getSOAPRequest();
    }

    public static XmlNodeList getSOAPResponse(ServiceProxy webService) {
        // Unlike getSOAPRequest, this has no fallback to the incoming message: it always uses the
        // proxy.
        return webService._getSOAPResponse();
    }

    public static Object getSOAPResponseHeader(ServiceProxy webService, String namespace, String elementName, boolean asXML) {
        return webService.getSOAPResponseHeader(namespace, elementName, asXML);
    }

    public static Object getSOAPRequestHeader(String namespace, String elementName, boolean asXML) {
        // The header is read from the incoming request of whichever engine received it.
        return axis2() ? Axis2ServiceProxy.getSOAPRequestHeader(namespace, elementName, asXML)
                : Axis1ServiceProxy.getSOAPRequestHeader(namespace, elementName, asXML);
    }

    public static boolean addSOAPResponseHeader(String namespace, String elementName, Object data, boolean mustUnderstand) {
        return axis2() ? Axis2ServiceProxy.addSOAPResponseHeader(namespace, elementName, data, mustUnderstand)
                : Axis1ServiceProxy.addSOAPResponseHeader(namespace, elementName, data, mustUnderstand);
    }

    public static boolean addSOAPRequestHeader(ServiceProxy webService, String namespace, String elementName, Object data, boolean mustUnderstand) {
        try {
            // Any NeoException passes through unchanged. Any other exception is wrapped, so the
            // caller sees an UnknownErrorException whose detail is the original exception's
            // toString().
            webService.addSOAPRequestHeader(namespace, elementName, data, mustUnderstand);
            // The result is always true; failure is reported only by an exception.
            return true;
        } catch (NeoException e) {
            throw e;
        } catch (Exception e) {
            throw new UnknownErrorException(e.toString());
        }
    }

    /** A SOAP message whose envelope cannot be read. */
    public static class NoEnvelopeException extends ExpressionException {
        public String detail;

        public NoEnvelopeException(String detail) {
            this.detail = detail;
        }
    }

    /** A function for the SOAP request being answered, called by a page that answers none. */
    public static class NotInSOAPModeException extends ExpressionException {
        public String functionName;

        public NotInSOAPModeException(String functionName) {
            this.functionName = functionName;
        }
    }

    /**
     * Records the namespace and name of the header that could not be read, together with a detail
     * text.
     */
    public static class UnableToGetHeaderException extends ExpressionException {
        public String namespace;
        public String name;
        public String detail;

        public UnableToGetHeaderException(String namespace, String name, String detail) {
            this.namespace = namespace;
            this.name = name;
            this.detail = detail;
        }
    }

    public static class UnableToGetXMLException extends ExpressionException {
        public String detail;

        public UnableToGetXMLException(String detail) {
            this.detail = detail;
        }
    }

    /**
     * addSOAPRequestHeader throws this for failures that are not NeoExceptions.
     */
    public static class UnknownErrorException extends ExpressionException {
        public String detail;

        public UnknownErrorException(String detail) {
            this.detail = detail;
        }
    }

    /** A header value given as XML that is not an element. */
    public static class XmlNotAnElementException extends ExpressionException {
    }
}
