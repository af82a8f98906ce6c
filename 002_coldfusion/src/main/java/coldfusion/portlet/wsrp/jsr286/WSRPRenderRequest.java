/*
 * The render request of a WSRP getMarkup call; everything but the ETag is handled by
 * WSRPPortletRequest, which gets the servlet request, portlet and GetMarkup message.
 */
package coldfusion.portlet.wsrp.jsr286;

import coldfusion.portlet.wsrp.PortletImpl;

import javax.portlet.RenderRequest;
import javax.servlet.http.HttpServletRequest;

import oasis.names.tc.wsrp.v1.types.GetMarkup;

public class WSRPRenderRequest extends WSRPPortletRequest implements RenderRequest {
    public WSRPRenderRequest(HttpServletRequest httpRequest, PortletImpl portlet, GetMarkup request) {
        super(httpRequest, portlet, request);
    }

    /** No validation tags are kept. */
    public String getETag() {
        return null;
    }
}
