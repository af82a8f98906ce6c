/*
 * Prepares an Axis SOAPService for a web service request whose real path ends in .cfc. invoke
 * builds a skeleton for the component and picks either a document literal wrapped binding or an
 * RPC encoded one, taking the style from the component metadata or from the application's
 * wssettings. It registers the matching query bean type and stores the skeleton and options on the
 * service for CFCProvider to read back. Last, it puts the service on the MessageContext and
 * initialises the provider. generateWSDL runs the same setup, and requests with no realpath
 * property or another extension leave the context untouched.
 */
package coldfusion.xml.rpc;

import coldfusion.filter.FusionContext;
import coldfusion.log.CFLogs;
import coldfusion.runtime.ApplicationScope;
import coldfusion.runtime.ApplicationScopeTracker;
import coldfusion.runtime.AttributeCollection;
import coldfusion.runtime.NeoPageContext;
import coldfusion.util.RB;
import coldfusion.util.Utils;

import java.io.File;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.xml.namespace.QName;

import org.apache.axis.AxisFault;
import org.apache.axis.Handler;
import org.apache.axis.MessageContext;
import org.apache.axis.constants.Style;
import org.apache.axis.constants.Use;
import org.apache.axis.description.JavaServiceDesc;
import org.apache.axis.description.ServiceDesc;
import org.apache.axis.encoding.TypeMapping;
import org.apache.axis.encoding.TypeMappingRegistry;
import org.apache.axis.encoding.ser.BaseDeserializerFactory;
import org.apache.axis.encoding.ser.BaseSerializerFactory;
import org.apache.axis.encoding.ser.BeanDeserializerFactory;
import org.apache.axis.encoding.ser.BeanSerializerFactory;
import org.apache.axis.handlers.BasicHandler;
import org.apache.axis.handlers.soap.SOAPService;
import org.apache.axis.transport.http.HTTPConstants;

public class CFCHandler extends BasicHandler {

	public void invoke(MessageContext msgContext) throws AxisFault {
		String realpath = msgContext.getStrProp("realpath");
		// Without a realpath property there is no component to deploy, so the handler returns and
		// the message moves on unchanged.
		if (realpath == null) {
			return;
		}

		if (realpath.endsWith(".cfc")) {
			HttpServletRequest request = (HttpServletRequest) msgContext
					.getProperty(HTTPConstants.MC_HTTP_SERVLETREQUEST);
			CFLogs.WEBSERVICE_LOG.info(RB.getString(this, "CFCHandler.deployingCFC", request.getRequestURL().toString()));
			NeoPageContext pageContext = (NeoPageContext) request.getAttribute("coldfusion.runtime.NeoPageContext");
			String path = Utils.getServletPath(request);

			CFComponentSkeleton skel;
			try {
				// Any failure while building or loading the skeleton, Errors included, is turned
				// into a CFCInvocationException and reported as an AxisFault.
				skel = SkeletonClassLoader.newInstance(path, pageContext,
						msgContext);
			} catch (Throwable t) {
				CFCInvocationException ex = CFComponentSkeleton
						.__createCFCInvocationException(t);
				throw new AxisFault(RB
						.getString(this, "CFCHandler.skeletonError"), ex);
			}
			// Later reflection over the generated skeleton class needs that class's own loader on
			// the context.
			msgContext.setClassLoader(skel.getClass().getClassLoader());

			Handler cfc = new CFCProvider();
			SOAPService service = new SOAPService(cfc);
			boolean document = false;
			AttributeCollection metadata = (AttributeCollection) skel.proxy
					.getMetadata();
			Object o = metadata.get("style");
			// The component's own style wins; the application's wssettings map is read only when
			// the component has no style attribute.
			if (null == o) {
				//Check for wssettings
				ApplicationScope appScope = ApplicationScopeTracker
						.getApplicationScope(FusionContext.getCurrent()
								.getApplicationName());
				if (appScope != null) {
					Map appSettings = appScope.getApplicationSettingsMap();
					if (appSettings != null) {
						Map wssettings = (Map) appSettings.get("wssettings");
						if (null != wssettings) {
							o = wssettings.get("style");
						}
					}
				}

			}
			// An absent or non-string style leaves document false, so the service falls back to
			// RPC encoded; a string other than document or rpc, in any case, is rejected by
			// validateStyleAttribute.
			if (o instanceof String) {
				String style = (String) o;
				validateStyleAttribute(style, request);
				if (style.equalsIgnoreCase("document")) {
					document = true;
				}
			}

			if (document) {
				service.setUse(Use.LITERAL);
				service.setStyle(Style.WRAPPED);
				msgContext.setEncodingStyle("");
			} else {
				service.setUse(Use.ENCODED);
				service.setStyle(Style.RPC);
				msgContext
						.setEncodingStyle(org.apache.axis.Constants.URI_DEFAULT_SOAP_ENC); // The
				// default
			}

			ServiceDesc serviceDescription = service.getServiceDescription();
			TypeMappingRegistry typeMappingRegistry = msgContext
					.getTypeMappingRegistry();
			// This lookup uses the encoding style set in the branch just above, so those two
			// branches must stay before it.
			TypeMapping tm = typeMappingRegistry
					.getOrMakeTypeMapping(msgContext.getEncodingStyle());

			// Register bean type used for cfquery structures
			Class clazz;
			QName qn;
			if (document) {
				clazz = DocumentQueryBean.class;
				qn = new QName("http://rpc.xml.coldfusion", "DocumentQueryBean");
			} else {
				clazz = QueryBean.class;
				qn = new QName("http://rpc.xml.coldfusion", "QueryBean");
			}
			// Both bean classes are registered under the same namespace with bean serializer and
			// deserializer factories, only the class and local name differ by style.
			tm.register(clazz, qn, BaseSerializerFactory.createFactory(
					BeanSerializerFactory.class, clazz, qn),
					BaseDeserializerFactory.createFactory(
							BeanDeserializerFactory.class, clazz, qn));

			// the operations are the component's, not the skeleton base's (as in the WSDL)
			((JavaServiceDesc) serviceDescription).setStopClasses(new java.util.ArrayList(java.util.Collections.singletonList(CFComponentSkeleton.class.getName())));
			serviceDescription.setTypeMappingRegistry(typeMappingRegistry);
			serviceDescription.setTypeMapping(tm);

			// When wsdlfile does not exist as given, it is resolved against the component's
			// directory: with realpath /app/Svc.cfc and wsdlfile svc.wsdl the service gets
			// /app/svc.wsdl, whether or not that file exists.
			o = metadata.get("wsdlfile");
			if (o instanceof String) {
				String filename = (String) o;
				File wsdl = new File(filename);
				if (!wsdl.exists()) {
					String dir = new File(realpath).getParent();
					filename = dir + File.separator + filename;
				}
				serviceDescription.setWSDLFile(filename);
			}
			// CFCProvider reads cfcProxy back as the one object that serves every call and takes
			// className for the default WSDL namespace; methodName * exposes all methods.
			service.setOption("className", skel.getClass().getName());
			service.setOption("cfcProxy", skel);
			service.setOption("methodName", "*");
			// Query and Map classes are offered as extra classes only when the skeleton reports it
			// needs them; otherwise cfcExtraClasses stays unset.
			if (skel.__needQuery()) {
				Class[] extra;
				if (document)
					extra = new Class[] { DocumentQueryBean.class, Map.class };
				else
					extra = new Class[] { QueryBean.class, Map.class };
				service.setOption("cfcExtraClasses", extra);
			}

			Object[] methods = (Object[]) metadata.get("functions");
			for (int i = 0; (methods != null) && (i < methods.length); ++i) {
				Map method = (Map) methods[i];
				String functionName = (String) method.get("name");
				String returnQName = (String) method.get("returnQName");
				// Functions with a missing or empty returnQName get no property; the rest are
				// stored on the service description keyed by function name.
				if (returnQName != null && !("".equals(returnQName))) {
					serviceDescription.setProperty(functionName, returnQName);
				}
			}
			msgContext.setService(service);
			// The provider is initialised only after the fully configured service is on the
			// context.
			cfc.init();
		}
	}

	private void validateStyleAttribute(String style,
			HttpServletRequest request) {
		// Null passes; only document or rpc, ignoring case, are accepted, and anything else aborts
		// deployment with the servlet path in the exception.
		if (null != style
				&& (!(style.equalsIgnoreCase("document") || style
						.equalsIgnoreCase("rpc")))) {
			throw new CFCDeployer.InvalidWSDLStyleException(style, Utils
					.getServletPath(request), "rpc, document");
		}
	}

	/**
	 * Reuses invoke so the skeleton and service exist before a WSDL is built; the same realpath
	 * and extension conditions apply.
	 */
	public void generateWSDL(MessageContext msgContext) throws AxisFault {
		// invoke ourselves so we're initialized
		invoke(msgContext);
	}
}
