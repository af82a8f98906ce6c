/*
 * Exercises the producer side in a running server without a consumer. It writes a component and a
 * portlet descriptor that maps the handle hello to it, then starts the server. It sets the servlet
 * context and request on ServletAccess, as the producer endpoint would, and then obtains an
 * invoker from ProviderImpl. markup builds a GetMarkup request for a handle and navigational
 * state. The state returned by a blocking interaction is passed back into markup, which shows that
 * the form field reached the next render.
 */
package coldfusion.portlet.wsrp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import coldfusion.cfc.DummyHttpServletRequest;
import com.adobe.coldfusion.launcher.Launcher;

import java.io.File;
import java.nio.file.Files;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequestWrapper;

import oasis.names.tc.wsrp.v1.types.GetMarkup;
import oasis.names.tc.wsrp.v1.types.InteractionParams;
import oasis.names.tc.wsrp.v1.types.MarkupParams;
import oasis.names.tc.wsrp.v1.types.NamedString;
import oasis.names.tc.wsrp.v1.types.PerformBlockingInteraction;
import oasis.names.tc.wsrp.v1.types.PortletContext;

import org.apache.catalina.Context;
import org.apache.catalina.startup.Tomcat;
import org.apache.wsrp4j.commons.exception.WSRPException;
import org.apache.wsrp4j.commons.producer.provider.interfaces.PortletInvoker;
import org.apache.wsrp4j.commons.producer.util.ServletAccess;
import org.junit.jupiter.api.Test;

/**
 * The producer side in the started server: a portlet of WEB-INF/cf-wsrp-portlet.xml answers a
 * getMarkup with its render parameter, and a performBlockingInteraction's form field gives the
 * navigational state that the next getMarkup shows.
 */
class PortletInvokerImplTest {

    @Test
    void getMarkupAndBlockingInteractionRunTheSameComponent() throws Exception {
        // The webapp directory is the sibling of Launcher's jar or class directory.
        File webapp = new File(new File(Launcher.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getParentFile(), "webapp");
        File dir = new File(webapp, "wsrptest");
        dir.mkdirs();
        File cfc = new File(dir, "Hello.cfc");
        // The component is the same as the one in the direct portlet test: render prints the name
        // parameter, and processAction turns greeting into that parameter.
        Files.writeString(cfc.toPath(), "<cfcomponent>"
                + "<cffunction name='render'><cfargument name='portletRequest'><cfargument name='portletResponse'>"
                + "<cfoutput>Hello #arguments.portletRequest.getParameter('name')#</cfoutput></cffunction>"
                + "<cffunction name='processAction'><cfargument name='portletRequest'><cfargument name='portletResponse'>"
                + "<cfset p = structNew()><cfset p['name'] = javaCast('string[]', [arguments.portletRequest.getParameter('greeting')])>"
                + "<cfset arguments.portletResponse.setRenderParameters(p)>"
                + "</cffunction></cfcomponent>");
        // The descriptor is written into WEB-INF before the server starts and is deleted in the
        // finally block.
        File descriptor = new File(webapp, "WEB-INF/cf-wsrp-portlet.xml");
        Files.writeString(descriptor.toPath(), "<portlets><portlet><portlet-handle>hello</portlet-handle>"
                + "<portlet-name>Hello</portlet-name><portlet-class>wsrptest.Hello</portlet-class></portlet></portlets>");
        Tomcat tomcat = Launcher.start("0");
        try {
            // the producer endpoint's part: the web application and the request carrying the call
            ServletContext application = ((Context) tomcat.getHost().findChildren()[0]).getServletContext();
            // ServletAccess is set up before ProviderImpl is created, so everything the provider
            // does afterwards sees this application and request.
            ServletAccess.setServletContext(application);
            // The wrapper overrides getServletContext so that the request reports the started
            // application's context rather than whatever DummyHttpServletRequest returns.
            ServletAccess.setServletRequest(new HttpServletRequestWrapper(new DummyHttpServletRequest("/wsrp")) {
                public ServletContext getServletContext() {
                    return application;
                }
            });
            ProviderImpl provider = new ProviderImpl();
            provider.getPortletPool();
            PortletInvoker invoker = provider.getPortletInvoker();

            // The navigational state is written in query-string form, so render sees the name
            // parameter with the value World.
            assertEquals("Hello World", markup(invoker, "hello", "name=World"));

            PerformBlockingInteraction action = new PerformBlockingInteraction();
            action.setPortletContext(portlet("hello"));
            InteractionParams form = new InteractionParams();
            NamedString field = new NamedString();
            field.setName("greeting");
            // The value contains a space and an ampersand, so the state returned below must
            // survive a round trip through the navigational state and give back the exact text.
            field.setValue("consumer & co");
            form.setFormParameters(new NamedString[] {field});
            action.setInteractionParams(form);
            // The update response's navigational state is the only link between the interaction
            // and the next markup call.
            String state = invoker.invokePerformBlockingInteraction(action).getUpdateResponse().getNavigationalState();
            assertEquals("Hello consumer & co", markup(invoker, "hello", state));

            // An unknown handle must fail with WSRPException rather than return empty markup.
            assertThrows(WSRPException.class, () -> markup(invoker, "nosuchportlet", ""));
        } finally {
            tomcat.stop();
            tomcat.destroy();
            descriptor.delete();
            cfc.delete();
            dir.delete();
        }
    }

    /**
     * Builds a GetMarkup for the handle and state, invokes it, and returns the trimmed markup
     * string.
     */
    private static String markup(PortletInvoker invoker, String handle, String navigationalState) throws Exception {
        GetMarkup request = new GetMarkup();
        request.setPortletContext(portlet(handle));
        MarkupParams params = new MarkupParams();
        params.setNavigationalState(navigationalState);
        request.setMarkupParams(params);
        return invoker.invokeGetMarkup(request).getMarkupContext().getMarkupString().trim();
    }

    /**
     * Only the portlet handle is set on the context.
     */
    private static PortletContext portlet(String handle) {
        PortletContext context = new PortletContext();
        context.setPortletHandle(handle);
        return context;
    }
}
