/*
 * Connects the portlet lifecycle to component calls. Each callback passes its own name, the saved
 * config and, for requests, the request and response to PortletProxyServlet.invokeCFC, and turns
 * failures into portlet exceptions. init must run first, because it stores the config that every
 * later call reads.
 */
package coldfusion.portlet;

import coldfusion.portlet.proxy.PortletProxyServlet;

import java.io.IOException;

import javax.portlet.ActionRequest;
import javax.portlet.ActionResponse;
import javax.portlet.Portlet;
import javax.portlet.PortletConfig;
import javax.portlet.PortletException;
import javax.portlet.PortletRequest;
import javax.portlet.PortletResponse;
import javax.portlet.RenderRequest;
import javax.portlet.RenderResponse;

/**
 * A portlet implemented by a component: the portal's init, render, processAction and destroy
 * go through PortletProxyServlet to the dispatcher component, which calls the component's
 * function of the same name. The component is named (as createObject names it) by the init
 * parameter cfcName.
 */
public class CFCPortlet implements Portlet {

	/**
	 * Set by init; every later call reads it for the component name and the portlet context.
	 */
	private PortletConfig config;

	public void init(PortletConfig config) throws PortletException {
		this.config = config;
		try {
			// Any failure, errors included, becomes a PortletException, so the portal sees that
			// init failed.
			PortletProxyServlet.invokeCFC(getCFCName(), "init", config);
		} catch (Throwable e) {
			throw new PortletException(e);
		}
	}

	public void render(RenderRequest request, RenderResponse response) throws PortletException, IOException {
		invoke("render", request, response);
	}

	public void processAction(ActionRequest request, ActionResponse response) throws PortletException, IOException {
		invoke("processAction", request, response);
	}

	public void destroy() {
		try {
			PortletProxyServlet.invokeCFC(getCFCName(), "destroy", config);
		} catch (Throwable e) {
			// destroy cannot throw, so a failure is only logged to the portlet context along with
			// the component name.
			config.getPortletContext().log("destroy " + getCFCName(), e);
		}
	}

	private String getCFCName() {
		// Read on every call, not cached; a missing init parameter gives null.
		return config.getInitParameter("cfcName");
	}

	private void invoke(String method, PortletRequest request, PortletResponse response)
			throws PortletException, IOException {
		// PortletException and IOException are rethrown unchanged so their type is kept; anything
		// else is wrapped in a PortletException.
		try {
			PortletProxyServlet.invokeCFC(getCFCName(), method, config, request, response);
		} catch (PortletException e) {
			throw e;
		} catch (IOException e) {
			throw e;
		} catch (Throwable e) {
			throw new PortletException(e);
		}
	}
}
