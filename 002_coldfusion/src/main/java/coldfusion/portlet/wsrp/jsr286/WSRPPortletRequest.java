/*
 * Presents one WSRP call as a JSR 286 PortletRequest. It fills a single parameter map when
 * constructed and answers everything else from the markup parameters or the wrapped HTTP request.
 * Built from a getMarkup, it decodes the navigational state that WSRPActionResponse wrote; built
 * from a performBlockingInteraction, it takes the form fields. Mode, window state and locale come
 * from the markup parameters, with fixed defaults. Preferences and portal context are null.
 */
package coldfusion.portlet.wsrp.jsr286;

import coldfusion.portlet.wsrp.PortletImpl;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.portlet.PortalContext;
import javax.portlet.PortletMode;
import javax.portlet.PortletPreferences;
import javax.portlet.PortletRequest;
import javax.portlet.PortletSession;
import javax.portlet.WindowState;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

import oasis.names.tc.wsrp.v1.types.GetMarkup;
import oasis.names.tc.wsrp.v1.types.InteractionParams;
import oasis.names.tc.wsrp.v1.types.MarkupParams;
import oasis.names.tc.wsrp.v1.types.NamedString;
import oasis.names.tc.wsrp.v1.types.PerformBlockingInteraction;

/**
 * A WSRP call as a portlet request, over the servlet request that carries the call. The
 * parameters of a getMarkup are the render parameters kept in the navigational state (a query
 * string, see WSRPActionResponse); those of a performBlockingInteraction are its form fields.
 * Mode and window state are the consumer's ("wsrp:view" is VIEW). There is no portlet session.
 */
public class WSRPPortletRequest extends HttpServletRequestWrapper implements PortletRequest {
    /**
     * Consumer names carry this prefix, and strip removes it, so wsrp:edit becomes edit.
     */
    private static final String WSRP_PREFIX = "wsrp:";

    private PortletImpl portlet;
    private MarkupParams markupParams;
    /**
     * Maps each name to its values in arrival order; every value for a name is kept.
     */
    private Map<String, String[]> parameters = new LinkedHashMap<String, String[]>();

    public WSRPPortletRequest(HttpServletRequest httpRequest, PortletImpl portlet, GetMarkup request) {
        super(httpRequest);
        this.portlet = portlet;
        this.markupParams = request.getMarkupParams();
        if (markupParams != null) {
            // Without markup parameters there is no navigational state, and the request has no
            // parameters.
            parseNavigationalState(markupParams.getNavigationalState(), parameters);
        }
    }

    public WSRPPortletRequest(HttpServletRequest httpRequest, PortletImpl portlet, PerformBlockingInteraction request) {
        super(httpRequest);
        this.portlet = portlet;
        // The markup parameters are kept for mode, window state and locale, but their navigational
        // state is not read here, so an action sees only its form fields.
        this.markupParams = request.getMarkupParams();
        InteractionParams interaction = request.getInteractionParams();
        if (interaction != null && interaction.getFormParameters() != null) {
            NamedString[] fields = interaction.getFormParameters();
            for (int i = 0; i < fields.length; i++) {
                // Repeated field names add up, so two fields named opt with values a and b give
                // opt={a,b}.
                add(parameters, fields[i].getName(), fields[i].getValue());
            }
        }
    }

    /** Reads name=value pairs (URL-encoded, joined by &amp;) into params. */
    static void parseNavigationalState(String state, Map<String, String[]> params) {
        // A null or empty state adds nothing.
        if (state == null || state.length() == 0) {
            return;
        }
        try {
            String[] pairs = state.split("&");
            for (int i = 0; i < pairs.length; i++) {
                int eq = pairs[i].indexOf('=');
                // Pairs without = or that start with = are skipped, so a&=b&c=1 yields only c=1. A
                // value may be empty, as in c=.
                if (eq > 0) {
                    // The state is split before decoding, so an encoded %26 inside a name or value
                    // stays part of it.
                    add(params, URLDecoder.decode(pairs[i].substring(0, eq), "UTF-8"),
                            URLDecoder.decode(pairs[i].substring(eq + 1), "UTF-8"));
                }
            }
        } catch (UnsupportedEncodingException e) {
            // Java always supports UTF-8, so this exception is not reached.
            throw new IllegalStateException(e);
        }
    }

    private static void add(Map<String, String[]> params, String name, String value) {
        // Builds a new array on each call with the value appended after the existing ones; arrays
        // handed out earlier do not change.
        String[] old = params.get(name);
        List<String> values = new ArrayList<String>();
        if (old != null) {
            Collections.addAll(values, old);
        }
        values.add(value);
        params.put(name, values.toArray(new String[0]));
    }

    public PortletImpl getPortlet() {
        return portlet;
    }

    public String getParameter(String name) {
        String[] values = parameters.get(name);
        // Returns the first value only; a missing name gives null.
        return values == null || values.length == 0 ? null : values[0];
    }

    public Enumeration<String> getParameterNames() {
        return Collections.enumeration(parameters.keySet());
    }

    public String[] getParameterValues(String name) {
        return parameters.get(name);
    }

    public Map<String, String[]> getParameterMap() {
        // A read-only view of the live map, so later additions would show through it.
        return Collections.unmodifiableMap(parameters);
    }

    public Map<String, String[]> getPrivateParameterMap() {
        // Every parameter counts as private; the public map is always empty.
        return getParameterMap();
    }

    public Map<String, String[]> getPublicParameterMap() {
        return Collections.emptyMap();
    }

    public boolean isWindowStateAllowed(WindowState state) {
        // Every window state and mode is reported as allowed, without asking the consumer.
        return true;
    }

    public boolean isPortletModeAllowed(PortletMode mode) {
        return true;
    }

    public PortletMode getPortletMode() {
        String mode = markupParams == null ? null : markupParams.getMode();
        // No mode from the consumer means VIEW. wsrp:edit becomes edit, and a name without the
        // prefix is used as given.
        return mode == null ? PortletMode.VIEW : new PortletMode(strip(mode));
    }

    public WindowState getWindowState() {
        String state = markupParams == null ? null : markupParams.getWindowState();
        // The same rule applies to window state, with NORMAL as the default.
        return state == null ? WindowState.NORMAL : new WindowState(strip(state));
    }

    private static String strip(String wsrpName) {
        return wsrpName.startsWith(WSRP_PREFIX) ? wsrpName.substring(WSRP_PREFIX.length()) : wsrpName;
    }

    public PortletPreferences getPreferences() {
        return null;
    }

    public PortletSession getPortletSession() {
        return null;
    }

    public PortletSession getPortletSession(boolean create) {
        return null;
    }

    public String getProperty(String name) {
        // Properties are the headers of the wrapped HTTP request that carries the WSRP call.
        return getHeader(name);
    }

    public Enumeration<String> getProperties(String name) {
        return getHeaders(name);
    }

    public Enumeration<String> getPropertyNames() {
        return getHeaderNames();
    }

    public PortalContext getPortalContext() {
        return null;
    }

    public String getResponseContentType() {
        // Always HTML, and it is the only content type listed.
        return "text/html";
    }

    public Enumeration<String> getResponseContentTypes() {
        return Collections.enumeration(Collections.singletonList(getResponseContentType()));
    }

    public String getWindowID() {
        // The portlet handle serves as the window ID, so every use of the same portlet shares one
        // ID.
        return portlet.getPortletHandle();
    }

    public Locale getLocale() {
        String[] locales = markupParams == null ? null : markupParams.getLocales();
        // Uses the consumer's first listed locale, parsed as a language tag such as en-US; with no
        // locales listed, it falls back to the HTTP request's locale.
        return locales == null || locales.length == 0 ? super.getLocale() : Locale.forLanguageTag(locales[0]);
    }
}
