/*
 * Runs SOAP calls against the component skeleton prepared by CFCHandler and builds the WSDL for
 * it. Both the service object and its class come from the cfcProxy option, so Axis never creates
 * its own instance and every call on the service reaches that one skeleton. invoke turns failures
 * into AxisFaults and always releases the skeleton afterwards. generateWSDL configures an Axis
 * Emitter from the component metadata and service options and leaves the resulting DOM in the WSDL
 * property of the context.
 */
package coldfusion.xml.rpc;

import coldfusion.runtime.AttributeCollection;
import coldfusion.util.RB;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpUtils;

import org.apache.axis.AxisFault;
import org.apache.axis.MessageContext;
import org.apache.axis.encoding.TypeMapping;
import org.apache.axis.encoding.TypeMappingRegistry;
import org.apache.axis.handlers.soap.SOAPService;
import org.apache.axis.providers.java.RPCProvider;
import org.apache.axis.transport.http.HTTPConstants;
import org.apache.axis.wsdl.fromJava.Emitter;
import org.apache.axis.wsdl.fromJava.Namespaces;
import org.w3c.dom.Document;

public class CFCProvider extends RPCProvider {

	protected Object makeNewServiceObject(MessageContext msgContext,
			String clsName) throws Exception {
		// clsName is ignored; the skeleton stored by CFCHandler is returned, so no new object is
		// made per call.
		return msgContext.getService().getOption("cfcProxy");
	}

	protected Class getServiceClass(String clsName, SOAPService service,
			MessageContext msgContext) throws AxisFault {
		return msgContext.getService().getOption("cfcProxy").getClass();
	}

	/**
	 * Overrides invoke in RPCProvider to wrap exceptions from the
	 * CFComponentSkeleton in AxisFaults and to release the skeleton
	 * afterwards.
	 */
	@Override
	public void invoke(MessageContext msgContext) throws AxisFault {
		try {
			super.invoke(msgContext);
		} catch (Throwable t) {
			CFCInvocationException ex;

			// AxisFaults pass through as they are; CFC invocation errors keep their own exception
			// and any other Throwable is converted, then both are wrapped in a new AxisFault.
			if (t instanceof CFCInvocationException) {
				ex = (CFCInvocationException) t;
			} else if (t instanceof AxisFault) {
				throw (AxisFault) t;
			} else {
				ex = CFComponentSkeleton.__createCFCInvocationException(t);
			}

			throw new AxisFault(RB.getString(this, "CFCProvider.invokeError"),
					ex);

		} finally {
			// Runs on success and failure alike, so the skeleton is released after every call; a
			// missing cfcProxy option is tolerated.
			CFComponentSkeleton skel = (CFComponentSkeleton) msgContext
					.getService().getOption("cfcProxy");
			if (skel != null) {
				skel.__release();
			}
		}
	}

	public void generateWSDL(MessageContext msgContext) throws AxisFault {
		HttpServletRequest request = (HttpServletRequest) msgContext
				.getProperty(HTTPConstants.MC_HTTP_SERVLETREQUEST);

		try {
			SOAPService service = msgContext.getService();
			Emitter emitter = new Emitter();

			CFComponentSkeleton skel = (CFComponentSkeleton) service
					.getOption("cfcProxy");
			emitter.setCls(skel.getClass());
			TypeMappingRegistry typeMappingRegistry = msgContext
					.getTypeMappingRegistry();
			// The type mapping is picked by the encoding of the service's use, which CFCHandler
			// set together with the message encoding style.
			TypeMapping tm = (TypeMapping) typeMappingRegistry
					.getTypeMapping(service.getUse().getEncoding());
			emitter.setTypeMapping(tm);

			emitter.setDefaultTypeMapping((TypeMapping) typeMappingRegistry
					.getDefaultTypeMapping());

			AttributeCollection metadata = (AttributeCollection) skel.proxy
					.getMetadata();
			// A component namespace attribute overrides the namespace derived from the skeleton
			// class name stored in the className option.
			if (metadata.get("namespace") != null)
				emitter.setIntfNamespace((String) metadata.get("namespace"));
			else {
				String classname = (String) service.getOption("className");
				emitter.setIntfNamespace(Namespaces.makeNamespace(classname));
			}

			// Stopping at the skeleton base keeps its own members out of the WSDL, while inherited
			// component methods stay in through setUseInheritedMethods.
			emitter
					.setStopClasses("coldfusion.xml.rpc.CFComponentSkeleton");

			emitter.setUseInheritedMethods(true);

			// Without a serviceaddress attribute the endpoint in the WSDL is the URL of the
			// current request.
			if (metadata.get("serviceaddress") != null)
				emitter.setLocationUrl((String) metadata
						.get("serviceaddress"));
			else
				emitter.setLocationUrl(HttpUtils.getRequestURL(request)
						.toString());

			// Null when the skeleton needed no query classes, since CFCHandler sets this option
			// only then.
			Class[] complex = (Class[]) service
					.getOption("cfcExtraClasses");
			emitter.setExtraClasses(complex);

			if (metadata.get("hint") != null)
				emitter.setDescription((String) metadata.get("hint"));

			if (metadata.get("displayname") != null)
				emitter.setServiceElementName((String) metadata
						.get("displayname"));

			if (metadata.get("serviceportname") != null)
				emitter.setServicePortName((String) metadata
						.get("serviceportname"));

			if (metadata.get("porttypename") != null)
				emitter.setPortTypeName((String) metadata.get("porttypename"));

			if (metadata.get("bindingname") != null)
				emitter.setBindingName((String) metadata.get("bindingname"));

			emitter.setStyle(service.getStyle());
			emitter.setUse(service.getUse());

			emitter.setVersionMessage("WSDL created by ColdFusion");

			Document doc = emitter.emit(Emitter.MODE_ALL);
			msgContext.setProperty("WSDL", doc);
		} catch (Exception e) {
			// Any failure while emitting becomes an AxisFault for the caller.
			throw AxisFault.makeFault(e);
		}

	}

}
