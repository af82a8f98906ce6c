package coldfusion.portlet.wsrp.jsr286;

import coldfusion.portlet.wsrp.PortletImpl;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

import javax.portlet.ActionRequest;
import javax.servlet.http.HttpServletRequest;

import oasis.names.tc.wsrp.v1.types.PerformBlockingInteraction;

public class WSRPActionRequest extends WSRPPortletRequest implements ActionRequest {
    public WSRPActionRequest(HttpServletRequest httpRequest, PortletImpl portlet, PerformBlockingInteraction request) {
        super(httpRequest, portlet, request);
    }

    /**
     * Not supported; always throws an IllegalStateException.
     */
    public InputStream getPortletInputStream() throws IOException {
        throw new IllegalStateException();
    }

    /**
     * Not supported; always throws an IllegalStateException.
     */
    public BufferedReader getReader() throws IOException, UnsupportedEncodingException {
        throw new IllegalStateException();
    }
}
