/*
 * Records what a portlet sets during an action (render parameters, mode, window state or a
 * redirect) and turns it into a WSRP 1.0 BlockingInteractionResponse.
 * getBlockingInteractionResponse must be called after the portlet has finished processAction.
 * WSRPPortletRequest.parseNavigationalState reads back the state it writes.
 */
package coldfusion.portlet.wsrp.jsr286;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.portlet.ActionResponse;
import javax.portlet.PortletMode;
import javax.portlet.WindowState;
import javax.servlet.http.HttpServletResponse;
import javax.xml.namespace.QName;

import oasis.names.tc.wsrp.v1.types.BlockingInteractionResponse;
import oasis.names.tc.wsrp.v1.types.UpdateResponse;

/**
 * The answer to a performBlockingInteraction: the render parameters the portlet sets become the
 * navigational state (a query string the next getMarkup brings back), with the new mode and
 * window state; a redirect answers with its URL instead. Events are not part of WSRP 1.0.
 */
public class WSRPActionResponse extends WSRPPortletResponse implements ActionResponse {
    /**
     * WSRP names modes and window states with this prefix, so VIEW is sent as wsrp:view.
     */
    private static final String WSRP_PREFIX = "wsrp:";

    /**
     * Insertion-ordered, so the navigational state lists parameters in the order they were set.
     */
    private Map<String, String[]> renderParameters = new LinkedHashMap<String, String[]>();
    private PortletMode mode;
    private WindowState windowState;
    private String redirectURL;

    public WSRPActionResponse(HttpServletResponse httpResponse, WSRPPortletRequest request) {
        super(httpResponse, request);
    }

    public void setRenderParameters(Map<String, String[]> parameters) {
        // Copies the given map, so later changes to the caller's map do not reach this response;
        // all earlier parameters are replaced.
        renderParameters = new LinkedHashMap<String, String[]>(parameters);
    }

    public void setRenderParameter(String key, String value) {
        setRenderParameter(key, new String[] {value});
    }

    public void setRenderParameter(String key, String[] values) {
        // Replaces any earlier values for the key.
        renderParameters.put(key, values);
    }

    public Map<String, String[]> getRenderParameterMap() {
        return renderParameters;
    }

    public void removePublicRenderParameter(String name) {
        // Public and private parameters share one map here, so this removes any parameter with
        // that name.
        renderParameters.remove(name);
    }

    public void setEvent(QName name, Serializable value) {
        throw new UnsupportedOperationException("events");
    }

    public void setEvent(String name, Serializable value) {
        throw new UnsupportedOperationException("events");
    }

    public void setPortletMode(PortletMode mode) {
        this.mode = mode;
    }

    public PortletMode getPortletMode() {
        return mode;
    }

    public void setWindowState(WindowState windowState) {
        this.windowState = windowState;
    }

    public WindowState getWindowState() {
        return windowState;
    }

    public void sendRedirect(String location) {
        redirectURL = location;
    }

    public void sendRedirect(String location, String renderUrlParamName) {
        redirectURL = location;
    }

    public BlockingInteractionResponse getBlockingInteractionResponse() throws UnsupportedEncodingException {
        BlockingInteractionResponse response = new BlockingInteractionResponse();
        // A redirect takes priority: no update response is built, and the render parameters, mode
        // and window state are dropped.
        if (redirectURL != null) {
            response.setRedirectURL(redirectURL);
            return response;
        }
        StringBuffer state = new StringBuffer();
        for (Iterator i = renderParameters.entrySet().iterator(); i.hasNext();) {
            Map.Entry e = (Map.Entry) i.next();
            String[] values = (String[]) e.getValue();
            // Each value becomes its own pair, so a={x,y} and b={z} give a=x&a=y&b=z. Names and
            // values are URL-encoded as UTF-8, so a space becomes +.
            for (int j = 0; j < values.length; j++) {
                if (state.length() > 0) {
                    state.append('&');
                }
                state.append(URLEncoder.encode((String) e.getKey(), "UTF-8")).append('=')
                        .append(URLEncoder.encode(values[j], "UTF-8"));
            }
        }
        UpdateResponse update = new UpdateResponse();
        update.setNavigationalState(state.toString());
        // Null when the portlet set no mode; otherwise EDIT, for example, is sent as wsrp:edit.
        // The window state on the next line follows the same rule.
        update.setNewMode(mode == null ? null : WSRP_PREFIX + mode);
        update.setNewWindowState(windowState == null ? null : WSRP_PREFIX + windowState);
        response.setUpdateResponse(update);
        return response;
    }
}
