/*
 * Runs one action against a WSDL-described web service and stores the parsed reply as a page
 * attribute. executeAction fills in a WSDL URL from the action name when none was given and builds
 * a proxy with the caller's credentials. It renames the action through the custom action map,
 * checks and adjusts the parameters, then invokes it. When an attribute name is supplied, the
 * reply (null, a string or XML any-content) becomes a Struct carrying ResultFlag SUCCESS or ERROR.
 */
package coldfusion.sharepoint;

import coldfusion.runtime.Struct;
import coldfusion.server.ServiceFactory;
import coldfusion.server.XmlRpcService;
import coldfusion.tagext.net.sharepoint.SharepointExceptions;
import coldfusion.xml.XmlNodeList;
import coldfusion.xml.XmlProcessor;
import coldfusion.xml.rpc.ServiceProxy;
import coldfusion.xml.rpc.ServiceProxyContext;
import coldfusion.xml.rpc.XmlRpcServiceImpl;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.jsp.PageContext;

import org.apache.axis.encoding.AnyContentType;
import org.apache.axis.message.MessageElement;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

/*
 * The responsibility of this class is to:
 * 1. Retrive the proxy
 * 2. Invoke the specified action on the proxy
 * 3. Parse the response from the webservice and return the
 * 	ColdFusion Structure
 */

public class SharepointManager{
	
	private SharepointObject sp =null;
	private PageContext pc = null;
	
	public SharepointManager(SharepointObject spObj, PageContext pc){
		this.sp = spObj;
		this.pc = pc;
	}
	
	
	public void executeAction(String name){ 
		
		// The WSDL is derived from the action as the caller wrote it, before the custom map
		// renames it below.
		populateMappedWSDL();
		ServiceProxy proxy = getProxy();
		String action = sp.getAction();

		SharepointConfigManager config = SharepointConfigManager.getInstance();
		Map<String,String> spsActionMap = config.getCustomActionMap();
		
		// A custom mapping replaces the action name for verification, parameter rewriting and
		// invocation.
		if(spsActionMap.containsKey(action))
			action = spsActionMap.get(action);
			
		
		//Verify parameter specifications here
		SharepointUtils utils = new SharepointUtils();
		utils.verifyParams(proxy.getService(),action, sp.getParams());

		Map<String,Object> params = utils.modifyParamValues(action, proxy, sp.getParams());
		Object response = proxy.invoke(action, params, pc);
	
		// With a null name the call still runs but its reply is discarded.
		if(name != null) 
			populateResults(name, response);
	}


	private ServiceProxy getProxy() {
		ServiceProxy proxy = null;
		Map<String,String> props = new HashMap<String,String>();
		// obtain configured service                 
		XmlRpcService xmlrpcService = ServiceFactory.getXmlRpcService();
		
		String username = sp.getUsername();
		String password = sp.getPassword();
		String authtype = sp.getAuthtype();
		String ntlmdomain = sp.getNtlmdomain();
		String workstation = sp.getWorkstation();
		if(username != null)
			props.put(SharepointConstants.KEY_USERNAME, username);
		
		if(password != null)
			props.put(SharepointConstants.KEY_PASSWORD, password);
		if(authtype != null)
			props.put(SharepointConstants.KEY_AUTHTYPE, authtype);
		// The NTLM domain is passed under the domain key, not the ntlmdomain one.
		if(ntlmdomain != null)
			props.put(SharepointConstants.KEY_DOMAIN, ntlmdomain);
		if(workstation != null)
			props.put(SharepointConstants.KEY_WORKSTATION, workstation);

		boolean refresh = xmlrpcService.isRefreshWS(sp.getWsdl(),username, password);
		if(refresh){
			props.put("refreshwsdl", "true");
		}
		// create the webservice

		try 
		{
			ServiceProxyContext context = ServiceProxyContext.getInstance();
			// The shared proxy context carries version 1 while the proxy is created and is cleared
			// afterwards.
			context.setVersion("1");
			proxy = xmlrpcService.getWebServiceProxy(sp.getWsdl(), props);
			context.clear();
		}
		catch(XmlRpcServiceImpl.BadWsdlXMLException bwe)
		{
			if(isMappedWS(sp.getAction(),SharepointConstants.KEY_SEARCH )&&   !sp.getWsdl().contains(SharepointConstants.KEY_SPSEARCH)) {
				String wsdl = sp.getWsdl().replace(SharepointConstants.KEY_SEARCH, SharepointConstants.KEY_SPSEARCH);
				sp.setWsdl(wsdl);
			
				return getProxy();
			}else{
				SharepointExceptions.throwUnimplementedActionException();
			}
		}

		return proxy;
	}
	
	private void populateMappedWSDL(){
		
		String wsdl = sp.getWsdl();
		// Only when no WSDL was given; the lowercased action is looked up in the base metadata
		// first, then in the other table.
		if(wsdl == null){
			SharepointConfigManager configManager = SharepointConfigManager.getInstance();
			String action = sp.getAction().toLowerCase();
			String wsName;
			if ((wsName = (String) configManager.getBaseMetaData().get(action)) == null
					&& (wsName = (String) configManager.getSPSMetaData().get(action)) == null) {
				SharepointExceptions.throwUnsupportedActionException(action);
			}else{
				wsdl = "http://"+sp.getDomain()+"/_vti_bin/" + wsName + "?wsdl";
			}
			sp.setWsdl(wsdl);	
		}	
	}
	
	private boolean isMappedWS(String action, String wsName){
		
		SharepointConfigManager configManager = SharepointConfigManager.getInstance();
		String name;
		// True only when the second table maps the lowercased action to wsName plus .asmx, e.g.
		// search to search.asmx.
		if ((name = (String) configManager.getSPSMetaData().get(action.toLowerCase())) != null) {
			wsName += ".asmx";
			return (name.equals(wsName));
		}
		
		return false;
	}
	
	private void populateResults(String name, Object response){ 
		
		Struct rs = null;
		
		// A null reply is reported as a struct holding only ResultFlag SUCCESS.
		if(response == null)
			rs = populateStatusResultSet();
		else if(response instanceof String)
			rs = parseString(response);
		else if(response instanceof AnyContentType)
			rs = parseAnyContentType(response);
		else
			SharepointExceptions.throwUnsupportedRespFormatException();
		
		//Cleanup the elements of the struct
		SharepointUtils utils = new SharepointUtils();
		utils.cleanUpStruct(rs);
		
		// cleanUpStruct runs before this check, so it also receives the null that an empty
		// any-content reply produces.
		if(rs!=null)	
			pc.setAttribute(name, rs);
	}
	
	private Struct populateStatusResultSet(){
		Struct rs = new Struct();
		rs.put(SharepointConstants.KEY_RESULTFLAG,SharepointConstants.KEY_SUCCESS);
		return rs;
	}
	
	private Struct parseString(Object response){
		Struct rs = new Struct();
		String nodeName ;
		
		if (XmlProcessor.IsXML((String) response)) 
		{
		    XmlNodeList nodeList = XmlProcessor.parse((String) response, true);
		    org.w3c.dom.Node node = nodeList.getFirstNode();
		    org.w3c.dom.Node childNode = null;
		
		    if(node != null)
		        childNode = node.getFirstChild();
		    else 
			SharepointExceptions.throwUnsupportedRespFormatException();
				
			if(childNode == null)
			    SharepointExceptions.throwUnsupportedRespFormatException();
			
		    SharepointUtils utils  = new SharepointUtils(childNode);
			rs = utils.constructResultStruct();							
			// The upper-cased name of the first child element decides the flag: ERROR marks
			// failure, anything else success.
			nodeName = ((String)rs.get(SharepointConstants.KEY_NODE_NAME)).toUpperCase();
		} 
		else 
		{
			// Non-XML text is kept whole under Result and counts as success.
			nodeName = SharepointConstants.KEY_SUCCESS;
			rs.put(SharepointConstants.KEY_RESULT, response);
		}
		 
		if(nodeName.equals(SharepointConstants.KEY_FAILURE))
			rs.put(SharepointConstants.KEY_RESULTFLAG,SharepointConstants.KEY_FAILURE);
		else
			rs.put(SharepointConstants.KEY_RESULTFLAG,SharepointConstants.KEY_SUCCESS);
 		
		return rs;
	}
	
	private Struct parseAnyContentType(Object response){
		
		AnyContentType result = (AnyContentType)response;	
		MessageElement[] elements = result.get_any();
		Struct rs= null;
		
		// Each element builds a fresh struct and overwrites rs, so only the last one is returned,
		// always flagged SUCCESS; an empty array returns null.
		for(MessageElement element : elements) {			
		  Document doc = null;
		  try{
		  	doc = element.getAsDocument();
		  }catch(Exception e){
		  	SharepointExceptions.throwCorruptDocumentException(e.getMessage());
		  }
		  
		  doc.normalize();				
		  Node rootNode = doc.getDocumentElement();
		 				
		  SharepointUtils utils  = new SharepointUtils(rootNode);
		  rs = utils.constructResultStruct();
		  rs.put(SharepointConstants.KEY_RESULTFLAG,SharepointConstants.KEY_SUCCESS);
		}
		
		return rs;
	
	}
	
}
