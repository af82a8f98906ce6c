package coldfusion.runtime;

import coldfusion.eventgateway.CFEvent;
import coldfusion.eventgateway.Gateway;
import coldfusion.eventgateway.GatewayHelper;
import coldfusion.featurerouter.EFRConstants;
import coldfusion.featurerouter.FeatureRouter;
import coldfusion.monitor.event.RequestMonitorEventProcessor;
import coldfusion.runtime.locale.CFLocaleMgr;
import coldfusion.server.DebuggingService;
import coldfusion.server.EventGatewayService;
import coldfusion.server.ServiceFactory;
import coldfusion.tagext.validation.WddxValidator;
import coldfusion.vfs.VFSFileFactory;
import coldfusion.vfs.VFSUtils;
import coldfusion.xml.XmlFunctions;
import coldfusion.xml.XmlNodeArray;
import coldfusion.xml.XmlNodeList;
import coldfusion.xml.XmlProcessor;
import coldfusion.xml.XmlUnsupportedArgumentException;
import java.io.File;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Abstract page base class. Its methods named after built-in functions mostly delegate to
 * XmlProcessor, XmlFunctions, ArrayUtil, Struct and ListFunc.
 */
public abstract class CFPage extends CfJspPage {
	/**
	 * Carries the rejected name and the function that rejected it.
	 */
	public static class InvalidVariableNameException extends ExpressionException {
		private static final long serialVersionUID = 1L;
		
		public String sVal;
		public String function;
		InvalidVariableNameException(String sVal,String function){
			this.sVal=sVal;
			this.function=function;
		}
	}

    /**
     * Carries the gateway id that was missing or not at status 2.
     */
    public static class InvalidGatewaySpecifiedException extends ExpressionException {
		private static final long serialVersionUID = 1L;
		
		public String gateway;

        public InvalidGatewaySpecifiedException(String gateway) {
            this.gateway = gateway;
        }
    }
    
    private static Map functionList;
    /**
     * English day and month names are used whatever the server locale. The zone is fixed to GMT in
     * the static block.
     */
    private static SimpleDateFormat httpDateFormatter = new SimpleDateFormat("EE, dd MMM yyyy HH:mm:ss zz",
            Locale.ENGLISH);
    private static DecimalFormat decimalFormatter;
    private static CFLocaleMgr cfLocaleMgr;
    private static LSCurrencyFunctions currfuncs;
    /**
     * This is 1/ln(10), so multiplying a natural log by it gives log base 10, e.g. ln(100) =
     * 4.6052 × 0.4343 = 2.
     */
    static final double reciprocalLog10 = 0.4342944819032518;
    private static final String CFMX_COMPAT = "CFMX_COMPAT";
    private static final String DEFAULT_ENCODING = "UU";
    private static final String LINEFEED = "\n";
    private static final String CARRIAGE_RETURN = "\r";
    public static final String IMPORTLIST = "importList";
    private static WddxValidator wddxValidator;

    static {
        httpDateFormatter.setTimeZone(TimeZone.getTimeZone("GMT"));
        // Always two decimals with grouping, e.g. 1234.5 gives "1,234.50".
        decimalFormatter = new DecimalFormat("#,##0.00");
        cfLocaleMgr = CFLocaleMgr.getMgr();
        currfuncs = LSCurrencyFunctions.getCurrencyFuncInstance();
    }

    public final Map XMLValidate(String xmlStr) {
        return XmlProcessor.SchemaValidate(xmlStr);
    }
    
    public final Map XMLValidate(Object xml, String xmlSchema) {
        return XmlProcessor.SchemaValidate(xml, xmlSchema);
    }

    public final Map XMLValidate(Object xml, String xmlSchema, Map xmlParserOptions) {
        return XmlProcessor.SchemaValidate(xml, xmlSchema, xmlParserOptions);
    }

    public final XmlNodeList XmlParse(String xmlStr) {
        // Parsing is case-insensitive unless requested otherwise.
        return XmlProcessor.parse(xmlStr, false);
    }
    
    public final XmlNodeList XmlParse(String xmlStr, boolean caseSensitive) {
        return XmlProcessor.parse(xmlStr, caseSensitive);
    }

    public final XmlNodeList XmlParse(String xmlStr, boolean caseSensitive, Object schemaOrXMLParserOptions) {
		// A String third argument is a schema and a Map is parser options. Any other type, null
		// included, yields null without parsing.
		if (schemaOrXMLParserOptions instanceof String) {
	        return XmlProcessor.parse(xmlStr, caseSensitive, (String) schemaOrXMLParserOptions);
		}
		if (schemaOrXMLParserOptions instanceof Map) {
			return XmlProcessor.parse(xmlStr, caseSensitive, (Map) schemaOrXMLParserOptions);
		}
		return null;
	}

	public final XmlNodeList XmlParse(String xmlStr, boolean caseSensitive, String schema, Map xmlParserOptions) {
        return XmlProcessor.parse(xmlStr, caseSensitive, schema, xmlParserOptions);
	}

    public final String SendGatewayMessage(String gwId, Map struct) {
    	// Both the permission check and the feature check run before any gateway lookup, so a
    	// denied caller never learns whether the id exists.
    	getSecurityService().checkPermission(coldfusion.security.SecurityManager.SEND_GATEWAY_MESSAGE);
    	FeatureRouter.getInstance().allowFeature(EFRConstants.send_gateway_message.intValue(), null);
        EventGatewayService eventProcessorService = ServiceFactory.getEventProcessorService();
        // With no event gateway service this returns an empty string instead of throwing.
        // GetGatewayHelper returns null in the same case.
        if (eventProcessorService == null) return "";
        Gateway gateway = eventProcessorService.getGateway(gwId);
        // status 2: gateway is running
        if ((gateway != null) && (gateway.getStatus() == 2)) {
            CFEvent msg = new CFEvent(gwId);
            msg.setData(struct);
            // The outgoing counter is bumped before the send, so a message whose send throws is
            // still counted.
            eventProcessorService.incrementEventsOut(gwId);
            return gateway.outgoingMessage(msg);
        } else
            throw new InvalidGatewaySpecifiedException(gwId);
        
    }

    public final GatewayHelper GetGatewayHelper(String gwId) {
        getSecurityService().checkPermission(coldfusion.security.SecurityManager.GET_GATEWAY_HELPER);
        GatewayHelper helper = null;
        EventGatewayService eventProcessorService = ServiceFactory.getEventProcessorService();
        if (eventProcessorService != null) {
            Gateway gateway = eventProcessorService.getGateway(gwId);
            // Same rule as SendGatewayMessage: only a gateway with status 2 is accepted, and any
            // other status throws.
            if ((gateway != null) && (gateway.getStatus() == 2)) {
                helper = gateway.getHelper();
            } else {
                throw new InvalidGatewaySpecifiedException(gwId);
            }
        }
        return helper;
    }

    public final String XmlTransform(Object xml, String xslStr) {
    	if (xml instanceof String) return XmlProcessor.transform((String) xml, xslStr, null, true);
    	if (xml instanceof XmlNodeList) {
    		// Only the first node of the list is transformed; any further nodes are ignored.
    		Node node = ((XmlNodeList) xml).getFirstNode();    		
    		return XmlProcessor.transform(node, xslStr, null, true);
    	}
    	throw new XmlUnsupportedArgumentException("XmlTransform", "String, XmlDocument");
    }

    public final String XmlTransform(Object xml, String xslStr, Map params) {
    	if (xml instanceof String) return XmlProcessor.transform((String) xml, xslStr, params, true);
    	if (xml instanceof XmlNodeList) {
    		Node node = ((XmlNodeList) xml).getFirstNode();    		    		
    		return XmlProcessor.transform(node, xslStr, params, true);
    	}
    	throw new XmlUnsupportedArgumentException("XmlTransform", "String, XmlDocument");
    }

    public final Object XmlSearch(XmlNodeList xmlNode, String xPath, Map params) {
    	// A single trailing slash is dropped, so "/a/b/" searches "/a/b".
    	if (xPath.endsWith("/")) return XmlProcessor.search(xmlNode, xPath.substring(0,xPath.length()-1), params);
    	return XmlProcessor.search(xmlNode, xPath, params);
	}

    public final Object XmlSearch(XmlNodeList xmlNode, String xPath) {
    	return XmlSearch(xmlNode, xPath, null);
	}
	
    /**
     * New documents are case-insensitive unless requested otherwise.
     */
    public final XmlNodeList XmlNew() {
        return XmlFunctions.XmlDocumentNew(false);    	
    }
        
    public final XmlNodeList XmlNew(boolean caseSensitive) {
        return XmlFunctions.XmlDocumentNew(caseSensitive);    	
    }
        
	public static boolean IsXml(String str) {
		return XmlProcessor.IsXML(str);
	}
		
	public static boolean IsXml(String str, Map xmlParserOptions) {
		return XmlProcessor.IsXML(str, xmlParserOptions);
	}
		
	public static boolean IsXmlDoc(Object obj) {
    	return obj instanceof XmlNodeList && ((XmlNodeList) obj).getFirstNode() instanceof Document;
		}
		
	public static boolean IsXmlNode(Object obj) {
    // Any non-empty node list counts, whatever the node type.
    return obj instanceof XmlNodeList && ((XmlNodeList) obj).getFirstNode() != null;
		}
		
    public static String XmlGetNodeType(Object obj) {
        return XmlProcessor.getXmlNodeType(obj);
		}
		
    public final XmlNodeList XmlElemNew(XmlNodeList docObj, String name) {
        return XmlFunctions.XmlElementNew(docObj, name);
    }

    public final XmlNodeList XmlElemNew(XmlNodeList docObj, String namespaceURI, String qualifiedName) {
        return XmlFunctions.XmlElementNew(docObj, namespaceURI, qualifiedName);
    }
    
    public final boolean IsXmlElem(Object obj) {
    	// Nodes that are also Document instances are excluded, so a document is never reported as
    	// an element.
    	return obj instanceof XmlNodeList && ((XmlNodeList) obj).getFirstNode() instanceof Element
    			&& !(((XmlNodeList) obj).getFirstNode() instanceof Document);
    }
    
    public final boolean IsXmlRoot(Object obj) {
    	if (obj instanceof XmlNodeList) {
    		Node node = ((XmlNodeList) obj).getFirstNode();
    		if (node instanceof Element) {
    			Node parent = node.getParentNode();
				// A root is an element whose direct parent is the document. The instanceof test
				// already rules out null.
				if ((parent != null) && (parent instanceof Document)) 
					return true;
			}
		}
		return false;
    }
    
    public final boolean IsXmlAttribute(Object obj) {
    	return obj instanceof XmlNodeList && ((XmlNodeList) obj).getFirstNode() instanceof Attr;
    }
    
    public final int XmlChildPos(XmlNodeList ParentElem, String childName, int N) {
    	return XmlFunctions.getNthChildIndex(ParentElem, childName, N);
    }
    
    
    
    private static boolean IsXml(Object obj) {
    	return obj instanceof XmlNodeList || obj instanceof XmlNodeArray; 
    }

    /**
     * Always reports true. The underscore form returns the resulting list instead.
     */
    public static final boolean ArrayAppend(List v, Object obj) {
        _arrayAppend(v, obj);
        return true;
    }

    public static final List _arrayAppend(List v, Object obj) {
        return ArrayUtil.ArrayAppend(v, obj, false);
    }

    public static final boolean ArrayAppend(List v, Object obj, boolean arrayConcat) {
        _arrayAppend(v, obj, arrayConcat);
        return true;
    }

    public static final List _arrayAppend(List v, Object obj, boolean arrayConcat) {
        return ArrayUtil.ArrayAppend(v, obj, arrayConcat);
    }

    public final List ArraySlice(List v, int start, int count) {
        // Count must be between 1 and the array size. Start is not checked here and is passed
        // through unchanged.
        if(count > 0 && count <= v.size())
            return ArrayUtil.ArraySlice(v, start, count);
        else
            throw new ArrayUtil.InvalidArrayCountException(count, v.size());
    }

    public final List ArraySlice(List v, int start) {
        // Passes -1 as the count, which the three-argument form would reject, so that form's count
        // check is bypassed.
        return ArrayUtil.ArraySlice(v, start, -1);
    }

    public final boolean ArrayClear(List v) {
        return ArrayUtil.ArrayClear(v);
    }

    public final boolean ArrayDeleteAt(List v, int pos) {
        return ArrayUtil.ArrayDeleteAt(v, pos);
    }

    public final boolean ArrayDelete(List v, Object obj) {
        return ArrayUtil.ArrayDelete(v, obj);
    }

    public final boolean ArrayDeleteNoCase(List v, Object obj) {
        return ArrayUtil.ArrayDeleteNoCase(v, obj);
    }

    public final int ArrayFind(List v, Object obj) {
        // A function argument is used as a match callback rather than as a value to compare.
        if (obj instanceof UDFMethod) {
            return ArrayUtil.find(v, (UDFMethod) obj);
        }
        return ArrayUtil.find(v, obj);
    }

    /**
     * Carries the search value that was neither a String nor a Number.
     */
    public static class InvalidArgumentforArrayFindNoCase extends ApplicationException {
		private static final long serialVersionUID = 1L;
		
		public Object elementToSearch;
        public InvalidArgumentforArrayFindNoCase(Object elementToSearch) {
            this.elementToSearch = elementToSearch;
        }
    }

    public final int ArrayFindNoCase(List v, Object obj) {
        // Only String or Number values are accepted; null and any other type throw.
        if (!(obj instanceof String) && !(obj instanceof Number))
            throw new InvalidArgumentforArrayFindNoCase(obj);

        return ArrayUtil.findNoCase(v, obj);
    }

    public final List ArrayFindAll(List v, Object obj) {
        if (obj instanceof UDFMethod) {
            return ArrayUtil.findAll(v, (UDFMethod) obj);
        }
        return ArrayUtil.findAll(v, obj);
    }

    public final List ArrayFindAllNoCase(List v, Object obj) {
        return ArrayUtil.findAllNoCase(v, obj);
    }

    public final boolean ArrayContains(List v, Object obj) {
        return ArrayUtil.ArrayContains(v, obj);
    }

    public final boolean ArrayContainsNoCase(List v, Object obj) {
        return ArrayUtil.ArrayContainsNoCase(v, obj);
    }

    public final boolean ArrayInsertAt(List v, int pos, Object val) {
        return ArrayUtil.ArrayInsertAt(v, pos, val);
    }

    public final boolean ArrayIsDefined(List v, int pos) {
        return ArrayUtil.ArrayIsDefined(v, pos);
    }

    public final boolean ArrayIsEmpty(List v) {
        return ArrayUtil.ArrayIsEmpty(v);
    }

    public static int ArrayLen(Object array) {
        // Argument collections are counted directly. Anything else must be convertible by
        // Cast._List.
        if (array instanceof ArgumentCollection)
            return ((ArgumentCollection) array).size();

        return ArrayUtil.ArrayLen(Cast._List(array));
    }

    public final double ArrayMax(List v) {
        return ArrayUtil.ArrayMax(v);
    }

    public final double ArrayMin(List v) {
        return ArrayUtil.ArrayMin(v);
    }

    public final boolean ArrayPrepend(List v, Object val) {
        return ArrayUtil.ArrayPrepend(v, val);
    }

    public final boolean ArrayResize(List v, int size) {
        return ArrayUtil.ArrayResize(v, size);
    }

    public final boolean ArraySet(List v, int start, int end, Object val) {
        return ArrayUtil.ArraySet(v, start, end, val);
    }

    public final List ArrayNew(int dimension) {
        // Arrays are synchronized unless the caller asks otherwise.
        return ArrayNew(dimension, true);
    }

    public final List ArrayNew(int dimension, boolean isSynchronized) {

        return ArrayUtil.createArray(dimension, isSynchronized);
    }

    public final double ArraySum(List v) {
        return ArrayUtil.ArraySum(v);
    }

    public static double ArrayAvg(List v) {
        return ArrayUtil.ArrayAvg(v);
    }
    
    public static boolean IsArray(Object o) { 
        // Java arrays count as arrays too, and null does not. The && binds before ||.
        return o instanceof List || o != null && o.getClass().isArray();
    }
    
    public final boolean IsArray(Object o, int dim) {
        // A typed Array must match the requested dimension exactly. Plain lists and Java arrays
        // qualify only for dimension 1.
        return o instanceof Array && ((Array)o).getDimension() == dim || 
               !(o instanceof Array) && dim == 1 && IsArray(o);
    }

    public final Map GetVFSMetadata(String filesystempath) {
		// Accepts either a VFS path or the literal "ram", trimmed and compared case-insensitively.
		// The exception always names "ram", whatever was passed.
		if(!VFSFileFactory.checkIfVFile(filesystempath) && !filesystempath.trim().equalsIgnoreCase("ram"))
			throw new InvalidFileSystemTypeException("ram");
		// The metadata call takes no argument, so the result does not depend on which accepted
		// path was given.
		return VFSUtils.getVFSMetaData();
	}

    public final long GetTotalSpace(String path){
	    getSecurityService().checkPermission(coldfusion.security.SecurityManager.GET_TOTAL_SPACE);
		RequestMonitorEventProcessor.onFunctionStart("GetTotalSpace");
		File newFile = null;
		long totalSpace = 0L;
		// A path must be longer than one character and be absolute: a leading slash, a drive
		// letter (second char ':'), a leading backslash, or a VFS path. So "/" alone and relative
		// names such as "tmp" are rejected.
		if(path.length() > 1 && (path.charAt(0) == '/' || path.charAt(1) == ':' || path.startsWith("\\") || VFSFileFactory.checkIfVFile(path))) {
			// The lower-cased copy is used only for the "ram:" prefix test; the original path is
			// what is opened as a File.
			String localpath = path.toLowerCase();
			if(localpath.startsWith("ram:")) {
				// RAM paths take their size from the VFS "Limit" entry, which is stored as a
				// String and parsed to a long.
				Map vfsdata = GetVFSMetadata("ram");
				String limit = (String)vfsdata.get("Limit");
				totalSpace = Long.valueOf(limit).longValue();
			} else {
				newFile = new File(path);  
				// A well-formed but nonexistent path raises the same exception as a malformed one.
				if(!newFile.exists())
    	          throw new InvalidFuncionArgumentException("GetTotalSpace",path);
				totalSpace = newFile.getTotalSpace();
			}
			RequestMonitorEventProcessor.onFunctionEnd("GetTotalSpace");
			return totalSpace;
		} else {
    		throw new InvalidFuncionArgumentException("GetTotalSpace",path);
		}
	}

	public final long GetFreeSpace(String path){
	    getSecurityService().checkPermission(coldfusion.security.SecurityManager.GET_FREE_SPACE);
		RequestMonitorEventProcessor.onFunctionStart("GetFreeSpace");
		File newFile = null;
		long freeSpace = 0L;
		// Same path rules as GetTotalSpace; RAM paths read the "Free" entry instead of "Limit".
		if(path.length() > 1 && (path.charAt(0) == '/' || path.charAt(1) == ':' || path.startsWith("\\") || VFSFileFactory.checkIfVFile(path))) {
			String localpath = path.toLowerCase();
			if(localpath.startsWith("ram:")) {
				Map vfsdata = GetVFSMetadata("ram");
 				String free = (String)vfsdata.get("Free");
 				freeSpace = Long.valueOf(free).longValue();
			} else {
				newFile = new File(path);   
				if(!newFile.exists())
    	         throw new InvalidFuncionArgumentException("GetFreeSpace",path);
				freeSpace = newFile.getFreeSpace();
			}
			RequestMonitorEventProcessor.onFunctionEnd("GetFreeSpace");
			return freeSpace;
		} else {
    		throw new InvalidFuncionArgumentException("GetFreeSpace",path);
		}
	}
	
	public static class InvalidFuncionArgumentException extends ApplicationException{
		public final String functionname;
		public final String argument;
		public InvalidFuncionArgumentException(String functionname,String argument){
			// The function name is stored upper-cased.
			this.functionname=functionname.toUpperCase();
			this.argument=argument;
		}
	}
	
	public static class InvalidFileSystemTypeException extends ApplicationException{
		   public final String filesystemtype;
		   public InvalidFileSystemTypeException(String filesystemtype){
			   this.filesystemtype=filesystemtype;
				}
		   }
    public static boolean ArraySort(List v, Object sortTypeOrFunction) {
        // A String is a sort type sorted ascending, and a function is a comparator. Any other type
        // returns false and leaves the list untouched.
        if (sortTypeOrFunction instanceof String)
        	return ArraySort(v, (String) sortTypeOrFunction, "asc");
        else if (sortTypeOrFunction instanceof UDFMethod)
        	return ArrayUtil.ArraySort(v, (UDFMethod) sortTypeOrFunction);
        
        return false;
   	}

    public static boolean ArraySort(List v, String sort_type, String sort_order) {
        return ArraySort(v, sort_type, sort_order, false);
    }

    public static boolean ArraySort(List v, String sort_type, String sort_order, boolean localeSensitive) {
        return ArrayUtil.ArraySort(v, sort_type, sort_order, localeSensitive);
    }

	public static void ArrayEach(List v, UDFMethod function) {
        ArrayUtil.ArrayEach(v, function);
    }

	public static List ArrayFilter(List v, UDFMethod function) {
	    return ArrayUtil.ArrayFilter(v, function);
    }

	public static Map StructFilter(Map v, UDFMethod function) {
	    return Struct.StructFilter(v, function);
    }

	public static String ListFilter(String v, UDFMethod function) {
	    // Defaults: comma delimiter, empty fields skipped. The same defaults apply to ListMap and
	    // ListReduce.
	    return ListFunc.ListFilter(v, function, ",", false);
    }

	public static String ListFilter(String v, UDFMethod function, String delimiter) {
	    return ListFunc.ListFilter(v, function, delimiter, false);
    }

	public static String ListFilter(String v, UDFMethod function, String delimiter, boolean includeEmptyFields) {
	    return ListFunc.ListFilter(v, function, delimiter, includeEmptyFields);
    }


	public static List ArrayMap(List list, UDFMethod mapFunc) {
	    return ArrayUtil.ArrayMap(list, mapFunc);
    }

	public static Map StructMap(Map struct, UDFMethod mapFunc) {
	    return Struct.StructMap(struct, mapFunc);
	}

	public static String ListMap(String list, UDFMethod mapFunc) {
	    return ListFunc.ListMap(list, mapFunc, ",", false);
    }

	public static String ListMap(String list, UDFMethod mapFunc, String delimiter) {
	    return ListFunc.ListMap(list, mapFunc, delimiter, false);
    }

	public static String ListMap(String list, UDFMethod mapFunc, String delimiter, boolean includeEmptyField) {
	    return ListFunc.ListMap(list, mapFunc, delimiter, includeEmptyField);
    }


	public static Object ArrayReduce(List list, UDFMethod reduceFunc) {
	    // Without an initial value, null is passed as the starting accumulator.
	    return ArrayUtil.ArrayReduce(list, reduceFunc, null);
    }

	public static Object ArrayReduce(List list, UDFMethod reduceFunc, Object initialVal) {
	    return ArrayUtil.ArrayReduce(list, reduceFunc, initialVal);
    }

	public static Object StructReduce(Map struct, UDFMethod reduceFunc) {
	    return Struct.StructReduce(struct, reduceFunc, null);
    }

	public static Object StructReduce(Map struct, UDFMethod reduceFunc, Object initialVal) {
	    return Struct.StructReduce(struct, reduceFunc, initialVal);
	}

	public static Object ListReduce(String list, UDFMethod reduceFunc) {
	    return ListFunc.ListReduce(list, reduceFunc, null, ",", false);
    }

	public static Object ListReduce(String list, UDFMethod reduceFunc, Object initialVal) {
	    return ListFunc.ListReduce(list, reduceFunc, initialVal, ",", false);
    }

	public static Object ListReduce(String list, UDFMethod reduceFunc, Object initialVal, String delimiter) {
	    return ListFunc.ListReduce(list, reduceFunc, initialVal, delimiter, false);
    }

	public static Object ListReduce(String list, UDFMethod reduceFunc, Object initialVal, String delimiter, boolean includeEmptyField) {
	    return ListFunc.ListReduce(list, reduceFunc, initialVal, delimiter, includeEmptyField);
	}

    public boolean ArraySwap(List array, int position1, int position2) {
        return ArrayUtil.ArraySwap(array, position1, position2);    
    }

    public final boolean IsDebugMode() {
        try {
			DebuggingService ds = ServiceFactory.getDebuggingService();
	        // All three must hold: debugging enabled, output shown, and the client's remote
	        // address accepted.
	        return (ds.isEnabled() && ds.getShowdebug() && ds.isValidIP(pageContext.getRequest().getRemoteAddr()));
        }
        catch(Exception e) {
        	// Any failure, such as a missing service, is printed and treated as not-debug, so the
        	// page keeps rendering.
        	e.printStackTrace();
        	return false;
        }
    }
    
    
    public Object _isDefinedElvis(String var) throws Throwable {
    	Object value = pageContext.findAttribute(var);
    	// Gives the value's truthiness, not mere existence. Missing means false, an Integer is
    	// true when non-zero, and "false", "no" and "0" are false in any case. Anything else,
    	// including other Number types, counts as true.
    	if (value == null) return false;
    	if (value instanceof Boolean) return ((Boolean) value).booleanValue();
		if (value instanceof Integer) return (((Integer) value).intValue() != 0);
		if (value instanceof String) {
		   String valStr = (String) value;
		   if ( valStr.equalsIgnoreCase("false") || valStr.equalsIgnoreCase("no") || valStr.equalsIgnoreCase("0")) return false;
		}
		return true;
    }
    
	public final boolean IsDefined(String var) {
		Object value = pageContext.findAttribute(var);
		// A lookup hit returns true before the name is validated. So a malformed name throws only
		// when nothing was found under it.
		if (value != null)
			return true;
		else if (CFVariableLexer.isValidVariableName(var))
			return false;
		else 
			throw new InvalidVariableNameException(var, "IsDefined");
	}

	public final boolean isDefinedCanonicalVariable(Variable var){
	    return _isDefined(var);
	}
  
}
