/*
 * Writes a component into webapp/portlettest, starts the server, and drives CFCPortlet directly
 * with proxy objects built by fake instead of a portal. The portlet is initialised with a
 * PortletConfig proxy whose context wraps the server's servlet context and whose init parameter
 * names the component. In the action step, one map is both the action response's render parameters
 * and the request parameters of the following render. That shared map is how the value set in
 * processAction reaches the second render.
 */
package coldfusion.portlet;

import static org.junit.jupiter.api.Assertions.assertEquals;

import coldfusion.portlet.wsrp.jsr286.WSRPPortletContext;
import com.adobe.coldfusion.launcher.Launcher;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintWriter;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.portlet.ActionRequest;
import javax.portlet.ActionResponse;
import javax.portlet.PortletConfig;
import javax.portlet.PortletContext;
import javax.portlet.RenderRequest;
import javax.portlet.RenderResponse;

import org.apache.catalina.Context;
import org.apache.catalina.startup.Tomcat;
import org.junit.jupiter.api.Test;

/**
 * The portal's part: a component shown as a portlet (CFCPortlet) in the started server, rendered
 * with a render parameter, then an action whose form field sets the next render's parameter.
 */
class CFCPortletTest {

    @Test
    void anActionChangesWhatTheNextRenderShows() throws Exception {
        // The webapp directory is the sibling of Launcher's jar or class directory, as the other
        // server tests also assume.
        File webapp = new File(new File(Launcher.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getParentFile(), "webapp");
        File dir = new File(webapp, "portlettest");
        dir.mkdirs();
        File cfc = new File(dir, "Hello.cfc");
        // processAction copies the greeting parameter into a render parameter called name, as a
        // string array to match the String[] values that setRenderParameters takes.
        Files.writeString(cfc.toPath(), "<cfcomponent>"
                + "<cffunction name='render'><cfargument name='portletRequest'><cfargument name='portletResponse'>"
                + "<cfoutput>Hello #arguments.portletRequest.getParameter('name')#</cfoutput></cffunction>"
                + "<cffunction name='processAction'><cfargument name='portletRequest'><cfargument name='portletResponse'>"
                + "<cfset p = structNew()><cfset p['name'] = javaCast('string[]', [arguments.portletRequest.getParameter('greeting')])>"
                + "<cfset arguments.portletResponse.setRenderParameters(p)>"
                + "</cffunction></cfcomponent>");
        Tomcat tomcat = Launcher.start("0");
        try {
            // Takes the first child of the host as the web application Launcher started, and wraps
            // its servlet context as the portlet context.
            PortletContext context = new WSRPPortletContext(((Context) tomcat.getHost().findChildren()[0]).getServletContext());
            Map<String, Object> config = new HashMap<String, Object>();
            config.put("getPortletContext", context);
            // getInitParameter returns the component path for any parameter name it is asked for.
            config.put("getInitParameter", "portlettest.Hello");
            CFCPortlet portlet = new CFCPortlet();
            // The config proxy gets an empty parameter map, so only its answers matter.
            portlet.init(fake(PortletConfig.class, config, new HashMap<String, String[]>()));

            assertEquals("Hello World", render(portlet, Collections.singletonMap("name", new String[] {"World"})));

            // Starts empty. The action response proxy fills it through setRenderParameters, and it
            // then becomes the request parameters of the next render.
            Map<String, String[]> renderParameters = new HashMap<String, String[]>();
            Map<String, Object> action = new HashMap<String, Object>();
            action.put("getMethod", "POST");
            action.put("getRenderParameterMap", renderParameters);
            // The request's parameters hold only greeting. Request and response share the answers
            // map, which supplies the POST method and the render parameter map.
            portlet.processAction(fake(ActionRequest.class, action, Collections.singletonMap("greeting", new String[] {"portal"})),
                    fake(ActionResponse.class, action, renderParameters));
            assertEquals("Hello portal", render(portlet, renderParameters));
        } finally {
            tomcat.stop();
            tomcat.destroy();
            // The component is deleted before its directory, because File.delete removes only
            // empty directories.
            cfc.delete();
            dir.delete();
        }
    }

    /**
     * Both getWriter and getPortletOutputStream lead to the same buffer, so output sent either way
     * is captured. The result is decoded as UTF-8 and trimmed, which drops surrounding whitespace
     * from the page output.
     */
    private static String render(CFCPortlet portlet, Map<String, String[]> parameters) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Map<String, Object> answers = new HashMap<String, Object>();
        answers.put("getWriter", new PrintWriter(out, true));
        answers.put("getPortletOutputStream", out);
        portlet.render(fake(RenderRequest.class, answers, parameters), fake(RenderResponse.class, answers, parameters));
        return out.toString("UTF-8").trim();
    }

    /**
     * A portal object: parameters (or, for an action response, the render parameters it sets),
     * attributes, and the given answers by method name; anything else answers nothing.
     */
    @SuppressWarnings("unchecked")
    private static <T> T fake(Class<T> type, Map<String, Object> answers, Map<String, String[]> parameters) {
        // Each proxy gets its own attribute map, so attributes set on a request are not visible on
        // its response.
        Map<String, Object> attributes = new HashMap<String, Object>();
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (p, m, a) -> {
            switch (m.getName()) {
                // Returns the first value of the parameter's array, or null when the parameter is
                // absent, as getParameter does for a missing name.
                case "getParameter": return parameters.containsKey(a[0]) ? parameters.get(a[0])[0] : null;
                case "getParameterValues": return parameters.get(a[0]);
                case "getParameterMap": return parameters;
                case "getParameterNames": return Collections.enumeration(parameters.keySet());
                // Copies into the same map the proxy reads parameters from. For an action
                // response, that map is the one passed in as its parameters.
                case "setRenderParameters": parameters.putAll((Map<String, String[]>) a[0]); return null;
                case "getAttribute": return attributes.get(a[0]);
                case "setAttribute": attributes.put((String) a[0], a[1]); return null;
                case "removeAttribute": attributes.remove(a[0]); return null;
                case "getAttributeNames": return Collections.enumeration(attributes.keySet());
                case "getContextPath": return "";
                case "getCharacterEncoding": return "UTF-8";
                case "getLocale": return Locale.ENGLISH;
                // hashCode and equals use identity, so proxies work as map keys and comparisons
                // never reach the answer lookup.
                case "hashCode": return System.identityHashCode(p);
                case "equals": return p == a[0];
                default:
                    if (answers.containsKey(m.getName())) return answers.get(m.getName());
                    // Unlisted methods returning boolean or int get false or 0, because returning
                    // null for a primitive return type makes the proxy throw NullPointerException.
                    if (m.getReturnType() == boolean.class) return false;
                    if (m.getReturnType() == int.class) return 0;
                    return null;
            }
        });
    }
}
