/*
 * Deploys a CFC instance, handed in per HTTP request through CFDeploymentFileData, as an Axis2
 * service and registers it with the shared AxisConfiguration. deploy temporarily swaps the
 * thread's context class loader for a multi-parent loader that joins Axis2's system loader with
 * the CFC class's loader, then restores the previous loader. createAxisServiceUsingAnnogen turns
 * component metadata and the application's wssettings into service parameters and picks a schema
 * generator. createService then generates the schema and attaches a message receiver to each
 * operation according to its message exchange pattern. Any failure is logged and stored in two
 * fault maps kept on the AxisConfiguration, one holding the full stack trace and one a short
 * HTML-encoded message, and init must have been called first because every step reads the
 * configuration through configCtx.
 */
package coldfusion.xml.rpc;

import coldfusion.filter.FusionContext;
import coldfusion.log.CFLogs;
import coldfusion.runtime.ApplicationException;
import coldfusion.runtime.ApplicationScope;
import coldfusion.runtime.ApplicationScopeTracker;
import coldfusion.runtime.AttributeCollection;
import coldfusion.runtime.Cast;
import coldfusion.runtime.NeoException;
import coldfusion.security.ESAPIUtils;
import coldfusion.util.RB;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.HttpServletRequest;
import javax.wsdl.Definition;
import javax.wsdl.WSDLException;
import javax.wsdl.factory.WSDLFactory;
import javax.wsdl.xml.WSDLReader;
import javax.xml.namespace.QName;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.axiom.om.OMElement;
import org.apache.axis2.AxisFault;
import org.apache.axis2.classloader.MultiParentClassLoader;
import org.apache.axis2.context.ConfigurationContext;
import org.apache.axis2.deployment.DeploymentException;
import org.apache.axis2.deployment.POJODeployer;
import org.apache.axis2.deployment.repository.util.DeploymentFileData;
import org.apache.axis2.deployment.util.PhasesInfo;
import org.apache.axis2.deployment.util.Utils;
import org.apache.axis2.description.AxisOperation;
import org.apache.axis2.description.AxisService;
import org.apache.axis2.description.Parameter;
import org.apache.axis2.description.java2wsdl.DefaultSchemaGenerator;
import org.apache.axis2.description.java2wsdl.DocLitBareSchemaGenerator;
import org.apache.axis2.description.java2wsdl.SchemaGenerator;
import org.apache.axis2.engine.AxisConfiguration;
import org.apache.axis2.engine.MessageReceiver;
import org.apache.axis2.jsr181.JSR181Helper;
import org.apache.axis2.jsr181.WebMethodAnnotation;
import org.apache.axis2.rpc.receivers.RPCInOnlyMessageReceiver;
import org.apache.ws.commons.schema.utils.NamespaceMap;
import org.w3c.dom.Document;
import org.xml.sax.SAXException;

/**
 * Deploys a CFC as an Axis2 service. The CFC instance is handed to the
 * AxisService together with CFServiceObjectSupplier, which supplies it at invocation time.
 */

public class CFCDeployer extends POJODeployer {
    
    /**
     * Name of the AxisConfiguration parameter whose value is a map from service name to short
     * fault message; storeFaultyService creates it on the first failure.
     */
    public static final String CFC_FAULTS = "cfcFaults";
    
    /**
     * Set by init and read by deploy and every helper, so init must run before any deployment or
     * these calls meet a null field.
     */
    private ConfigurationContext configCtx;

    public void init(ConfigurationContext configurationContext) {
        this.configCtx = configurationContext;
    }
    

    /**
     * Failures are logged and recorded rather than rethrown, so callers learn of a broken service
     * only through the fault maps. The cast happens before the try block, so a
     * non-CFDeploymentFileData argument throws instead of being recorded.
     */
    public void deploy(DeploymentFileData deploymentFileData) {
    	// Saved so the finally block can put it back after the temporary loader set below; if it
    	// was null, the temporary loader stays in place.
    	ClassLoader threadClassLoader = Thread.currentThread().getContextClassLoader();
    	CFDeploymentFileData data = (CFDeploymentFileData) deploymentFileData;
		HttpServletRequest req = data.getReq();
        try {
            String serviceName = WebServiceUtil.getServiceName(req.getRequestURL().toString());

            Object serviceObject = data.getServiceObject();

            ClassLoader bootstrapClassloader = configCtx.getAxisConfiguration().getSystemClassLoader();
            // The CFC's own loader, so classes that the generated service class refers to can be
            // resolved.
            ClassLoader skeletonClassLoader = serviceObject.getClass().getClassLoader();

            // Installed as the context loader for the rest of the deployment so that lookups made
            // through the context loader see both Axis2 classes and the CFC's classes.
            ClassLoader classLoader = this.getClassLoader(bootstrapClassloader, skeletonClassLoader);
            Thread.currentThread().setContextClassLoader(classLoader);
            String className = serviceObject.getClass().getName();
            CFLogs.WEBSERVICE_LOG.info(RB.getString(this, "CFCDeployer.deployingCFC", req.getRequestURL().toString()));
            // Metadata placed on the request by the caller; if it is absent, the first
            // metadata.get throws a NullPointerException, which the catch below records as a
            // faulty service.
            AttributeCollection metadata= (AttributeCollection) req.getAttribute("cfcMetadata");
            AxisService axisService = this.createAxisServiceUsingAnnogen(className, classLoader,
                ((CFDeploymentFileData) deploymentFileData).getServiceObject(), serviceName, metadata, req);
            // Runs only after the service is fully built, so a failure at any earlier step leaves
            // nothing registered.
            configCtx.getAxisConfiguration().addService(axisService);
        } catch (Throwable e) {  
            CFLogs.WEBSERVICE_LOG.error(RB.getString(this, "CFCDeployer.faultyService", req.getRequestURL().toString()), e);
            storeFaultyService(req, e);
        } finally {
        	if (threadClassLoader != null) {
    			Thread.currentThread().setContextClassLoader(threadClassLoader);
    		}
        }   
    }
    
    /**
     * The loader has no URLs of its own, so every class comes from one of the two parents. It is
     * built inside doPrivileged so that, under a security manager, the permission to create a
     * class loader is checked against this code rather than its callers.
     */
    private ClassLoader getClassLoader(final ClassLoader bootStrapClassLoader,final ClassLoader skeletonClassLoader)
    throws DeploymentException {

		final URL[] urllist = new URL[0];
		return (URLClassLoader) AccessController
				.doPrivileged(new PrivilegedAction() {
					public Object run() {
						return new MultiParentClassLoader(urllist,
								new ClassLoader[] { bootStrapClassLoader, skeletonClassLoader });
					}
				});

    }

	/**
	 * Stores the full stack trace in faultyServices under the request URL and a short message in
	 * the cfcFaults map under the service name. A later failure of the same service overwrites
	 * both entries.
	 */
	private void storeFaultyService(HttpServletRequest req,Throwable e){
    	StringWriter errorWriter = new StringWriter();
        PrintWriter ptintWriter = new PrintWriter(errorWriter);
        e.printStackTrace(ptintWriter);
        String error = "Error:\n" + errorWriter.toString();
        configCtx.getAxisConfiguration().getFaultyServices().put(req.getRequestURL().toString(), error);
        Parameter cfcFaults = configCtx.getAxisConfiguration().getParameter(CFC_FAULTS);
        if(null == cfcFaults){
        	// Double-checked creation under a class-wide lock: concurrent failing deployments
        	// create a single parameter, and the re-read inside the lock picks up one that another
        	// thread has just added.
        	synchronized (CFCDeployer.class) {
        		cfcFaults = configCtx.getAxisConfiguration().getParameter(CFC_FAULTS);
        		if(null == cfcFaults){
	            	cfcFaults = new Parameter();
	        		cfcFaults.setName(CFC_FAULTS);
	        		// A ConcurrentHashMap, because deployments on many request threads may write
	        		// to it at once.
	        		cfcFaults.setValue(new ConcurrentHashMap<String, String>());
	            	try {
						configCtx.getAxisConfiguration().addParameter(cfcFaults);
					} catch (AxisFault e1) {
						
					}
        		}
			}
        }
        @SuppressWarnings("unchecked")
		Map<String, String> cfcFaultMap = (Map<String, String>) cfcFaults.getValue();
        String message = e.getMessage();
        // For a NeoException, the detail is appended directly with no separator, for example "Bad
        // input" plus "Check args" gives "Bad inputCheck args".
        if(e instanceof NeoException && ((NeoException)e).getDetail() != null){
        	message += ((NeoException)e).getDetail();
        }
        try{
        	// HTML-encoded so the message can be placed in a page; if encoding throws, the
        	// unencoded text is kept.
        	message = ESAPIUtils.encodeForHTML(message, false);
        }catch(Exception ee){
        	
        }
        // e.toString() is used only when the message is still null, that is when getMessage
        // returned null and no detail was appended.
        cfcFaultMap.put(WebServiceUtil.getServiceName(req.getRequestURL().toString()), message != null ? message : e.toString());
    }

    /**
     * Order matters here: every parameter the schema generator or createService reads, such as
     * doclitBare and extraClass, must be added to the service before the generator is built and
     * the schema generated.
     */
    private AxisService createAxisServiceUsingAnnogen(String className, ClassLoader classLoader,
                                                      Object serviceObject, String serviceName,
                                                      AttributeCollection metadata,HttpServletRequest req) throws ClassNotFoundException,
            InstantiationException, IllegalAccessException, ParserConfigurationException,
            SAXException, IOException, WSDLException {

        // create message receiver map
        HashMap<String, MessageReceiver> messageReciverMap = new HashMap<String, MessageReceiver>();
        // in-only uses Axis2's stock receiver, while in-out and robust-in-only share the single
        // CFRPCMessageReceiver instance below.
        messageReciverMap.put("http://www.w3.org/ns/wsdl/in-only", new RPCInOnlyMessageReceiver());

        CFRPCMessageReceiver receiver = new CFRPCMessageReceiver();
        messageReciverMap.put("http://www.w3.org/ns/wsdl/in-out", receiver);
        messageReciverMap.put("http://www.w3.org/ns/wsdl/robust-in-only", receiver);

        AxisConfiguration axisConfiguration = this.configCtx.getAxisConfiguration();

        // Starts empty; Utils.addExcludeMethods fills it with the methods Axis2 keeps out of the
        // operation list.
        ArrayList<String> excludeOpeartion = new ArrayList<String>();

        AxisService service = new AxisService();
        service.setParent(axisConfiguration);
        service.setName(serviceName);
        String includeCFTypes = null;
        String appLevelStyle= null;

        // Reads the wssettings struct from the current application's settings; if there is no
        // application scope, no settings map or no wssettings entry, both values stay null.
        ApplicationScope appScope = ApplicationScopeTracker.getApplicationScope(FusionContext.getCurrent().getApplicationName());       
        if(appScope != null){
            Map appSettings = appScope.getApplicationSettingsMap();
            if (appSettings != null) {
                Map wssettings = (Map) appSettings.get("wssettings");
                if(null != wssettings) {
                    includeCFTypes = (String) wssettings.get("includeCFTypesInWsdl");
                    appLevelStyle = (String) wssettings.get("style");
                }
            }
        }
        //If we are not able to extract the value form the application.cfc, the assume its true
        if(null == includeCFTypes){
            // With this default, CF type classes are added to the schema unless the application
            // sets includeCFTypesInWsdl to false or to an empty string.
            includeCFTypes = "true";
        }
        
        // if style attribute is specified at cfc web service, it should override the value at application.cfc
        String style = (String) metadata.get("style");
        // The component's style wins; the application value is used only when the component gives
        // none.
        if(null == style){
        	
        	style = appLevelStyle;
        }
		// Throws for any style other than document or wrapped, compared case-insensitively, so
		// "RPC" fails while "Document" passes. A null style passes and leads to the default
		// generator.
		validateStyleAttribute(style, req);        
        if(style != null && style.equalsIgnoreCase("document")){
			// Stored as the string "true", which is exactly what the equals check on generateBare
			// later compares against.
			Parameter styleParameter = new Parameter("doclitBare", "true");
            service.addParameter(styleParameter);
        }
        
        // Support for hint element of the cfcomponent 
        String hint = (String) metadata.get("hint");
        if (null != hint && hint.trim().length() > 0) {
        	service.setDocumentation(hint);			
		}
        
        // Support for serviceportname of the cfcomponent
        String portName = (String) metadata.get("serviceportname");
        if (null != portName && portName.trim().length() > 0) {
        	// Brace form, for example "{SOAP11EndPoint=Port11, SOAP12EndPoint=Port12}": the first
        	// and last characters are dropped, the rest is split on commas and each piece on "=".
        	// Only pieces with exactly two parts and a recognised key become parameters, named by
        	// the key as written; all others are ignored.
        	if(portName.startsWith("{")){
        		String[] portNameValuePairs = portName.substring(1, portName.length()-1).split(",");
        		for (String portNameValuePair : portNameValuePairs) {
        			String[] split = portNameValuePair.split("=");
        			if(split.length==2){
        				String portType = split[0].trim();
        				String portname = split[1].trim();
        				if("SOAP11EndPoint".equalsIgnoreCase(portType) || "SOAP12EndPoint".equalsIgnoreCase(portType)){
        					service.addParameter(new Parameter(portType, portname));
        				}
					}
				}
        	}else{
        		// Without braces, the whole value becomes one endpoint name shared by both SOAP
        		// versions.
        		service.addParameter(new Parameter("CommonEndPointName", portName));
        	}
		}
        
        // Support for bindingname of the cfcomponent
        String bindingName = (String) metadata.get("bindingname");
        if (null != bindingName && bindingName.trim().length() > 0) {
        	if(bindingName.startsWith("{")){
        		// Same brace parsing as for serviceportname, but the keys map to the fixed
        		// parameter names soap11BindingName and soap12BindingName whatever their case.
        		String[] bindingNameValuePairs = bindingName.substring(1, bindingName.length()-1).split(",");
        		for (String bindingNameValuePair : bindingNameValuePairs) {
        			String[] split = bindingNameValuePair.split("=");
        			if(split.length==2){
        				String bindingType = split[0].trim();
        				String bindingname = split[1].trim();
        				if("SOAP11BindingName".equalsIgnoreCase(bindingType)){
        					service.addParameter(new Parameter("soap11BindingName", bindingname));
        				}else if("SOAP12BindingName".equalsIgnoreCase(bindingType)){
        					service.addParameter(new Parameter("soap12BindingName", bindingname));
        				}
					}
				}
        	}else{
        		// A plain value serves as a prefix: "Calc" gives "CalcSoap11Binding" and
        		// "CalcSoap12Binding".
        		service.addParameter(new Parameter("soap11BindingName", bindingName + "Soap11Binding"));
				service.addParameter(new Parameter("soap12BindingName", bindingName + "Soap12Binding"));
        	}
		}
        
        // Support for porttypename of the cfcomponent
        String portTypeName = (String) metadata.get("porttypename");
        if (null != portTypeName && portTypeName.trim().length() > 0) {
        	service.addParameter(new Parameter("PortTypeName", portTypeName));		
		}
        
        // Support for wsdlfile of the cfcomponent
        String wsdlFilePath = (String) metadata.get("wsdlfile");
		if (null != wsdlFilePath && wsdlFilePath.trim().length() > 0) {
			// Create new parameters to tell to axis2 
			// 1)The system has the original wsdl 
			// 2)the wsdl4j definition for the wsdl speicified at wsdlfile attribute of cfcomponent
			Parameter useOriginalWSDLParam = new Parameter("useOriginalwsdl", "true");
			service.addParameter(useOriginalWSDLParam);
			
			// The file is parsed now, during deployment, so a missing or malformed WSDL makes the
			// whole deployment fail and be recorded as faulty.
			Parameter wsdlDefinition = new Parameter("wsdl4jDefinition", getWSDLDefinition(wsdlFilePath, req));
			service.addParameter(wsdlDefinition);
		}
        StringBuffer cfcClassNames = new StringBuffer();
        // Add the CF type classes to the schema when includeCFTypesInWsdl is enabled
        if(null != includeCFTypes && 0 != includeCFTypes.trim().length()) {
            boolean bIncludeCFTypes;
            bIncludeCFTypes = Cast._boolean(includeCFTypes);
            if (bIncludeCFTypes) {
            	// Builds a comma-separated list of the four CF type classes, passed as extraClass
            	// so their types are added to the generated schema.
            	cfcClassNames.append(StructDelegate.class.getName());
                cfcClassNames.append(",");
            	cfcClassNames.append(QueryBean.class.getName());
                cfcClassNames.append(",");
            	cfcClassNames.append(DocumentDelegate.class.getName());
                cfcClassNames.append(",");
            	cfcClassNames.append(ArrayDelegate.class.getName());
            }
        }
        
        if(cfcClassNames.length() > 0){
        	Parameter extraCFCsParam = new Parameter();
            extraCFCsParam.setName("extraClass");
            extraCFCsParam.setValue(cfcClassNames.toString());
            service.addParameter(extraCFCsParam);
        }
        
        // May be null when the component declares no namespace; the generator then works out its
        // own target namespace.
        String namespace = (String) metadata.get("namespace");
        SchemaGenerator schemaGenerator;
        try {
            Parameter generateBare =
                    service.getParameter("doclitBare");
            
            // Reads back the doclitBare parameter set earlier from the style, so only a document
            // style selects the bare generator.
            if (generateBare != null && "true".equals(generateBare.getValue())) {
                schemaGenerator = new DocLitBareSchemaGenerator(classLoader, className, namespace,
                                                                "ns", service);
            } else {
                schemaGenerator =
                        new DefaultSchemaGenerator(classLoader, className, namespace, "ns", service);
            }
            schemaGenerator.setElementFormDefault("qualified");

            Utils.addExcludeMethods(excludeOpeartion);
            schemaGenerator.setExcludeMethods(excludeOpeartion);
        } catch (Exception e) {
            // Any failure while setting up the generator surfaces as an AxisFault and ends up in
            // deploy's catch.
            throw AxisFault.makeFault(e);
        }

        /*
         * We need to disable REST explicitly by setting disableREST parameter as true
         */
        Parameter disableRestParam = new Parameter();
        disableRestParam.setName("disableREST");
        disableRestParam.setValue(true);
        service.addParameter(disableRestParam);
        
        // create the AxisService
        AxisService axisService = this.createService(className, serviceName, axisConfiguration,
                                                     messageReciverMap, null, classLoader,
                                                     schemaGenerator,service);
        // The supplier is named by class name; together with the serviceObject parameter, it lets
        // invocations use this existing CFC instance.
        axisService.addParameter("ServiceObjectSupplier", "coldfusion.xml.rpc.CFServiceObjectSupplier");
        axisService.addParameter("serviceObject", serviceObject);
        return axisService;
    }
    
    /**
     * Fills in the AxisService passed by the caller rather than creating one: it sets the class
     * and loader, generates the schema, then adds one operation for each method the generator
     * returns, each with a receiver chosen by its exchange pattern.
     */
    private AxisService createService(String implClass, String serviceName,
            AxisConfiguration axisConfiguration,
            Map<String, MessageReceiver> messageReceiverClassMap,
            String targetNamespace, ClassLoader loader,
            SchemaGenerator schemaGenerator,AxisService axisService)
            throws AxisFault {

        Parameter parameter = new Parameter("ServiceClass", implClass);
        // The parameter carries both its value and an XML element form built by
        // Utils.getParameter, with locking off.
        OMElement paraElement = Utils.getParameter("ServiceClass",
                implClass, false);
        parameter.setParameterElement(paraElement);

        axisService.setUseDefaultChains(false);
        axisService.addParameter(parameter);

        axisService.setName(serviceName);

        axisService.setClassLoader(loader);

        NamespaceMap map = new NamespaceMap();
        map.put("ns1",
                "http://org.apache.axis2/xsd");
        map.put("xs",
                "http://www.w3.org/2001/XMLSchema");
        axisService.setNamespaceMap(map);

        // Prcessing Service Level Parameters
        Utils.processBeanPropertyExclude(axisService);

        try {
            // Schema generation introspects the class through the loader set just above, so the
            // loader must be in place first; errors are wrapped as AxisFault.
            axisService.addSchema(schemaGenerator.generateSchema());
        } catch (Exception e) {
            throw AxisFault.makeFault(e);
        }

        axisService.setSchemaTargetNamespace(schemaGenerator.getSchemaTargetNameSpace());
        axisService.setTypeTable(schemaGenerator.getTypeTable());

        // When no target namespace is given, the schema's target namespace is used; an empty
        // result leaves the service default in place.
        if (targetNamespace == null) {
            targetNamespace = schemaGenerator.getSchemaTargetNameSpace();
        }
        if (targetNamespace != null && !"".equals(targetNamespace)) {
            axisService.setTargetNamespace(targetNamespace);
        }

        // Only the methods the generator accepted after the exclusions; each one must already have
        // an operation in the service under its name.
        Method[] method = schemaGenerator.getMethods();
        AxisOperation operation;
        // adding operations to AxisService

        PhasesInfo pinfo = axisConfiguration.getPhasesInfo();
        for (int i = 0; i < method.length; i++) {
            Method jmethod = method[i];
            String methodName = jmethod.getName();
            WebMethodAnnotation methodAnnon = JSR181Helper.INSTANCE.getWebMethodAnnotation(jmethod);
            if (methodAnnon != null) {
                // Axis2's WebMethodAnnotation keeps no operation name: it is read from @WebMethod.
                javax.jws.WebMethod webMethod = jmethod.getAnnotation(javax.jws.WebMethod.class);
                // For example, a method add annotated with operationName "Sum" is looked up as
                // operation "Sum".
                if (webMethod != null && webMethod.operationName().length() > 0) {
                    methodName = webMethod.operationName();
                }
            }
            
            operation = axisService.getOperation(new QName(methodName));
            String mep = operation.getMessageExchangePattern();
            
            // The receiver is chosen by the operation's MEP URI from the map; when the map or its
            // entry is missing, the configuration's default receiver for that MEP is used and an
            // error is logged.
            if (messageReceiverClassMap != null) {
                if (messageReceiverClassMap.get(mep) != null) {
                	Object obj = messageReceiverClassMap.get(mep);
                	if(obj instanceof MessageReceiver){
                		MessageReceiver mr = (MessageReceiver) obj;
                		operation.setMessageReceiver(mr);
                	}else{
                		  CFLogs.WEBSERVICE_LOG.error("Object is not an instance of " +
                                  "MessageReceiver, thus, default MessageReceiver has been set");
                          MessageReceiver mr = axisConfiguration.getMessageReceiver(operation
                          .getMessageExchangePattern());
                          operation.setMessageReceiver(mr);
                	}
                } else {
                    CFLogs.WEBSERVICE_LOG.error("Required MessageReceiver couldn't be found, thus, default MessageReceiver has been used");
                    MessageReceiver mr = axisConfiguration.getMessageReceiver(operation
                            .getMessageExchangePattern());
                    operation.setMessageReceiver(mr);
                }
            } else {
                CFLogs.WEBSERVICE_LOG.error("MessageRecevierClassMap couldn't be found, thus, default MessageReceiver has been used");
                MessageReceiver mr = axisConfiguration.getMessageReceiver(operation
                        .getMessageExchangePattern());
                operation.setMessageReceiver(mr);
            }
            // Phases are set on the operation before it is added back to the service.
            pinfo.setOperationPhases(operation);
            axisService.addOperation(operation);

        }

        // Adding endpoints
        String endpointName = axisService.getEndpointName();
        // Endpoints are added only when none is already named and the service has a configuration.
        if ((endpointName == null || endpointName.length() == 0)
                && axisService.getAxisConfiguration() != null) {
            Utils.addEndpointsToService(axisService, axisService.getAxisConfiguration());
        }
        return axisService;
    }

	/**
	 * Method to get the Definition object for the wsdl file specified at
	 * wsdlfile attribute of cfcomponent
	 * 
	 * @param wsdlFilePath
	 * @param req
	 * @return Definition
	 * @throws ParserConfigurationException
	 * @throws SAXException
	 * @throws IOException
	 * @throws WSDLException
	 */
	private Definition getWSDLDefinition(String wsdlFilePath, HttpServletRequest req)
			throws ParserConfigurationException, SAXException, IOException,
			WSDLException {
		// The path is first tried as given, either absolute or relative to the working directory.
		// If no file exists there, it is resolved against the directory of the requested CFC; for
		// example, "svc.wsdl" for a CFC at /app/api/Calc.cfc becomes /app/api/svc.wsdl.
		File wsdlFile = new File(wsdlFilePath);
		if (!wsdlFile.exists()) {
			String realPath = FusionContext.getCurrent().getServletContext().getRealPath(coldfusion.util.Utils.getServletPath(req));
			final String dir = new File(realPath).getParent();
			wsdlFile = new File(dir + File.separator + wsdlFilePath);
		}
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		// Namespace awareness is required because WSDL elements are identified by namespace when
		// the DOM is read below.
		factory.setNamespaceAware(true);
		// do not resolve external entities while parsing the wsdl
		factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		factory.setExpandEntityReferences(false);
		DocumentBuilder documentBuilder = factory.newDocumentBuilder();
		Document wsdlDocument = documentBuilder.parse(wsdlFile);
		WSDLReader reader = WSDLFactory.newInstance().newWSDLReader();
		// Lets the reader follow wsdl:import elements into further documents.
		reader.setFeature("javax.wsdl.importDocuments", true);
		return reader.readWSDL(null, wsdlDocument);
	}

	/**
	 * A null style is accepted; any other value must be document or wrapped, compared
	 * case-insensitively.
	 */
	private void validateStyleAttribute(String style,
			HttpServletRequest request) {
		if (null != style) {
			
			boolean hasError = !style.equalsIgnoreCase("document") && !style.equalsIgnoreCase("wrapped");
			
			if (hasError) {
				throw new InvalidWSDLStyleException(style, coldfusion.util.Utils.getServletPath(request),
						"document, wrapped");
			}

		}
	}
	
    
    /**
     * Carries the rejected style, the servlet path of the request and the list of valid styles,
     * all exposed through getters; the constructor passes no message to the superclass and is
     * package-private.
     */
    public static class InvalidWSDLStyleException extends ApplicationException {
    	private String style;
    	private String url;
    	private final String valid;
    	
    	InvalidWSDLStyleException(String style, String url, String valid) {
            super();
            this.style = style;
            this.url = url;
            this.valid = valid;
        }
    	
    	public String getStyle() {
    		return this.style;
    	}
    	
    	public String getURL() {
    		return this.url;
    	}
    	
    	public  String getValid() {
    		return this.valid;
    	}
    }
	
	
    
}
