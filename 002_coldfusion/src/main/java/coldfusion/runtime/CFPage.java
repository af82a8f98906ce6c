/*
 * Abstract base class that compiled CFML pages extend. Each built-in function is a Java method
 * that generated page code calls directly, and overloads stand in for optional arguments: shorter
 * forms fill in defaults and forward to the longest one. Most bodies only adapt arguments for
 * helper classes. Many also read request state through the inherited pageContext, such as response
 * encoding, FORM and URL scopes, the locale and the parent tags, and resolve relative paths
 * against the current page. Shared static state (HTTP-date and decimal formatters, the locale
 * manager, the currency helper, the WDDX validator and the cached function list) is process-wide,
 * so the formatters are used only inside synchronized blocks.
 */
package coldfusion.runtime;

import coldfusion.cfc.ComponentProxyFactory;
import coldfusion.compiler.EvaluateFunction;
import coldfusion.compiler.ExprClassLoader;
import coldfusion.compiler.ParseException;
import coldfusion.compiler.PrecisionEvalExprClassLoader;
import coldfusion.compiler.Token;
import coldfusion.compiler.UndottedCFMLLexer;
import coldfusion.compiler.validation.IllegalFuncArgumentException;
import coldfusion.eventgateway.CFEvent;
import coldfusion.eventgateway.Gateway;
import coldfusion.eventgateway.GatewayHelper;
import coldfusion.excel.Excel;
import coldfusion.excel.ExcelInfo;
import coldfusion.featurerouter.EFRConstants;
import coldfusion.featurerouter.FeatureRouter;
import coldfusion.filter.FormScope;
import coldfusion.filter.FusionContext;
import coldfusion.filter.UrlScope;
import coldfusion.image.Image;
import coldfusion.image.ImageHelper;
import coldfusion.image.ImageReader;
import coldfusion.image.ImageWriter;
import coldfusion.log.CFLogs;
import coldfusion.monitor.event.RequestMonitorEventProcessor;
import coldfusion.orm.ORMUtils;
import coldfusion.pdf.PDFDocException;
import coldfusion.pdf.PDFDocHandler;
import coldfusion.pdf.PDFDocOperation;
import coldfusion.pdf.PDFDocWrapper;
import coldfusion.print.PrinterInfo;
import coldfusion.rest.provider.SerializerProxyWrapper;
import coldfusion.runtime.com.ComProxy;
import coldfusion.runtime.dotnet.CFDotNetTranslator;
import coldfusion.runtime.java.CFCDynamicProxy;
import coldfusion.runtime.java.JavaProxy;
import coldfusion.runtime.locale.CFLocale;
import coldfusion.runtime.locale.CFLocaleBase;
import coldfusion.runtime.locale.CFLocaleCurrencyFormatException;
import coldfusion.runtime.locale.CFLocaleMgr;
import coldfusion.runtime.locale.CFLocaleMgrException;
import coldfusion.runtime.locale.CFLocaleParseCurrencyException;
import coldfusion.runtime.xml.SerializationException;
import coldfusion.security.ESAPIUtils;
import coldfusion.security.SecurityUtils;
import coldfusion.security.UserUtils;
import coldfusion.server.DataSourceService;
import coldfusion.server.DebuggingService;
import coldfusion.server.DotNetService;
import coldfusion.server.EventGatewayService;
import coldfusion.server.JaxRsService;
import coldfusion.server.MetricsService;
import coldfusion.server.NumberFormatter;
import coldfusion.server.SecurityService;
import coldfusion.server.ServiceFactory;
import coldfusion.server.StringFormatter;
import coldfusion.sql.CachedQuery;
import coldfusion.sql.QueryTable;
import coldfusion.store.StoreService;
import coldfusion.tagext.GenericTag;
import coldfusion.tagext.html.ajax.AjaxUtils;
import coldfusion.tagext.html.ajax.HtmlAssembler;
import coldfusion.tagext.io.FileStreamWrapper;
import coldfusion.tagext.io.FileTag;
import coldfusion.tagext.io.FileUtils;
import coldfusion.tagext.io.cache.CacheExceptions;
import coldfusion.tagext.io.cache.CacheTagHelper;
import coldfusion.tagext.io.cache.GenericCache;
import coldfusion.tagext.io.cache.GenericCacheFactory;
import coldfusion.tagext.io.cache.ehcache.EHcachePageInfo;
import coldfusion.tagext.lang.IncludeTag;
import coldfusion.tagext.lang.ObjectTag;
import coldfusion.tagext.lang.SpreadSheetTag;
import coldfusion.tagext.lang.ThreadTag;
import coldfusion.tagext.net.websocket.WebSocketUtil;
import coldfusion.tagext.security.OauthTag;
import coldfusion.tagext.sql.QueryTag;
import coldfusion.tagext.sql.QueryUtils;
import coldfusion.tagext.sql.TransactionTag;
import coldfusion.tagext.validation.CFNumberValidator;
import coldfusion.tagext.validation.CFTypeValidationException;
import coldfusion.tagext.validation.CFTypeValidator;
import coldfusion.tagext.validation.CFTypeValidatorFactory;
import coldfusion.tagext.validation.WddxValidator;
import coldfusion.util.DateUtils;
import coldfusion.util.FastHashtable;
import coldfusion.util.IOUtils;
import coldfusion.util.IPAddressUtils;
import coldfusion.util.IniUtils;
import coldfusion.util.RB;
import coldfusion.util.RuntimeWrapper;
import coldfusion.util.StackTraceUtils;
import coldfusion.util.URLDecoder;
import coldfusion.util.URLEncoder;
import coldfusion.util.UUIDUtils;
import coldfusion.util.Utils;
import coldfusion.vfs.VFSFileFactory;
import coldfusion.vfs.VFSUtils;
import coldfusion.wddx.Base64Encoder;
import coldfusion.xml.XmlFunctions;
import coldfusion.xml.XmlNodeArray;
import coldfusion.xml.XmlNodeList;
import coldfusion.xml.XmlNodeMap;
import coldfusion.xml.XmlProcessor;
import coldfusion.xml.XmlUnsupportedArgumentException;
import coldfusion.xml.XmlUnsupportedFunctionException;
import coldfusion.xml.rpc.ServiceProxy;
import com.adobe.internal.pdftoolkit.core.exceptions.PDFException;
import com.jezhumble.javasysmon.CpuTimes;
import com.jezhumble.javasysmon.JavaSysMon;
import com.jezhumble.javasysmon.MemoryStats;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.security.SecureRandom;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TimeZone;
import java.util.Vector;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.tagext.BodyTag;
import javax.servlet.jsp.tagext.Tag;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Abstract page base class. Its methods named after built-in functions mostly delegate to
 * XmlProcessor, XmlFunctions, ArrayUtil, Struct and ListFunc.
 *
 * Built-in string and file functions callable from pages; most delegate to StringFunc or
 * FileUtils. File functions check their permission before touching any path.
 *
 * Image-handling functions, which wrap calls to an Image object
 * and report their start and end to the request monitor.
 *
 * CFML built-in functions. Most wrap their work in RequestMonitorEventProcessor start and end
 * events named after the function. The end event fires only on a normal return.
 *
 * Each monitored built-in below calls onFunctionStart and onFunctionEnd with the same name, and
 * runs any permission check before onFunctionStart, so a denied call emits no start event.
 */
@SuppressWarnings({ "rawtypes", "unchecked", "unused" })
public abstract class CFPage extends CfJspPage {
	// Raised when IsDefined or SetVariable is given a name that is not a legal variable name. sVal
	// holds the rejected text and function holds the CFML function name, both for the error
	// message.
	public static class InvalidVariableNameException extends ExpressionException {
		private static final long serialVersionUID = 1L;
		
		public String sVal;
		public String function;
		InvalidVariableNameException(String sVal,String function){
			this.sVal=sVal;
			this.function=function;
		}
	}

    // Raised by SendGatewayMessage and GetGatewayHelper when the id names no gateway or the
    // gateway's status is not the running value they require; gateway holds the id as given.
    public static class InvalidGatewaySpecifiedException extends ExpressionException {
		private static final long serialVersionUID = 1L;
		
		public String gateway;

        public InvalidGatewaySpecifiedException(String gateway) {
            this.gateway = gateway;
        }
    }
    
    // Lazily built cache of built-in names for GetFunctionList. It is static, so one map serves
    // every page class in the process once any page has built it.
    private static Map functionList;
    // Shared formatter for HTTP date headers. The English locale keeps day and month names fixed
    // whatever the page locale is, and the static block pins it to GMT. SimpleDateFormat is not
    // thread-safe, so every use below is synchronized on this instance.
    private static SimpleDateFormat httpDateFormatter =
            new SimpleDateFormat("EE, dd MMM yyyy HH:mm:ss zz", Locale.ENGLISH);
    // Shared money-style formatter with thousands grouping and exactly two decimals, created in
    // the static block. DecimalFormat is not thread-safe, so DollarFormat and DecimalFormat lock
    // on it while formatting.
    private static DecimalFormat decimalFormatter;
    // Currency helper fetched once in the static block and shared by every LS currency function
    // for parsing, validating and formatting.
    private static LSCurrencyFunctions currfuncs;
    // The value of 1/ln(10): multiplying a natural logarithm by it gives a base-10 logarithm.
    // Log10 uses the same literal directly.
    static final double reciprocalLog10 = 0.4342944819032518;
    // Name of the default algorithm for Rand, Randomize, RandRange, Hash, Encrypt and Decrypt.
    // Those methods compare against or pass the literal text rather than this constant.
    private static final String CFMX_COMPAT = "CFMX_COMPAT";
    // Default text encoding name for Encrypt and Decrypt, which also pass the literal "UU"
    // themselves.
    private static final String DEFAULT_ENCODING = "UU";
    private static final String LINEFEED = "\n";
    private static final String CARRIAGE_RETURN = "\r";
    public static final String IMPORTLIST = "importList";
    // Created on first use by IsWddx and reused afterwards; each validate call holds its lock.
    private static WddxValidator wddxValidator;

    static {
        // Runs once when the class loads, so the formatters, locale manager and currency helper
        // are ready before any page can call a function that needs them.
        httpDateFormatter.setTimeZone(TimeZone.getTimeZone("GMT"));
        decimalFormatter = new DecimalFormat("#,##0.00");
        // Assigns the static field declared far below. That declaration has no initializer of its
        // own, so the manager set here is the value that stays.
        cfLocaleMgr = CFLocaleMgr.getMgr();
        currfuncs = LSCurrencyFunctions.getCurrencyFuncInstance();
    }

    // The one-argument form passes only the XML text to SchemaValidate. The overloads below add an
    // explicit schema and parser options, and all three return the result map that XmlProcessor
    // builds.
    public final Map XMLValidate(String xmlStr) {
        return XmlProcessor.SchemaValidate(xmlStr);
    }
    
    public final Map XMLValidate(Object xml, String xmlSchema) {
        return XmlProcessor.SchemaValidate(xml, xmlSchema);
    }

    public final Map XMLValidate(Object xml, String xmlSchema, Map xmlParserOptions) {
        return XmlProcessor.SchemaValidate(xml, xmlSchema, xmlParserOptions);
    }

    // caseSensitive defaults to false; the overloads below add a schema or parser options.
    public final XmlNodeList XmlParse(String xmlStr) {
        return XmlProcessor.parse(xmlStr, false);
    }
    
    public final XmlNodeList XmlParse(String xmlStr, boolean caseSensitive) {
        return XmlProcessor.parse(xmlStr, caseSensitive);
    }

    // The third argument is read by its runtime type: a String is taken as the schema and a Map as
    // parser options. Any other value, including null, returns null without parsing anything.
    public final XmlNodeList XmlParse(String xmlStr, boolean caseSensitive, Object schemaOrXMLParserOptions) {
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

    // The permission check and the feature-router check both run before the gateway is looked up,
    // so a denied caller never learns whether the id exists.
    public final String SendGatewayMessage(String gwId, Map struct) {
    	getSecurityService().checkPermission(coldfusion.security.SecurityManager.SEND_GATEWAY_MESSAGE);
    	FeatureRouter.getInstance().allowFeature(EFRConstants.send_gateway_message.intValue(), null);
        EventGatewayService eventProcessorService = ServiceFactory.getEventProcessorService();
        // A missing event gateway service drops the message and returns an empty string instead of
        // throwing.
        if (eventProcessorService == null) return "";
        Gateway gateway = eventProcessorService.getGateway(gwId);
        // status 2: gateway is running
        if ((gateway != null) && (gateway.getStatus() == 2)) {
            CFEvent msg = new CFEvent(gwId);
            msg.setData(struct);
            // The outgoing-event counter is incremented before outgoingMessage runs, so a send
            // that then fails has already been counted.
            eventProcessorService.incrementEventsOut(gwId);
            // The result is whatever the gateway's outgoingMessage returns for the wrapped event.
            return gateway.outgoingMessage(msg);
        } else
            throw new InvalidGatewaySpecifiedException(gwId);
        
    }

    // Unlike SendGatewayMessage, there is no feature-router check, and a missing event gateway
    // service leaves helper null, which is returned.
    public final GatewayHelper GetGatewayHelper(String gwId) {
        getSecurityService().checkPermission(coldfusion.security.SecurityManager.GET_GATEWAY_HELPER);
        GatewayHelper helper = null;
        EventGatewayService eventProcessorService = ServiceFactory.getEventProcessorService();
        if (eventProcessorService != null) {
            Gateway gateway = eventProcessorService.getGateway(gwId);
            if ((gateway != null) && (gateway.getStatus() == 2)) {
                helper = gateway.getHelper();
            } else {
                throw new InvalidGatewaySpecifiedException(gwId);
            }
        }
        return helper;
    }

    // Accepts the document either as raw XML text or as a parsed node list, whose first node is
    // transformed. Any other type raises XmlUnsupportedArgumentException naming the two accepted
    // types.
    public final String XmlTransform(Object xml, String xslStr) {
    	if (xml instanceof String) return XmlProcessor.transform((String) xml, xslStr, null, true);
    	if (xml instanceof XmlNodeList) {
    		Node node = ((XmlNodeList) xml).getFirstNode();    		
    		return XmlProcessor.transform(node, xslStr, null, true);
    	}
    	throw new XmlUnsupportedArgumentException("XmlTransform", "String, XmlDocument");
    }

    // Same dispatch as the two-argument form, with params passed through to the stylesheet
    // transform.
    public final String XmlTransform(Object xml, String xslStr, Map params) {
    	if (xml instanceof String) return XmlProcessor.transform((String) xml, xslStr, params, true);
    	if (xml instanceof XmlNodeList) {
    		Node node = ((XmlNodeList) xml).getFirstNode();    		    		
    		return XmlProcessor.transform(node, xslStr, params, true);
    	}
    	throw new XmlUnsupportedArgumentException("XmlTransform", "String, XmlDocument");
    }

    // A single trailing slash is removed before searching, so '/root/item/' is searched as
    // '/root/item'. Only one slash is stripped: '/a//' becomes '/a/'.
    public final Object XmlSearch(XmlNodeList xmlNode, String xPath, Map params) {
    	if (xPath.endsWith("/")) return XmlProcessor.search(xmlNode, xPath.substring(0,xPath.length()-1), params);
    	return XmlProcessor.search(xmlNode, xPath, params);
	}

    // Forwards with null parameters.
    public final Object XmlSearch(XmlNodeList xmlNode, String xPath) {
    	return XmlSearch(xmlNode, xPath, null);
	}
	
    // New empty document with caseSensitive false; the overload below lets the caller choose.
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
		
	// True only for a node list whose first node is the Document itself, so an element or
	// attribute taken from a document does not count.
	public static boolean IsXmlDoc(Object obj) {
    	return obj instanceof XmlNodeList && ((XmlNodeList) obj).getFirstNode() instanceof Document;
		}
		
	// Any node list that has a first node qualifies, documents and attributes included; an empty
	// list does not.
	public static boolean IsXmlNode(Object obj) {
    return obj instanceof XmlNodeList && ((XmlNodeList) obj).getFirstNode() != null;
		}
		
    public static String XmlGetNodeType(Object obj) {
        return XmlProcessor.getXmlNodeType(obj);
		}
		
    // The element is created in docObj's document; the overload below takes a namespace URI and a
    // qualified name instead.
    public final XmlNodeList XmlElemNew(XmlNodeList docObj, String name) {
        return XmlFunctions.XmlElementNew(docObj, name);
    }

    public final XmlNodeList XmlElemNew(XmlNodeList docObj, String namespaceURI, String qualifiedName) {
        return XmlFunctions.XmlElementNew(docObj, namespaceURI, qualifiedName);
    }
    
    // True for a node list whose first node is an Element, with documents excluded.
    public final boolean IsXmlElem(Object obj) {
    	return obj instanceof XmlNodeList && ((XmlNodeList) obj).getFirstNode() instanceof Element
    			&& !(((XmlNodeList) obj).getFirstNode() instanceof Document);
    }
    
    // An element counts as the root only when its direct parent node is the Document; nested
    // elements and non-element nodes answer false.
    public final boolean IsXmlRoot(Object obj) {
    	if (obj instanceof XmlNodeList) {
    		Node node = ((XmlNodeList) obj).getFirstNode();
    		if (node instanceof Element) {
    			Node parent = node.getParentNode();
				if ((parent != null) && (parent instanceof Document)) 
					return true;
			}
		}
		return false;
    }
    
    public final boolean IsXmlAttribute(Object obj) {
    	return obj instanceof XmlNodeList && ((XmlNodeList) obj).getFirstNode() instanceof Attr;
    }
    
    // Position of the Nth child named childName, as XmlFunctions.getNthChildIndex computes it.
    public final int XmlChildPos(XmlNodeList ParentElem, String childName, int N) {
    	return XmlFunctions.getNthChildIndex(ParentElem, childName, N);
    }
    
    
    
    // Private check used by IsObject so that XML node lists and node arrays are not reported as
    // objects.
    private static boolean IsXml(Object obj) {
    	return obj instanceof XmlNodeList || obj instanceof XmlNodeArray; 
    }

    // Appends through _arrayAppend and always answers true. The underscore form returns the list
    // itself for code that uses the result.
    public static final boolean ArrayAppend(List v, Object obj) {
        _arrayAppend(v, obj);
        return true;
    }

    // Passes arrayConcat false to ArrayUtil.
    public static final List _arrayAppend(List v, Object obj) {
        return ArrayUtil.ArrayAppend(v, obj, false);
    }

    // Forwards arrayConcat and, like the two-argument form, discards the returned list and answers
    // true.
    public static final boolean ArrayAppend(List v, Object obj, boolean arrayConcat) {
        _arrayAppend(v, obj, arrayConcat);
        return true;
    }

    public static final List _arrayAppend(List v, Object obj, boolean arrayConcat) {
        return ArrayUtil.ArrayAppend(v, obj, arrayConcat);
    }

    // Rejects a count below 1 or above the array length before delegating. For a 5-element array,
    // a count of 6 throws InvalidArrayCountException carrying 6 and 5. The start position is
    // checked only by ArrayUtil.
    public final List ArraySlice(List v, int start, int count) {
        if(count > 0 && count <= v.size())
            return ArrayUtil.ArraySlice(v, start, count);
        else
            throw new ArrayUtil.InvalidArrayCountException(count, v.size());
    }

    // Passes -1 as the count, which skips the count range check of the three-argument form.
    public final List ArraySlice(List v, int start) {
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

    // A UDFMethod argument is passed to ArrayUtil.find as a callback; any other value is searched
    // for as a value.
    public final int ArrayFind(List v, Object obj) {
        if (obj instanceof UDFMethod) {
            return ArrayUtil.find(v, (UDFMethod) obj);
        }
        return ArrayUtil.find(v, obj);
    }

    // Carries the rejected search value for ArrayFindNoCase's error message.
    public static class InvalidArgumentforArrayFindNoCase extends ApplicationException {
		private static final long serialVersionUID = 1L;
		
		public Object elementToSearch;
        public InvalidArgumentforArrayFindNoCase(Object elementToSearch) {
            this.elementToSearch = elementToSearch;
        }
    }

    // Only strings and numbers can be compared without case here, so a struct, an array or null is
    // rejected with InvalidArgumentforArrayFindNoCase before any search.
    public final int ArrayFindNoCase(List v, Object obj) {
        if (!(obj instanceof String) && !(obj instanceof Number))
            throw new InvalidArgumentforArrayFindNoCase(obj);

        return ArrayUtil.findNoCase(v, obj);
    }

    // Same dispatch as ArrayFind: a UDFMethod selects the callback form of ArrayUtil.findAll.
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

    // Argument collections report their own size directly. Anything else is converted with
    // Cast._List first, so a value that is not array-like fails in that cast.
    public static int ArrayLen(Object array) {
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

    // New arrays are synchronized unless the two-argument form passes false.
    public final List ArrayNew(int dimension) {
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
    
    // Static test for a java.util.List or any Java array; null is never an array.
    public static boolean IsArray(Object o) { 
        return o instanceof List || o != null && o.getClass().isArray();
    }
    
    // A runtime Array must have exactly dim dimensions. Any other list or Java array matches only
    // dim 1, so a 2-D Array fails IsArray(x, 1) while a plain List passes it.
    public final boolean IsArray(Object o, int dim) {
        return o instanceof Array && ((Array)o).getDimension() == dim || 
               !(o instanceof Array) && dim == 1 && IsArray(o);
    }

    // Accepts only a virtual-file path or the word 'ram' (trimmed, any case), and otherwise throws
    // InvalidFileSystemTypeException. The metadata returned does not depend on which accepted path
    // was given.
    public final Map GetVFSMetadata(String filesystempath) {
		if(!VFSFileFactory.checkIfVFile(filesystempath) && !filesystempath.trim().equalsIgnoreCase("ram"))
			throw new InvalidFileSystemTypeException("ram");
		return VFSUtils.getVFSMetaData();
	}

    // Returns the size of the partition holding path, in bytes, or the configured RAM file-system
    // limit for 'ram:' paths.
    public final long GetTotalSpace(String path){
	    getSecurityService().checkPermission(coldfusion.security.SecurityManager.GET_TOTAL_SPACE);
		RequestMonitorEventProcessor.onFunctionStart("GetTotalSpace");
		File newFile = null;
		long totalSpace = 0L;
		// A path is accepted when it has at least two characters and starts with '/', has ':' as
		// its second character (a drive letter), starts with a backslash, or names a virtual file.
		// A relative name such as 'data' is rejected with InvalidFuncionArgumentException.
		if(path.length() > 1 && (path.charAt(0) == '/' || path.charAt(1) == ':' || path.startsWith("\\") || VFSFileFactory.checkIfVFile(path))) {
			String localpath = path.toLowerCase();
			// 'ram:' paths are matched case-insensitively, and their total comes from the VFS
			// metadata 'Limit' entry parsed as a long.
			if(localpath.startsWith("ram:")) {
				Map vfsdata = GetVFSMetadata("ram");
				String limit = (String)vfsdata.get("Limit");
				totalSpace = Long.valueOf(limit).longValue();
			} else {
				// A real path must exist. File.getTotalSpace then reports the partition size in
				// bytes.
				newFile = new File(path);  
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

	// Mirrors GetTotalSpace: ram paths read the 'Free' metadata entry, real paths must exist and
	// use File.getFreeSpace, and the same path shape is required.
	public final long GetFreeSpace(String path){
	    getSecurityService().checkPermission(coldfusion.security.SecurityManager.GET_FREE_SPACE);
		RequestMonitorEventProcessor.onFunctionStart("GetFreeSpace");
		File newFile = null;
		long freeSpace = 0L;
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
	
	// functionname is stored upper-cased, so 'GetFreeSpace' is reported as 'GETFREESPACE';
	// argument keeps the rejected path.
	public static class InvalidFuncionArgumentException extends ApplicationException{
		public final String functionname;
		public final String argument;
		public InvalidFuncionArgumentException(String functionname,String argument){
			this.functionname=functionname.toUpperCase();
			this.argument=argument;
		}
	}
	
	// Carries the file-system type name that GetVFSMetadata expects.
	public static class InvalidFileSystemTypeException extends ApplicationException{
		   public final String filesystemtype;
		   public InvalidFileSystemTypeException(String filesystemtype){
			   this.filesystemtype=filesystemtype;
				}
		   }
    // A String is a sort type sorted ascending, and a UDFMethod is a comparator. Any other
    // argument sorts nothing and returns false rather than throwing.
    public static boolean ArraySort(List v, Object sortTypeOrFunction) {
        if (sortTypeOrFunction instanceof String)
        	return ArraySort(v, (String) sortTypeOrFunction, "asc");
        else if (sortTypeOrFunction instanceof UDFMethod)
        	return ArrayUtil.ArraySort(v, (UDFMethod) sortTypeOrFunction);
        
        return false;
   	}

    public static boolean ArraySort(List v, String sort_type, String sort_order) {
        return ArraySort(v, sort_type, sort_order, false);
    }

    // localeSensitive goes to ArrayUtil; the shorter forms pass false.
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

	// The List forms of filter, map and reduce default to a comma delimiter with empty fields
	// skipped.
	public static String ListFilter(String v, UDFMethod function) {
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


	// Without an initial value null is passed, and ArrayUtil decides how the first step is seeded.
	public static Object ArrayReduce(List list, UDFMethod reduceFunc) {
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

	// Defaults: null initial value, ',' as delimiter, empty fields skipped.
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

    // Debug mode needs all three: the debugging service enabled, showdebug on, and the client's
    // remote address accepted by isValidIP. Any exception, for example a missing service, is
    // printed and treated as false.
    public final boolean IsDebugMode() {
        try {
			DebuggingService ds = ServiceFactory.getDebuggingService();
	        return (ds.isEnabled() && ds.getShowdebug() && ds.isValidIP(pageContext.getRequest().getRemoteAddr()));
        }
        catch(Exception e) {
        	e.printStackTrace();
        	return false;
        }
    }
    
    
    // Returns the truthiness of the named value: a missing value gives false, Booleans are used as
    // they are, Integers are true when non-zero, and the strings 'false', 'no' and '0' in any case
    // give false. Every other found value, such as 'abc' or 1.5, gives true.
    public Object _isDefinedElvis(String var) throws Throwable {
    	Object value = pageContext.findAttribute(var);
    	if (value == null) return false;
    	if (value instanceof Boolean) return ((Boolean) value).booleanValue();
		if (value instanceof Integer) return (((Integer) value).intValue() != 0);
		if (value instanceof String) {
		   String valStr = (String) value;
		   if ( valStr.equalsIgnoreCase("false") || valStr.equalsIgnoreCase("no") || valStr.equalsIgnoreCase("0")) return false;
		}
		return true;
    }
    
	// A found value answers true. A missing one answers false only if var is a syntactically valid
	// name; a malformed name throws InvalidVariableNameException instead of returning false.
	public final boolean IsDefined(String var) {
		Object value = pageContext.findAttribute(var);
		if (value != null)
			return true;
		else if (CFVariableLexer.isValidVariableName(var))
			return false;
		else 
			throw new InvalidVariableNameException(var, "IsDefined");
	}

	// Checks a compiled Variable through the inherited _isDefined.
	public final boolean isDefinedCanonicalVariable(Variable var){
	    return _isDefined(var);
	}

	// Raised by SetEncoding and GetEncoding for any scope other than FORM or URL.
	public static class FormURLScopeOnlyException
		extends ExpressionException {}

	// Raised when a date function gets a null date; name holds that function's name.
	public static class InvalidDateException extends ExpressionException
	{

		private static final long serialVersionUID = 1L;

		public String name;
				InvalidDateException(String name) {
	    			super();
	    			this.name = name;
	    		}
	}

	/**
	 * Check if a {@link Variable} with complex key is defined.
	 * 
	 * <p>
	 * The key is first looked up in the map that the {@link Variable} resolves to.
	 * Any exception raised during this lookup is treated as "not found".
	 * 
	 * <p>
	 * If the key is not found that way, the split name (variable name and key) is
	 * resolved through the page context's symbol table.
	 *     
	 * @param var -{@link Variable} which needs to be looked up
	 * @param key - The key with the {@link Variable} is used 
	 * @param canonicalUnifiedName - The canonical name of the {@link Variable}
	 * @return boolean - true if the lookup was successful, false otherwise
	 */
	public final boolean isDefinedCanonicalVariableAndKey(Variable var, String key, String canonicalUnifiedName)
	{
		
		boolean result = false;
		
		try 
		{
			
			
			result = Cast._Map(this._get(var)).containsKey(key);
		}
		catch (Exception e) {
			
		}
		
		if (!result) {
			
			// The fallback resolves var.name and key as a two-part name through the page context's
			// symbol table.
			Object o = super.pageContext.SymTab_resolveSplitName(new String[]{var.name,key});
			
			if (o != null)
				result = true;
		}
		return result;
	}

	// Only UndefinedVariableException counts as false; any other exception from _get propagates. A
	// variable that resolves to null also gives false.
	public final boolean isDefinedCanonicalName(String canonicalUnifiedName) {
		try {
			return _get(canonicalUnifiedName) != null;
		} catch (UndefinedVariableException nogo) {
			return false;
		}
	}


	public final boolean IsUserInRole (Object role) {
		return UserUtils.isUserInRole(role);	
	}

	public final String GetUserRoles () {
		return UserUtils.getUserRoles();	
	}

	// A user counts as logged in when GetAuthUser returns a non-empty name.
	public final boolean IsUserLoggedIn () {
		return !"".equals(GetAuthUser()); 
	}

	public final boolean IsUserInAnyRole (String roleList) {
		return UserUtils.isUserInAnyRole(roleList);	
	}

	public final String GetAuthUser () {
		return UserUtils.getAuthUser(); 
	}
	
	public static boolean IsQuery (Object q) {
	    return QueryFunction.IsQuery (q);
	}
	  
	public final QueryTable QueryNew(String collist) {
		return QueryFunction.QueryNew(collist);
	}
	
	public final QueryTable QueryNew(String collist, String coltype) {
		return QueryFunction.QueryNew(collist, coltype);
	}

	// A null or blank type list falls back to the one-argument QueryNew, so QueryNew('a,b', '',
	// rows) builds untyped columns. Non-null rowData is then added through QueryAddRow.
	public final QueryTable QueryNew(String collist, String coltype, Object rowData) {
		QueryTable result = null;
		if (coltype == null || coltype.trim().length() == 0)
			result = QueryFunction.QueryNew(collist);
		else
			result = QueryFunction.QueryNew(collist, coltype);
		if (rowData != null)
			QueryFunction.QueryAddRow(result, rowData);

		return result;
	}
	
	public final int QueryAddRow(Object query) {
		return QueryFunction.QueryAddRow(query);
	}

	public final int QueryAddColumn(Object query, String columnName, List elements) {
		return QueryFunction.QueryAddColumn(query,columnName,elements);
	}

	public final int QueryAddColumn(Object query, String columnName, String columnType, List elements) {
		return QueryFunction.QueryAddColumn(query,columnName,columnType,elements);
	}

	// A String or Number is turned into an int and sent to the int overload. Integer.parseInt
	// accepts '3' but throws NumberFormatException for '3.0' or 'abc', and numbers are truncated,
	// so 2.9 becomes 2. Any other object, such as a struct or an array of row data, goes to the
	// Object overload.
	public final int QueryAddRow(Object query, Object obj) {
		if(obj instanceof String) {
			int intValue = Integer.parseInt((String)obj);
			return QueryFunction.QueryAddRow(query, intValue);
		} else if(obj instanceof Number) {
			int intValue = ((Number)obj).intValue();
			return QueryFunction.QueryAddRow(query, intValue);
		}

		return QueryFunction.QueryAddRow(query, obj);
	}

	public final Struct QueryGetRow(Object query, int rowNum) {
		return QueryFunction.QueryGetRow(query, rowNum);
	}

	public final void QueryEach(Object query, UDFMethod callBackFunc) {
		QueryFunction.QueryEach(query, callBackFunc);
	}

	public final List QueryFilter(Object query, UDFMethod filterFunc) {
		return QueryFunction.QueryFilter(query, filterFunc);
	}

	// Without a result query null is passed, and QueryFunction decides what to return.
	public final Object QueryMap(Object query, UDFMethod mapFunc) {
		return QueryFunction.QueryMap(query, mapFunc, null);
	}

	public final Object QueryMap(Object query, UDFMethod mapFunc, Object resQuery) {
		return QueryFunction.QueryMap(query, mapFunc, resQuery);
	}

	public final Object QueryReduce(Object query, UDFMethod reduceFunc) {
	 return QueryFunction.QueryReduce(query, reduceFunc, null);
	}

	public final Object QueryReduce(Object query, UDFMethod reduceFunc, Object initialValue) {
		return QueryFunction.QueryReduce(query, reduceFunc, initialValue);
	}

	public final boolean QuerySort(Object query, UDFMethod sortFunc) {
		return QueryFunction.QuerySort(query, sortFunc);
	}
	
	public final boolean QuerySetCell(Object query,String column_name,Object value) {
		return QueryFunction.QuerySetCell(query, column_name, value);
	}
	
	public final boolean QuerySetCell(Object query,String column_name,Object value,int row_number) {
		return QueryFunction.QuerySetCell(query, column_name, value,row_number);
	}
	
	public final Struct QueryConvertForGrid(Object gridQuery,double pageNum,double pageSize) {
		return QueryFunction.QueryConvertForGrid(gridQuery, pageNum, pageSize);
	}

    /**
     * Set the character-encoding on the specified scope(form or url).
     * @param scope  FORM or URL
     * @param charset the character-encoding
     */
	public final void SetEncoding (String scope, String charset) {
		// Scope names match case-insensitively. When the FORM or URL scope is missing from the
		// page context the call does nothing.
		if ("FORM".equalsIgnoreCase(scope)) {
			FormScope s = (FormScope) pageContext.findAttribute("FORM");
			if (s != null ) {
				try {
					// Changing the FORM encoding passes the current request and application to
					// setEncoding. An IOException there is wrapped, together with the charset, in
					// FormParsingIOException.
					FusionContext current = FusionContext.getCurrent();				
					s.setEncoding (charset, current.request, current.application);
				} catch (IOException e) {
					throw new FormParsingIOException (charset, e);
				}
			}
		} else if ("URL".equalsIgnoreCase(scope)) {
			UrlScope s = (UrlScope) pageContext.findAttribute("URL");
			if (s != null) s.setEncoding (charset);
		} else {
			throw new FormURLScopeOnlyException();
		}
	}


    /**
     * Returns the character-encoding on the specified scope(form or url).
     * If the scope has no charset, the default charset is returned.
     * @param scope FORM or URL.
     * @return The charset on the scope
     * @throws FormURLScopeOnlyException throws exception for all other scopes
     */
	public final String GetEncoding (String scope) {		
		// A scope whose encoding is null reports the server default charset, so callers always get
		// a name when the scope is FORM or URL.
		String charset = null;
	
		if ("FORM".equalsIgnoreCase(scope)) {
			FormScope s = (FormScope) pageContext.findAttribute("FORM");
			if (s != null) {
				charset = s.getEncoding();				
			}
		} else if ("URL".equalsIgnoreCase(scope)) {
			UrlScope s = (UrlScope) pageContext.findAttribute("URL");
			if (s != null) {
				charset = s.getEncoding();				
			}
		} else {
			throw new FormURLScopeOnlyException();
		}

		if (charset == null) {
			charset= RuntimeServiceImpl.getDefaultCharset();			
		}
		
		return charset;
	}
    
    /**
     * Returns the character-encoding of the input on this request.
     * If URL or FORM scope has a charset, that's used first; otherwise 
     * the default charset is used. 
     * @return charset
     */
    private String getRequestCharset(){
    	// The URL scope wins over the FORM scope when both carry an encoding.
    	UrlScope us=(UrlScope) pageContext.findAttribute("URL");
    	if (us!=null && us.getEncoding()!=null)
    		return us.getEncoding();
    	
    	FormScope fs=(FormScope) pageContext.findAttribute("FORM");
    	if (fs!=null && fs.getEncoding()!=null)
    		return fs.getEncoding();
    	
		return RuntimeServiceImpl.getDefaultCharset();
    }

	// Numbers, strings, characters, booleans and dates are simple values; null and every container
	// type are not.
	public static boolean IsSimpleValue (Object obj) {
		return obj instanceof Number || obj instanceof String ||
			   obj instanceof Character || obj instanceof Boolean 
               || obj instanceof Date;
        
	}

	// A UTC date-time becomes the UTC date subtype, so the UTC marking survives the conversion;
	// any other Date becomes a plain OleDate.
	public static OleDate CreateODBCDate (Date date) {
			  
		if (date instanceof UTCOleDateTime) return new UTCOleDate (date);
		else return new OleDate (date);
	}


  public final OleDateTime CreateDate(int y, int m, int d) {
	  
	  return DateUtils.createDate(y,m,d);
  }


  
    // A UTCOleDateTime is returned as the same instance, not copied. Any other Date is wrapped in
    // a new OleDateTime.
    public static OleDateTime CreateODBCDateTime (Date date) {
    
		if (date instanceof UTCOleDateTime) return (UTCOleDateTime) date;
    	else return new OleDateTime (date);
    }

    public final OleDateTime CreateDateTime(int y, int mon, int d, 
                                                    int h, int min, int s) {
		return DateUtils.createDateTime(y, mon, d, h, min, s);
    }
    
    // The shorter CreateDateTime forms fill missing parts with month 1, day 1 and zero time, so
    // CreateDateTime(y) is midnight on the first day of year y.
    public final OleDateTime CreateDateTime(int y) {
    
        return DateUtils.createDateTime(y, 1, 1, 0, 0, 0);
    }
    public final OleDateTime CreateDateTime(int y, int mon) {

        return DateUtils.createDateTime(y, mon, 1, 0, 0, 0);
    }
    public final OleDateTime CreateDateTime(int y, int mon, int d) {

        return DateUtils.createDateTime(y, mon, d, 0, 0, 0);
    }
    public final OleDateTime CreateDateTime(int y, int mon, int d, 
                                                        int h) {

        return DateUtils.createDateTime(y, mon, d, h, 0, 0);
    }
    public final OleDateTime CreateDateTime(int y, int mon, int d, 
                                                    int h, int min) {

        return DateUtils.createDateTime(y, mon, d, h, min, 0);
    }
        

	// Same UTC-preserving rule as CreateODBCDate, for the time-only type.
	public static OleTime CreateODBCTime (Date date) {
			  
		if (date instanceof UTCOleDateTime) return new UTCOleTime (date);
		else return new OleTime (date);
	}

    public final OleDateTime CreateTime (int hour, int min, int sec) {

        return DateUtils.createTime(hour, min, sec);
    }

    // Returns the span as fractional days: seconds fold into minutes, minutes into hours, hours
    // into days. For 1 day, 12 hours, 30 minutes and 0 seconds: 30/60 = 0.5 hours, (12 + 0.5)/24 =
    // 0.5208, giving 1.5208.
    public final double CreateTimeSpan (double days, double hour, 
										double min, double sec) {

		double secs = sec / 60.0;
		min = min + secs;
		min = min / 60.0;
		hour = hour + min;
		hour = hour / 24.0;
		days = days + hour;
		return days;
    }

    // Current time from the system clock in milliseconds, wrapped as an OleDateTime.
    public final OleDateTime Now () {

        return new OleDateTime(System.currentTimeMillis());
    }
    
    // DatePart, DateAdd, DateConvert, DateCompare and DateDiff reject a null date themselves with
    // InvalidDateException naming the function, before DateUtils sees it.
    public final int DatePart (String datepart, Date date) {
      if(date == null) {
        throw new InvalidDateException("DatePart");
      }      
      return DateUtils.getDatePart(datepart, date);
    }

    public final OleDateTime DateAdd(String datepart, 
											 String units, Date date)
		throws NumberFormatException {
      if(date == null) {
        throw new InvalidDateException("DateAdd");
      }
	  
      // units is passed on as text; DateUtils parses it, and the declared NumberFormatException
      // covers text that is not a number.
      return DateUtils.addDate(datepart,units,date);
    }
    
    public final OleDateTime DateConvert(String conversionType, 
										 Date date) {
      if(date == null) {
        throw new InvalidDateException("DateConvert");
      }
	  
      return DateUtils.convertDate(conversionType,date);
    }
    
    /** Compiler Methods. These take the date as first argument and delegate
     *  to the corresponding date function.
     */
    public final int _datePart (Date date, String datepart) {

      return DatePart(datepart, date);
    }
    
    public final OleDateTime _dateAdd(Date date, String datepart, 
									  String units)
        throws NumberFormatException {

      return DateAdd(datepart, units, date);
    }
    
    public final OleDateTime _dateConvert(Date date, String conversionType) {

      return DateConvert(conversionType, date);
    }
    
    // _dateDiff(dateFrom, datepart, date) calls DateDiff(datepart, date, dateFrom), so the
    // receiver date is passed as DateDiff's second date and the other date as its first.
    public final long _dateDiff(Date dateFrom, String datepart, Date date) {

      return DateDiff(datepart, date, dateFrom);
    }
    
    /** 'None-Date' Functions. These functions return various date related values
        strictly based on the DateTime object passed in. 
    */

    public final int DateCompare(Date date1, Date date2) {

        // Both dates must be non-null. The three-argument form below narrows the comparison to a
        // date part that DateUtils interprets.
        if(date1 == null || date2 == null) {
          throw new InvalidDateException("DateCompare");
        }
        return DateUtils.compareDate(date1, date2);
	      
    }
    
    public final int DateCompare(Date date1, Date date2, String part)
	  throws IllegalDateArgumentException {

    	if(date1 == null || date2 == null) {
    		throw new InvalidDateException("DateCompare");
    	}
    	return DateUtils.compareDate(date1, date2, part);
    }
    
    // datepart and the two dates go to DateUtils.getDateDiff in this order.
    public final long DateDiff(String datepart, Date date1, Date date2) 
	throws IllegalDateArgumentException {

    	if(date1 == null || date2 == null) {
    		throw new InvalidDateException("DateDiff");
    	}
    	return DateUtils.getDateDiff(datepart, date1, date2);
    }
    
    public final int Year(Date date) {      
    	return DateUtils.getYear(date);
    }
    
    // The underscore setters return the Date from DateUtils. GetFunctionList skips names that
    // start with '_', so these never appear as built-ins.
    public Date _setYear(Date date, int year) {      
    	return DateUtils.setYear(date, year);
    }
    
    public final int Quarter(Date date) {
    	return DateUtils.getQuarter(date);
    }
    
    public final int Month(Date date) {     
    	return DateUtils.getMonth(date);
    }
    
    public Date _setMonth(Date date, int month) {      
    	return DateUtils.setMonth(date, month);
    }
    
    public Date _setDay(Date date, int day) {      
    	return DateUtils.setDay(date, day);
    }
    
    // Week without a mask passes null, so DateUtils applies its default week rule.
    public final int Week(Date date) {		
		return DateUtils.getWeekOfYear(date,null);
    }

    public final int Week(Date date, String mask) {		
		return DateUtils.getWeekOfYear(date,mask);
    }
    
    public final int Day(Date date) {
		return DateUtils.getDayOfMonth(date);	
    }
    
    public final int Hour(Date date) {
    	return DateUtils.getHour(date);
    }
    
    public Date _setHour(Date date, int hour) {      
    	return DateUtils.setHour(date, hour);
    }
    
    public final int Minute(Date date) {
    	return DateUtils.getMinute(date);
    }
    
    public Date _setMinute(Date date, int minute) {      
    	return DateUtils.setMinute(date, minute);
    }
    
    public final int Second(Date date) {    
    	return DateUtils.getSecond(date);
    }
    
    public Date _setSecond(Date date, int second) {      
    	return DateUtils.setSecond(date, second);
    }
    
    public final int DayOfWeek(Date date) {
    	return DateUtils.getDayOfWeek(date);
    }
    
    public final int FirstDayOfMonth(Date date) {
    	return DateUtils.getFirstDayOfMonth(date);
    }
    
    public final String DayOfWeekAsString(int dayofweek) {
    	return this.DayOfWeekAsString(dayofweek,null);
    }
    
    // A null locale falls back to the page's current locale string from GetLocale.
    public final String DayOfWeekAsString(int dayofweek, String locale) {
		if (locale == null) {
			locale = this.GetLocale();
		}
		return DateUtils.getDayOfWeekAsString(dayofweek, locale);
    }
    
    public final String MonthAsString(int month) {
    	return this.MonthAsString(month,null);
    }
    
    public final String MonthAsString(int month, String locale) {
		if (locale == null) {
			locale = this.GetLocale();
		}
    	return DateUtils.getMonthAsString(month,locale);
    }
    
    public final int DayOfYear(Date date) {	
		return DateUtils.getDayOfYear(date);
    }
    
    public final int DaysInMonth(Date date) {
    	return DateUtils.getDaysInMonth(date);		
    }
    
    public final int DaysInYear(Date date) {
    	return DateUtils.getDaysInYear(date);
    }

    public static boolean IsLeapYear (int year) {
    	return DateUtils.isLeapYear(year);
    }
    
    
    public static boolean IsNumeric (Object runtimeValue) {
    	return (internalIsNumeric(runtimeValue));
    }
    
    public static boolean IsNumericDate (Object runtimeValue) {
    	return (internalIsNumericDate(runtimeValue));
    }
    
    public static boolean IsDate(Object o) {
      return(DateUtils.isDate(o));
    }
  	
    // The lower-case name keeps this helper out of GetFunctionList.
    public final double getNumericDate (String date) {
    	return DateUtils.getNumericDate(date);
    }
    
    // The one-argument form uses DateUtils' own parsing rules; the overload below takes an
    // explicit pattern.
    public static Date ParseDateTime 
    	(String date) {
    	return DateUtils.parseDateTime(date);
    }
    
    public static Date ParseDateTime 
    	(String date,String format) {
    	return DateUtils.parseDateTime(date, format);
    }

    // The default mask is 'dd-mmm-yy'.
    public final String DateFormat(Date date) {
      
      return(DateFormat(date,"dd-mmm-yy"));
    }
    
    // A null date prints as an empty string instead of failing.
    public final String DateFormat(Date date, String mask) {
      
      if(date == null)
        return("");
      
      // always using English (US):
      return (LSDateFormat(date, mask, "English (US)"));
    }
    
    // The default time mask is 'hh:mm tt'.
    public final String TimeFormat(Date date) {
      
      return(TimeFormat(date, "hh:mm tt"));
    }
    
    public final String TimeFormat(Date date, String mask) {
      
        // always using English (US):
        return(LSTimeFormat(date, mask, "English (US)"));
    }
    
    // DateTimeFormat always formats in English (US). The time-zone overload passes the zone name
    // through to LSDateTimeFormat.
    public final String DateTimeFormat(Date date) {
      return(DateTimeFormat(date,"dd-MMM-yyyy HH:nn:ss"));
    }
    
    public final String DateTimeFormat(Date date, String mask) {
      return(LSDateTimeFormat(date, mask,"English (US)"));      
    }
    
    public final String DateTimeFormat(Date date, String mask, String timeZone) {
      return(LSDateTimeFormat(date, mask,"English (US)",timeZone)); 
    }

    // The default mask is 'dd-MMM-yyyy HH:nn:ss' in the page locale.
    public final String LSDateTimeFormat(Date date) {
      
      return(LSDateTimeFormat(date,"dd-MMM-yyyy HH:nn:ss"));
    }
    
    public final String LSDateTimeFormat(Date date, String mask) {
		
		return LSDateTimeFormat(date,mask,(String)null);
    }

    public final String LSDateTimeFormat(Date date, String mask, String locale) {
		return LSDateTimeFormat(date,mask,locale,null);
    }

    // A null date gives an empty string and a null locale means the page locale. timeZone may be
    // null, which the shorter forms pass.
    public final String LSDateTimeFormat(Date date, String mask, String locale,
										 String timeZone) {
      if(date == null)
        return("");
	  if(locale == null) {
	    locale = this.GetLocale();
	  }
      CFLocale cflocale = cfLocaleMgr.getCFLocale(locale);
	  return(DateUtils.formatDateTime(date,mask, cflocale, timeZone));
    }

    public final boolean LSIsDate (Object o) {
      
      return(LSIsDate(o, null));
    }
    
    // Date objects pass at once. Strings made only of digits, such as '12345', are refused before
    // any locale parse. A locale name the manager does not know answers false, and every other
    // type answers false.
    public final boolean LSIsDate (Object o, String loc) {
      
      if (o instanceof Date)
        return true;
      
      if (o instanceof String) {
      	if (CFLocaleBase.isNumberOnly((String)o)) {
      		return(false);
      	}
      	
        try {        
          CFLocale cflocale = cfLocaleMgr.getCFLocale(loc!=null?loc:this.GetLocale());
          return(cflocale.IsDate((String)o));
        } catch (CFLocaleMgrException cme) {
          return false;
        }    
      }
      return false;
    }
    
    public final String LSParseCurrency(String currency) {
      
      return LSParseCurrency (currency, null);
    }
    
    // With no locale name the page's Java locale is used. A currency format failure escapes
    // wrapped in RuntimeWrapper.
    public final String LSParseCurrency(String currency, String loc) {
      Locale locale;
      if (loc != null) {
          CFLocale cflocale = cfLocaleMgr.getCFLocale(loc);
          locale = cflocale.GetJavaLocaleObj();
      }
      else {
          locale = this.GetLocaleObj();
      }
      
      try {
            return currfuncs.LSParseCurrency (locale, currency);
      
      } catch (CFLocaleCurrencyFormatException ce) {
    	  throw new RuntimeWrapper(ce);
      } 
      
    } 
    
    public final String LSParseEuroCurrency(String currency) {
      return LSParseEuroCurrency (currency, null); 
    }
    
    // Builds a language_COUNTRY key from the locale, such as 'de_DE', and asks whether it is a
    // euro-zone country. If it is, the text is parsed with the euro locale returned. Otherwise the
    // one-argument LSParseCurrency runs, which uses the page locale.
    public final String LSParseEuroCurrency(String currency, String loc) {
      
        Locale currLocale;
        
        if (loc != null) {
            CFLocale cflocale = cfLocaleMgr.getCFLocale(loc);
            currLocale = cflocale.GetJavaLocaleObj();
        } else {
            currLocale = this.GetLocaleObj();
        }
        
        String locString = currLocale.getLanguage() + "_" + currLocale.getCountry();
        Locale eurolocale = currfuncs.isEuroZoneCountry(locString);
        
        if (eurolocale != null) {
            return currfuncs.LSParseCurrency(eurolocale,currency);
        }
        
        return LSParseCurrency(currency);
    } 
    
    public final boolean LSIsCurrency(String currency) {

      return LSIsCurrency (currency, null);
    } 
    
    // Tries the chosen locale first. If that fails and the locale has a euro-zone counterpart that
    // differs from it, the value is tried once more with that counterpart; an equal euro locale is
    // not tried twice.
    public final boolean LSIsCurrency(String currency, String loc) {
      
        Locale locale;
        
        if (loc == null) {
            locale = this.GetLocaleObj();
        } else {
            CFLocale cflocale = cfLocaleMgr.getCFLocale(loc);
            locale = cflocale.GetJavaLocaleObj();
        }
        
        
        if(!currfuncs.IsCurrency(locale,currency)) {
            String locString = locale.getLanguage() + "_" + locale.getCountry();
            Locale eurolocale = currfuncs.isEuroZoneCountry(locString);
            
            if (eurolocale != null && !eurolocale.equals(locale)) { //dont parse if same locale
                return currfuncs.IsCurrency(eurolocale, currency);
            }
            return false;
        }
        
        return true;
    }
    
   
    // Static helper that parses with a ready Java locale, without the CF locale lookup done by the
    // instance forms.
    public static OleDateTime internal_LSParseDateTime(String date, Locale locale) {
      return DateUtils.parseDateTime(date, locale);
    }
    
    public final OleDateTime LSParseDateTime (String date) {
      
     return LSParseDateTime (date, (String)null);
    }
     
    public final OleDateTime LSParseDateTime (String date, String loc) {
      return LSParseDateTime(date, loc, null);
    }
    
    // A null loc means the page locale. With a format the parse follows it, otherwise the locale's
    // default parse is used. Parse failures and locale lookup failures are both rethrown wrapped
    // in RuntimeWrapper.
    public final OleDateTime LSParseDateTime (String date, String loc, String format) {
      try {
          
          CFLocale cflocale = cfLocaleMgr.getCFLocale(loc!=null?loc:this.GetLocale()); 
          
          if (format != null)
          {
            return (cflocale.ParseDateTime(date, format));
          }
          
          return (cflocale.ParseDateTime(date));
          
      } catch (CFLocaleBase.InvalidDateTimeException ie) {
    	  throw new RuntimeWrapper(ie);
      } catch (CFLocaleMgrException ce) {
    	  throw new RuntimeWrapper(ce);
      }
    }
    
    // The locale lookup runs first and throws for an unknown name. The number goes through
    // formattableDouble, so an empty string formats as zero.
    public final String LSCurrencyFormat(Object num, String type, String loc) {
          
        try {
            Locale locale = cfLocaleMgr.getCFLocale(loc).GetJavaLocaleObj();//check is locale settings are there or not
            return currfuncs.LSCurrencyFormat(locale,formattableDouble(num),type);
            
        } catch (CFLocaleParseCurrencyException ce) {
    	  throw new RuntimeWrapper(ce);
        }
    }
    
    public final String LSCurrencyFormat(Object num, String type) {
        
        try {
            return currfuncs.LSCurrencyFormat(this.GetLocaleObj(),formattableDouble(num),type);
            
        } catch (CFLocaleParseCurrencyException ce) {
    	  throw new RuntimeWrapper(ce);
        }
    }
    
    public final String LSCurrencyFormat(Object num) {
     
      // The default type is 'local', in the page locale.
      return (LSCurrencyFormat(num, "local"));
      
    }
    
    public final String LSEuroCurrencyFormat(Object num) {
        
     // The defaults are type 'Local' and the page locale.
     return LSEuroCurrencyFormat(num,"Local");
    }
    
    public final String LSEuroCurrencyFormat(Object num, String type) {
    
        return LSEuroCurrencyFormat(num, type, null);
    }
    
    // Same euro-zone switch as LSParseEuroCurrency: a euro locale formats directly, otherwise the
    // two-argument LSCurrencyFormat formats in the page locale.
    public final String LSEuroCurrencyFormat(Object num, String type,
                                    String loc) {
        Locale locale;
        if (loc != null) {
            CFLocale cflocale = cfLocaleMgr.getCFLocale(loc);
            locale = cflocale.GetJavaLocaleObj();
        } else {
            locale = this.GetLocaleObj();
        }
        
        String locString = locale.getLanguage() + "_" + locale.getCountry();
        Locale eurolocale = currfuncs.isEuroZoneCountry(locString);
        
        if (eurolocale != null) {
            return currfuncs.LSCurrencyFormat(eurolocale,formattableDouble(num),type);
        }
        return LSCurrencyFormat(num,type);
    }
    
    // Uses the page locale and the locale's default date format.
    public final String LSDateFormat(Object date) {
      
        CFLocale cflocale = cfLocaleMgr.getCFLocale(this.GetLocale()); 
        return(DateUtils.formatDate(date, cflocale));
    }
    
    public final String LSDateFormat(Object date, String mask) {
     return (LSDateFormat(date, mask,null));
    }
    
    
    // A null loc means the page locale.
    public final String LSDateFormat(Object date, String mask, String loc) {

        CFLocale cflocale = cfLocaleMgr.getCFLocale(loc!=null?loc:this.GetLocale());
        return(DateUtils.formatDate(date, cflocale, mask));
    }
    
    public final String LSTimeFormat(Object date) {
    	
        CFLocale cflocale = cfLocaleMgr.getCFLocale(this.GetLocale()); 
      return(DateUtils.formatTime(date, cflocale));
    }
    
    public final String LSTimeFormat(Object date, String mask) {
        CFLocale cflocale = cfLocaleMgr.getCFLocale(this.GetLocale());
      return(DateUtils.formatTime(date,mask, cflocale));
    }
    
    public final String LSTimeFormat(Object date, String mask, String loc) {
      CFLocale cflocale = cfLocaleMgr.getCFLocale(loc);
      
      return(DateUtils.formatTime(date,mask,cflocale));
    }

	// Raised by Log and Log10 for zero or negative input; argValue holds the number.
	static public class InvalidNumberFormatException extends ExpressionException {
		public double argValue;
		InvalidNumberFormatException(double argValue) {
			this.argValue = argValue;
		}
    }

	// Range error for the bit functions: num is the 1-based argument position, argValue the value
	// given, and low and high the allowed bounds.
	static public class InvalidArgumentException extends ExpressionException {
		public String functionName;
		public int argValue;
		public int num;
		public int low;
		public int high;
		InvalidArgumentException(String functionName, int num, int argValue, int low, int high) {
			this.functionName = functionName;
			this.num = num;
			this.argValue = argValue;
			this.low = low;
			this.high = high;
		}
    }

	// Raised when a sort argument is neither a sort-type string nor a UDF.
	static public class InvalidSortingCriteriaException extends ApplicationException {
		private static final long serialVersionUID = 1L;
    }

    public final String LSNumberFormat(Object value, String mask) {
        return LSNumberFormat(value, mask, null);
    }

    // Empty input formats as zero through formattableDouble. Any exception from the locale's
    // FormatNumber is swallowed and '' returned, so a bad mask gives an empty string rather than
    // an error.
    public final String LSNumberFormat(Object value, String mask, String locale) {
        CFLocale cflocale = cfLocaleMgr.getCFLocale(locale != null ? locale : GetLocale());
		double number = formattableDouble(value);

		try {
			return cflocale.FormatNumber(number, mask);
		}
		catch (Exception e) {
			return "";
		}

    }

    // Without a mask, NumberFormatter formats with the page's Java locale.
    public final String LSNumberFormat(Object value) {
        Locale loc = GetLocaleObj();
        return NumberFormatter.format(value, loc);
    }

    public final double LSParseNumber(String NumberAsString) throws CFLocaleMgrException {
        String cfstring = GetLocale();
        CFLocale cflocale = cfLocaleMgr.getCFLocale(cfstring);
        return cflocale.ParseNumber(NumberAsString);
    }

    public final double LSParseNumber(String NumberAsString, String locale)
            throws CFLocaleMgrException {
        CFLocale cflocale = cfLocaleMgr.getCFLocale(locale);
        return cflocale.ParseNumber(NumberAsString);
    }

    public final boolean LSIsNumeric(Object NumberAsString) {
        return LSIsNumeric(NumberAsString, null);
    }

    // A null locale name is replaced with the page locale string.
    public final boolean LSIsNumeric(Object NumberAsString, String locale) {
        if(locale == null)
            locale = GetLocale();
        return NumberFormatter.isNumeric(NumberAsString, locale);
    }

    public final Map GetTimeZoneInfo() {
        return DateUtils.getTimeZoneInfo();
    }

    // Empty values become 0 before formatting, so NumberFormat('', mask) formats zero.
    public final String NumberFormat(Object value, String mask) {
		return NumberFormatter.format(formattableDouble(value), mask);
	}

	// Shared by the number and currency formatters. A value whose string form is empty becomes 0;
	// everything else must cast to double, or Cast throws.
	private double formattableDouble(Object value) {
		if (Cast._String(value).length() == 0)
			return 0;

		return Cast._double(value);
	}

	// BigDecimal counterpart of formattableDouble, used by DecimalFormat; an empty value becomes
	// 0.
	private BigDecimal formattableBigDecimal(Object value) {
	    if(Cast._String(value).length() == 0)
	        return new BigDecimal(0);

	    return Cast._BigDecimal(value);
	}

	public final String NumberFormat(Object value) {
		return NumberFormatter.format(value);
	}

    // Only the chosen string is evaluated, so expr2 is never compiled or run when condition is
    // true.
    public final Object IIf(boolean condition, String expr1, String expr2) throws ParseException {
        return (condition) ? Evaluate(expr1) : Evaluate(expr2);
    }

    // Compiles and runs the expression against this page, so it sees and can change the page's
    // variables.
    public final Object Evaluate(String expr) throws ParseException {
        return ExprClassLoader.evaluate(expr, this);
    }
    
    // Same as Evaluate but through PrecisionEvalExprClassLoader.
    public final Object PrecisionEvaluate(String expr) throws ParseException {
        return PrecisionEvalExprClassLoader.evaluate(expr, this);
    }
    
    // Evaluates each argument in order, so side effects of earlier expressions are visible to
    // later ones. Only the last result is returned, and an empty array returns null.
    public final Object evaluateVaradic(String[] args) throws ParseException {
        Object result = null;
        for(int i = 0; i < args.length; i++) {
            result = Evaluate(args[i]);
        }
        return result;
    }
    
    public final Object precisionEvaluateVaradic(String[] args) throws ParseException {
        Object result = null;
        for(int i = 0; i < args.length; i++) {
            result = PrecisionEvaluate(args[i]);
        }
        return result;
    }

    // List functions default to ',' as delimiter and, where the flag exists, to skipping empty
    // fields.
    public static String ListAppend(String s, String val) {
        return ListFunc.ListAppend(s, val, ",");
    }

    public static String ListAppend(String s, String val, String delim) {
        return ListFunc.ListAppend(s, val, delim);
    }

    // The two-argument form leaves the old delimiter to ListFunc's default.
    public static String ListChangeDelims(String s, String delim) {
        return ListFunc.ListChangeDelims(s, delim);
    }

    public static String ListChangeDelims(String s, String newd, String oldd) {
        return ListFunc.ListChangeDelims(s, newd, oldd, false);
    }

    public static String ListChangeDelims(String s, String newd, String oldd, boolean includeEmptyFields) {
        return ListFunc.ListChangeDelims(s, newd, oldd, includeEmptyFields);
    }

    public static int ListContains(String s, String subs) {
        return ListFunc.ListContains(s, subs, ",", false);
    }

    public static int ListContains(String s, String subs, String d) {
        return ListFunc.ListContains(s, subs, d, false);
    }

    public static int ListContains(String s, String subs, String d, boolean includeEmptyFields) {
        return ListFunc.ListContains(s, subs, d, includeEmptyFields);
    }

    public static int ListContainsNoCase(String s, String subs) {
        return ListFunc.ListContainsNoCase(s, subs, ",", false);
    }

    public static int ListContainsNoCase(String s, String subs, String d) {
        return ListFunc.ListContainsNoCase(s, subs, d, false);
    }

    public static int ListContainsNoCase(String s, String subs, String d, boolean includeEmptyFields) {
        return ListFunc.ListContainsNoCase(s, subs, d, includeEmptyFields);
    }

    public static String ListDeleteAt(String list, int pos) {
        return ListFunc.ListDeleteAt(list, pos, ",", false);
    }

    public static String ListDeleteAt(String s, int pos, String d) {
        return ListFunc.ListDeleteAt(s, pos, d, false);
    }

    public static String ListDeleteAt(String s, int pos, String d, boolean includeEmptyFields) {
        return ListFunc.ListDeleteAt(s, pos, d, includeEmptyFields);
    }

    public static int ListFind(String s, String val) {
        return ListFunc.ListFind(s, val, ",", false);
    }

    public static int ListFind(String s, String val, String d) {
        return ListFunc.ListFind(s, val, d, false);
    }

    public static int ListFind(String s, String val, String d, boolean includeEmptyFields) {
        return ListFunc.ListFind(s, val, d, includeEmptyFields);
    }

    public static int ListFindNoCase(String s, String val) {
        return ListFunc.ListFindNoCase(s, val, ",", false);
    }

    public static int ListFindNoCase(String s, String val, String d) {
        return ListFunc.ListFindNoCase(s, val, d, false);
    }

    public static int ListFindNoCase(String s, String val, String d, boolean includeEmptyFields) {
        return ListFunc.ListFindNoCase(s, val, d, includeEmptyFields);
    }

    public static String ListFirst(String s) {
        return ListFunc.ListFirst(s, ",", false);
    }

    public static String ListFirst(String s, String delim) {
        return ListFunc.ListFirst(s, delim, false);
    }

    public static String ListFirst(String s, String delim, boolean includeEmptyFields) {
        return ListFunc.ListFirst(s, delim, includeEmptyFields);
    }

    public static String ListGetAt(String s, int p) {
        return ListFunc.ListGetAt(s, p, ",", false);
    }

    public static String ListGetAt(String s, int p, String delim) {
        return ListFunc.ListGetAt(s, p, delim, false);
    }

    public static String ListGetAt(String s, int p, String delim, boolean includeEmptyFields) {
        return ListFunc.ListGetAt(s, p, delim, includeEmptyFields);
    }

    public static String ListInsertAt(String s, int p, String val) {
        return ListFunc.ListInsertAt(s, p, val, ",", false);
    }

    public static String ListInsertAt(String s, int p, String val, String d) {
        return ListFunc.ListInsertAt(s, p, val, d, false);
    }

    public static String ListInsertAt(String s, int p, String val, String d, boolean includeEmptyFields) {
        return ListFunc.ListInsertAt(s, p, val, d, includeEmptyFields);
    }

    public static String ListLast(String s) {
        return ListFunc.ListLast(s, ",", false);
    }

    public static String ListLast(String s, String delim) {
        return ListFunc.ListLast(s, delim, false);
    }

    public static String ListLast(String s, String delim, boolean includeEmptyFields) {
        return ListFunc.ListLast(s, delim, includeEmptyFields);
    }

    public static int ListLen(String s) {
        return ListFunc.ListLen(s, ",");
    }

    public static int ListLen(String s, String delim) {
        return ListFunc.ListLen(s, delim);
    }

    public static int ListLen(String s, String delim, boolean includeEmptyFields) {
        return ListFunc.ListLen(s, delim, includeEmptyFields, false);
    }

    public static String ListPrepend(String s, String val) {
        return ListFunc.ListPrepend(s, val, ",");
    }

    public static String ListPrepend(String s, String val, String delim) {
        return ListFunc.ListPrepend(s, val, delim);
    }

    public static String ListRest(String s) {
        return ListFunc.ListRest(s, ",", false);
    }

    public static String ListRest(String s, String delim) {
        return ListFunc.ListRest(s, delim, false);
    }

    public static String ListRest(String s, String delim, boolean includeEmptyFields) {
        return ListFunc.ListRest(s, delim, includeEmptyFields);
    }

	public static String ListSetAt(String list, int position, String value) {
		return ListFunc.ListSetAt(list, position, value, ",", false);
	}

    public static String ListSetAt(String list, int position, String value, String delimiters) {
		return ListFunc.ListSetAt(list, position, value, delimiters, false);
	}

	public static String ListSetAt(String list, int position, String value, String delimiters, boolean includeEmptyValues) {
		return ListFunc.ListSetAt(list, position, value, delimiters, includeEmptyValues);
	}

    public static void ListEach(String s, UDFMethod function) {
        ListEach(s, function, ",", false);
    }

    public static void ListEach(String s, UDFMethod function, String delim) {
        ListEach(s, function, delim, false);
    }

    public static void ListEach(String s, UDFMethod function, String delim, boolean includeEmptyFields) {
        ListFunc.ListEach(s, function, delim, includeEmptyFields);
    }
    
    public static List ListToArray(String s) {
        return ListFunc.ListToArray(s, ",");
    }
    
    public static List ListToArray(String s, String delim) {
        return ListFunc.ListToArray(s, delim);
    }

    public static List ListToArray(String s, String delim, boolean includeEmptyFields) {
        return ListFunc.ListToArray(s, delim, includeEmptyFields);
    }

    public static List ListToArray(String s, String delim, boolean includeEmptyFields, boolean isMultiCharDelimiter) {
        return ListFunc.ListToArray(s, delim, includeEmptyFields, isMultiCharDelimiter);
    }

    // These trims are private. GetFunctionList reads only public methods, so they are never listed
    // as built-ins.
    private static String ListTrim(String s) {
        return ListFunc.ListTrim(s, ",");
    }

    private static String ListTrim(String s, String delim) {
        return ListFunc.ListTrim(s, delim);
    }
    
    public static String ListSort(String list, String type, String order, String delimiter) {
        return ListSort(list, type, order, delimiter, false, false);
    }

    public static String ListSort(String list, String type, String order, String delimiter, boolean includeEmptyField) {
        return ListFunc.ListSort(list, type, order, delimiter, includeEmptyField, false);
    }

    public static String ListSort(String list, String type, String order, String delimiter, boolean includeEmptyField, boolean localeSensitive) {
        return ListFunc.ListSort(list, type, order, delimiter, includeEmptyField, localeSensitive);
    }

    // A String selects a sort type in ascending order with ',' as delimiter, and a UDFMethod
    // becomes a comparator. Anything else throws InvalidSortingCriteriaException.
    public static String ListSort(String list, Object typeOrSortFunc) {
        if (typeOrSortFunc instanceof String)
            return ListSort(list, (String) typeOrSortFunc, "asc", ",", false, false);
        else if (typeOrSortFunc instanceof UDFMethod)
            return ListFunc.ListSort(list, (UDFMethod) typeOrSortFunc, ",", false);
        else
            throw new InvalidSortingCriteriaException();
    }

    // The third argument changes meaning with the second: after a sort type it is the order, after
    // a UDF it is the delimiter.
    public static String ListSort(String list, Object typeOrSortFunc, String OrderOrDelimiter) {
        if (typeOrSortFunc instanceof String)
            return ListSort(list, (String) typeOrSortFunc, OrderOrDelimiter, ",", false, false);
        else if (typeOrSortFunc instanceof UDFMethod)
            return ListFunc.ListSort(list, (UDFMethod) typeOrSortFunc, OrderOrDelimiter, false);
        else
            throw new InvalidSortingCriteriaException();
    }
    
    public static int ListValueCount(String list, String value, String delimiters) {
        return ListFunc.ListValueCount(list, value, delimiters);
    }

    public static int ListValueCount(String list, String value) {
        return ListFunc.ListValueCount(list, value, ",");
    }

    public static int ListValueCountNoCase(String list, String value, String delimiters) {
        return ListFunc.ListValueCountNoCase(list, value, delimiters);
    }

    public static int ListValueCountNoCase(String list, String value) {
        return ListFunc.ListValueCountNoCase(list, value, ",");
    }

    public static String ListQualify(String list, String qualifier, String delim, String elements) {
        return ListFunc.ListQualify(list, qualifier, delim, elements, false);
    }

    public static String ListQualify(String list, String qualifier, String delim) {
        // The elements argument defaults to 'ALL'.
        return ListFunc.ListQualify(list, qualifier, delim, "ALL", false);
    }

    public static String ListQualify(String list, String qualifier) {
        return ListFunc.ListQualify(list, qualifier, ",", "ALL", false);
    }

    public static String ListQualify(String list, String qualifier, String delim, String elements, boolean includeEmptyFields) {
        return ListFunc.ListQualify(list, qualifier, delim, elements, includeEmptyFields);
    }

    // caseInsensitive defaults to false and the delimiter to ',' in the shorter forms.
    public static String ListRemoveDuplicates(String list, String delim, boolean caseInsensitive) {
        return ListFunc.ListRemoveDuplicates(list, delim, caseInsensitive);
    }

    public static String ListRemoveDuplicates(String list, String delim) {
        return ListFunc.ListRemoveDuplicates(list, delim, false);
    }

    public static String ListRemoveDuplicates(String list) {
        return ListFunc.ListRemoveDuplicates(list, ",", false);
    }

    public static String ArrayToList(List a) {
        return ArrayUtil.ArrayToList(a, ",");
    }

    public static String ArrayToList(List a, String delimiter) {
        return ArrayUtil.ArrayToList(a, delimiter);
    }

    // Zero and negative numbers are rejected for the logarithm functions, where Math.log would
    // otherwise return -Infinity or NaN.
    private static void validatePositive(double num) {
    	if (num <= 0)
    		throw new InvalidNumberFormatException(num);
    }

    public static double Log10(double num) {
    	validatePositive(num);
        // Multiplies the natural log by 1/ln(10): Log10(1000) = 6.9078 × 0.43429 = 3.
        return 0.4342944819032518D * Math.log(num);
    }

    public static double Log(double num) {
    	validatePositive(num);
    	return Math.log(num);
    }

    public static double Abs(double num) {
        return java.lang.Math.abs(num);
    }

    // Math.ceil, then truncation to long: 2.1 gives 3 and -2.1 gives -2. Values beyond the long
    // range saturate at Long.MAX_VALUE or Long.MIN_VALUE, as the Java cast does.
    public static Long Ceiling(double num) {
        return Long.valueOf((long) java.lang.Math.ceil(num));
    }

    // Plain int arithmetic, so DecrementValue of Integer.MIN_VALUE wraps to Integer.MAX_VALUE and
    // IncrementValue of MAX_VALUE wraps to MIN_VALUE.
    public static int DecrementValue(int num) {
        return num - 1;
    }

    public static int IncrementValue(int num) {
        return num + 1;
    }

    public static double Atn(double num) {
        return java.lang.Math.atan(num);
    }

    public static double Cos(double num) {
        return java.lang.Math.cos(num);
    }

    public static double Sin(double num) {
        return java.lang.Math.sin(num);
    }

    public static double Tan(double num) {
        return java.lang.Math.tan(num);
    }

    public static double Sqr(double num) {
    	// Negative input throws InvalidFunctionArgException for argument 1 rather than returning
    	// NaN; zero is allowed.
    	if (num >= 0)
    		return java.lang.Math.sqrt(num);
    	else
    		throw new InvalidFunctionArgException("Sqr", 1, Double.toString(num), RB.getString(CFPage.class, "CFPage.NonNegRealNumber"));
    }

    public static double Exp(double num) {
        return java.lang.Math.exp(num);
    }

    // Returns 0, -1 or +1. NaN fails both comparisons and gives +1.
    public static int Sgn(double n) {
        return (n == 0D) ? 0 : (n < 0D) ? -1 : +1;
    }

    // Math.round rounds halves toward positive infinity: 2.5 gives 3 and -2.5 gives -2.
    public static double Round(double num) {
        return java.lang.Math.round(num);
    }

    public static double Pi() {
        return 3.1415926535897931D;
    }

    // NaN comparisons are false, so Min and Max return the second argument whenever either
    // argument is NaN.
    public static double Min(double n1, double n2) {
    	return (n1 < n2) ? n1 : n2;
    }

    public static double Max(double n1, double n2) {
    	return (n1 > n2) ? n1 : n2;
    }

    // Inputs outside [-1, 1] throw IllegalNumRangeException with the bounds instead of letting
    // Math.acos return NaN; ASin below does the same.
    public static double ACos(double num) {
        if(num < -1 || num > 1) {
            int min = -1;
            int max = 1;
    		throw new IllegalNumRangeException(num, min, max);
    	}

        return java.lang.Math.acos(num);
    }

    public static double ASin(double num) {
    	if(num < -1 || num > 1) {
            int min = -1;
            int max = 1;
    		throw new IllegalNumRangeException(num, min, max);
    	}

        return java.lang.Math.asin(num);
    }

    // Int and Floor both take the floor: -2.1 gives -3 and 2.9 gives 2.
    public static Long Int(double num) {
        return Long.valueOf((long) java.lang.Math.floor(num));
    }

    public static Long Floor(double num) {
        return Long.valueOf((long) java.lang.Math.floor(num));
    }

    // Truncates toward zero: -2.7 gives -2 and 2.7 gives 2.
    public static double Fix(double n) {
        return (n == 0D) ? 0D : (n < 0D) ? java.lang.Math.ceil(n) : java.lang.Math.floor(n);
    }

    public static int BitAnd(int a, int b) {
        return a & b;
    }

    public static int BitOr(int i1, int i2) {
        return i1 | i2;
    }

    public static int BitXor(int i1, int i2) {
        return i1 ^ i2;
    }

    public static int BitNot(int b) {
        return ~b;
    }

    // Shift counts outside 0..31 are rejected, where Java would take the count modulo 32. Bits
    // moved past bit 31 are lost: BitSHLN(1, 31) is Integer.MIN_VALUE.
    public static int BitSHLN(int num, int i) {
    	if(i > 31 || i < 0) {
    		throw new InvalidArgumentException("BitSHLN", 2, i, 0, 31);
    	}

        return num << i;
    }

    // The logical shift fills with zeros, so BitSHRN(-1, 28) is 15.
    public static int BitSHRN(int num, int i) {
    	if(i > 31 || i < 0) {
    		throw new InvalidArgumentException("BitSHRN", 2, i, 0, 31);
    	}

        //num >>> 32 is same as num. Let's not support that.
        return num >>> i;
    }

    // Clears len bits starting at bit start. For num 0xFF, start 4 and len 2 the mask is 0x30 and
    // the result 0xCF; len 0 clears nothing.
    public static int BitMaskClear(int num, int start, int len) {
        if(start > 31 || start < 0) {
    		throw new InvalidArgumentException("BitMaskClear", 2, start, 0, 31);
    	}
        if(len > 31 || len < 0) {
    		throw new InvalidArgumentException("BitMaskClear", 3, len, 0, 31);
    	}

        return num & ~ (((1 << len) - 1) << start);
    }

    // Shifts right, then masks: num 0xF0, start 4, len 4 yields 15. The mask removes any sign bits
    // the arithmetic shift copied in.
    public static int BitMaskRead(int num, int start, int len) {
        int mask;

        if(start > 31 || start < 0) {
    		throw new InvalidArgumentException("BitMaskRead", 2, start, 0, 31);
    	}
        if(len > 31 || len < 0) {
    		throw new InvalidArgumentException("BitMaskRead", 3, len, 0, 31);
    	}

        mask = (1 << len) - 1;

        return (num >> start) & mask;
    }

    // Replaces len bits at start with the low len bits of mask. For num 0, mask 7, start 1, len 2:
    // clear_mask is 6, mask is trimmed to 3, and the result is 6.
    public static int BitMaskSet(int num, int mask, int start, int len) {
        int clear_mask;

        if(start > 31 || start < 0) {
    		throw new InvalidArgumentException("BitMaskSet", 3, start, 0, 31);
    	}
        if(len > 31 || len < 0) {
    		throw new InvalidArgumentException("BitMaskSet", 4, len, 0, 31);
    	}

        clear_mask = ((1 << len) - 1) << start;

        mask &= ((1 << len) - 1);
        return (num & ~clear_mask) | (mask << start);
    }

    // Uses the page context's generator when there is one. Without a page context a new Random
    // seeded from the clock is made on each call.
    private Random getRandGen() {
		if (pageContext != null)
			return pageContext.getRandomNumberGenerator();
		else
			return new Random(System.currentTimeMillis());
	}
    
    private SecureRandom getRandGen(String algorithm) {
    	return SecureRandomGenerator.getRandomNumberGenerator(algorithm);
    }

    // Algorithm names other than CFMX_COMPAT (any case) get a SecureRandom from
    // SecureRandomGenerator.
    public final double Rand() {
        return Rand("CFMX_COMPAT");
    }
    
    public final double Rand(String algorithm) {        
        if (algorithm.equalsIgnoreCase("CFMX_COMPAT"))
            return getRandGen().nextDouble();
        else
            return getRandGen(algorithm).nextDouble();
    }

    public final double Randomize(int num) {
    	return Randomize(num, "CFMX_COMPAT"); 
    }
    
    // For CFMX_COMPAT the seed is set on the generator from getRandGen and its next double is
    // returned. Other algorithms get a generator seeded with num.
    public final double Randomize(int num, String algorithm) {
        if(algorithm.equalsIgnoreCase("CFMX_COMPAT")) {
            Random _rand = getRandGen();
            _rand.setSeed(num);
            return _rand.nextDouble();
        }
        
        SecureRandom random = SecureRandomGenerator.getRandomNumberGenerator(algorithm, num);
        return random.nextDouble();
    }

    public final int RandRange(int r1, int r2) {
		return RandRange(r1, r2, "CFMX_COMPAT");
	}

    // Scales a double in [0, 1) onto the inclusive range, swapping reversed bounds first. For 1..6
    // and d = 0.5: 1 + 0.5 × 6 = 4. Because d stays below 1, the result never exceeds r2.
    public final int RandRange(int r1, int r2, String algorithm) {
    	double d;

        if(algorithm.equalsIgnoreCase("CFMX_COMPAT")) {
    	    d = getRandGen().nextDouble();
        }
        else {
            SecureRandom random = getRandGen(algorithm);
            d = random.nextDouble();
        }

		if (r1 > r2) {
			int tmp = r2;
			r2 = r1;
			r1 = tmp;
		}

		return (int)(r1 + d * ((r2 - r1) + 1));
    }

    // Code of the first UTF-16 char; an empty string gives 0.
    public static int Asc(String str) {
        return (str.length() == 0) ? 0 : (int)str.charAt(0);
    }

    // Zero maps to an empty string and negative codes throw; 10 and 13 return the newline and
    // carriage-return literals. Other codes are cast to char, so values above 65535 keep only
    // their low 16 bits.
    public static String Chr(int c) {
        if (c == 0)
            return "";
        else if (c < 0)
            throw new InvalidFunctionArgException("Chr", 1, c, RB.getString(CFPage.class, "CFPage.NonNegInteger"));
        else if (c == 10)
            return "\n";
        else if (c == 13)
            return "\r";
        else
            return String.valueOf((char)c);
    }

    public static String CJustify(String str, int len) {
    	return StringFunc.Cjustify(str, len);
        }

    public static String LJustify(String str, int len) {
    	return StringFunc.Ljustify(str, len);
        }

    public static String RJustify(String str, int len) {
        return StringFunc.Rjustify(str, len);
    }

    // Compare is case-sensitive; CompareNoCase passes true to ignore case.
    public static int Compare(String s1, String s2) {
    	return StringFunc.compare(s1, s2, false);
    }

    public static int CompareNoCase(String s1, String s2) {
    	return StringFunc.compare(s1, s2, true);
    }

    // The underscore forms take the string first and the search text second, then call the public
    // form with those two swapped.
    public static int _find(String str, String sub, int start) {
    	return Find(sub, str, start);
    }

    public static int _find(String str, String sub) {
    	return Find(sub, str);
    }

    public static int _findNoCase(String str, String sub) {
    	return FindNoCase(sub, str, 1);
    }

    public static int _findNoCase(String str, String sub, int start) {
    	return FindNoCase(sub, str, start);
    }

    public static int _findOneOf(String str, String set) {
    	return FindOneOf(set, str, 1);
    }

    public static int _findOneOf(String str, String set, int start) {
    	return FindOneOf(set, str, start);
    }

    public static String _insert(String str, String sub, int pos) {
    	return Insert(sub, str, pos);
    }

    // Searching starts at position 1, the first character.
    public static int Find(String sub, String str) {
        return StringFunc.Find(sub, str, 1);
    }

    public static int Find(String sub, String str, int start) {
    	return StringFunc.Find(sub, str, start);
    }

    public static int FindNoCase(String sub, String str) {
    	return StringFunc.FindNoCase(sub, str, 1);
    }

    public static int FindNoCase(String sub, String str, int start) {
    	return StringFunc.FindNoCase(sub, str, start);
    }

    public static int FindOneOf(String set, String str)
    {
    	return StringFunc.FindOneOf(set, str, 1);
    }

    public static int FindOneOf(String set, String str, int start)
    {
    	return StringFunc.FindOneOf(set,str,start);
    }

    // The default delimiters are carriage return, newline, tab and space.
    public static String GetToken(String str, int index)
    {
        return StringFunc.GetToken(str, index,"\r\n\t ");
    }

    public static String GetToken(String str, int index, String delimiter)
    {
    	return StringFunc.GetToken(str, index, delimiter);
    }

    public static String Insert(String sub, String str, int pos)
    {
    	return StringFunc.Insert(sub,str,pos);
    }

    // String.toLowerCase without a locale uses the JVM's default locale; UCase below does the
    // same.
    public static String LCase(String str)
    {
        return str.toLowerCase();
    }

    public static String UCase(String str)
    {
	return str.toUpperCase();
    }

    public static String Left(String str, int count)
    {
    	return StringFunc.Left(str, count);
    }

    public static String Right(String str, int count)
    {
    	return StringFunc.Right(str, count);
    }

    public static String Mid(String str, int s, int c)
    {
    	return StringFunc.Mid(str,s,c);
    }

    // Binary values report their byte count, strings their UTF-16 length, and anything else the
    // length of its string form.
    public static int Len(Object o)
    {
	if (o instanceof byte[])
	    return ((byte[])o).length;
	if (o instanceof String)
	    return ((String)o).length();
	return Cast._String(o).length();
    }
    
    
    public static String LTrim(String s)
    {
    	return StringFunc.LTrim(s);
    }

    public static String RTrim(String s)
    {
    	return StringFunc.RTrim(s);
    }

    // String.trim removes every char up to U+0020 at both ends, control characters included.
    public static String Trim(String s)
    {
    	return s.trim();
    }

    public static String RemoveChars(String str, int start, int count)
    {
    	return StringFunc.RemoveChars(str, start, count);
    }

    public static String RepeatString(String str, int count)
    {
    	return StringFunc.RepeatString(str,count);
    }

    // Replaces only the first match ('ONE'), case-sensitively. The third argument may be a
    // replacement string or a callback UDF, which StringFunc tells apart.
    public static String Replace(String str, String s1, Object strOrCallbackUDF)
    {
    	return StringFunc.Replace(str, s1, strOrCallbackUDF, "ONE", true);
    }

    public static String Replace(String s, String s1, Object strOrCallbackUDF,
	    String scope)
    {
    	return StringFunc.Replace(s, s1, strOrCallbackUDF, scope, true);
    }

    public static String ReplaceList(String s, String s1s, String s2s)
    {
    	return StringFunc.ReplaceList(s, s1s, s2s,",",",", false, true);
    }

    // The fourth argument is read by its value: 'true'/'yes' or 'false'/'no' (any case) sets
    // includeEmptyFields and keeps ',' delimiters, and anything else is used as the delimiter for
    // both lists. ReplaceList(s, 'a;b', 'x;y', ';') therefore splits both lists on ';'.
    public static String ReplaceList(String s, String s1s, String s2s, String s1sDelimOrIncludeEmptyFields)
    {
    	String str = s1sDelimOrIncludeEmptyFields.toLowerCase();
	if (str.equals("true") || str.equals("yes"))
	    return StringFunc.ReplaceList(s, s1s, s2s,",", ",", true, true);
	if (str.equals("false") || str.equals("no"))
	    return StringFunc.ReplaceList(s, s1s, s2s,",", ",", false, true);

	return StringFunc.ReplaceList(s, s1s, s2s, s1sDelimOrIncludeEmptyFields,s1sDelimOrIncludeEmptyFields, false, true);
    }

    // Same rule for the fifth argument: a boolean word sets includeEmptyFields and reuses s1sDelim
    // for the replacement list, and other text is the replacement list's delimiter.
    public static String ReplaceList(String s, String s1s, String s2s, 
	       String s1sDelim, String s2sDelimOrIncludeEmptyFields)
    {
    	String str = s2sDelimOrIncludeEmptyFields.toLowerCase();
	if (str.equals("true") || str.equals("yes"))
	    return StringFunc.ReplaceList(s, s1s, s2s, s1sDelim, s1sDelim, true, true);
	if (str.equals("false") || str.equals("no"))
	    return StringFunc.ReplaceList(s, s1s, s2s,s1sDelim, s1sDelim, false, true);

	return StringFunc.ReplaceList(s, s1s, s2s, s1sDelim,s2sDelimOrIncludeEmptyFields, false, true);
    }

    public static String ReplaceList(String s, String s1s, String s2s,
	       String s1sDelim, String s2sDelim, boolean includeEmptyFields)
    {
    	return StringFunc.ReplaceList(s, s1s, s2s, s1sDelim, s2sDelim, includeEmptyFields, true);
    }

    // The NoCase variants differ only in the final false, which turns off case-sensitive matching.
    public static String ReplaceListNoCase(String s, String s1s, String s2s)
    {
    	return StringFunc.ReplaceList(s, s1s, s2s,",",",", false, false);
    }

    public static String ReplaceListNoCase(String s, String s1s, String s2s, String s1sDelimOrIncludeEmptyFields)
    {
    	String str = s1sDelimOrIncludeEmptyFields.toLowerCase();
	if (str.equals("true") || str.equals("yes"))
	    return StringFunc.ReplaceList(s, s1s, s2s,",", ",", true,  false);
	if (str.equals("false") || str.equals("no"))
	    return StringFunc.ReplaceList(s, s1s, s2s,",", ",", false,   false);

	return StringFunc.ReplaceList(s, s1s, s2s, s1sDelimOrIncludeEmptyFields,s1sDelimOrIncludeEmptyFields, false,  false);
    }

    public static String ReplaceListNoCase(String s, String s1s, String s2s, 
	      String s1sDelim, String s2sDelimOrIncludeEmptyFields)
    {
    	String str = s2sDelimOrIncludeEmptyFields.toLowerCase();
	if (str.equals("true") || str.equals("yes"))
	    return StringFunc.ReplaceList(s, s1s, s2s, s1sDelim,s1sDelim, true,  false);
	if (str.equals("false") || str.equals("no"))
	    return StringFunc.ReplaceList(s, s1s, s2s,s1sDelim, s1sDelim, false,  false);

	return StringFunc.ReplaceList(s,s1s,s2s,s1sDelim,s2sDelimOrIncludeEmptyFields, false, false);
    }

    public static String ReplaceListNoCase(String s, String s1s, String s2s,
	     String s1sDelim, String s2sDelim, boolean includeEmptyFields)
    {
    	return StringFunc.ReplaceList(s, s1s, s2s, s1sDelim, s2sDelim, includeEmptyFields,
	     false);
    }

    public static String ReplaceNoCase(String s, String s1, String s2)
    {
    	return StringFunc.Replace(s, s1, s2, "ONE", false);
    }

    public static String ReplaceNoCase(String s, String s1, String s2, String scope)
    {
    	return StringFunc.Replace(s, s1, s2, scope, false);
    }

    // StringBuffer.reverse keeps surrogate pairs in order, so characters outside the BMP survive
    // the reversal.
    public static String Reverse(String s)
    {
    	return new StringBuffer(s).reverse().toString();
    }

    // strip defaults to false in the two-argument form.
    public static String Wrap(String s, int limit, boolean strip)
    {
    	return StringFunc.Wrap(s, limit, strip);
    }

    public static String Wrap(String s, int limit)
    {
	return StringFunc.Wrap(s, limit, false);
    }

    // Reads the longest numeric prefix after trimming: digits, at most one '.', and a sign only at
    // position 0. '12.5abc' gives 12.5, '1.2.3' stops at the second dot and gives 1.2, and text
    // with no numeric prefix gives 0.
    public static double Val(String s)
    {
	s = s.trim();
	int len = s.length();
	char c;
	int x,cnt=0;
	for(x=0; x<len;x++) {
	    c = s.charAt(x);
	    // cnt counts the dots seen so far including this one, so a second dot fails the cnt <= 1
	    // test and ends the scan.
	    if (c == '.') cnt++;
	    if (!((c >= '0' && c <= '9') || (c == '.' && cnt <= 1) || (c == '-' && x<=0) || (c=='+' && x<=0)))
		break;
	}
	// A prefix that cannot be cast, for example a lone '-' or '.', falls into the catch and gives
	// 0.
	try {
	    if (x<=0) return 0;
	    return Cast._double(s.substring(0,x));
	} catch (Exception e) {
	    return 0;
	}	
    }
    
    public static String SpanExcluding(String str, String set)
    {
    	return StringFunc.SpanExcluding(str, set);
    }

    public static String SpanIncluding(String str, String set)
    {
    	return StringFunc.SpanIncluding(str, set);
    }

    // With subexpr false StringFunc returns a position, cast here to Integer. The subexpr forms
    // return Object because the shape of the result depends on subexpr and scope.
    public static Integer REFind(String regexpr, String str)
    {
	return (Integer) StringFunc.REFind(regexpr, str, 1, false, "ONE", true);
    }

    public static Integer REFind(String regexpr, String str, int start)
    {
	return (Integer) StringFunc.REFind(regexpr, str, start, false, "ONE", true);
    }

    public final Object REFind(String regexpr, String str, int start,
	      boolean subexpr)
    {
	return StringFunc.REFind(regexpr, str, start, subexpr, "ONE", true);
    }

    public final Object REFind(String regexpr, String str, int start,
	      boolean subexpr, String scope)
    {
	return StringFunc.REFind(regexpr, str, start, subexpr, scope, true);
    }

    public static Integer REFindNoCase(String regexpr, String str)
    {
	return (Integer) StringFunc.REFind(regexpr, str, 1, false, "ONE", false);
    }

    public static Integer REFindNoCase(String regexpr, String str, int start)
    {
	return (Integer) StringFunc.REFind(regexpr, str, start, false, "ONE", false);
    }

    public static Object REFindNoCase(String regexpr, String str,
	     int start, boolean subexpr)
    {
	return StringFunc.REFind(regexpr, str, start, subexpr, "ONE",false);
    }

    public static Object REFindNoCase(String regexpr, String str,
	      int start, boolean subexpr, String scope)
    {
	return StringFunc.REFind(regexpr, str, start, subexpr, scope, false);
    }

    
    // Member-call forms: string first, pattern second, reordered for StringFunc.REFind with the
    // same defaults as REFind.
    public static Integer _REFind(String str, String regexpr) {    	
    	return (Integer) StringFunc.REFind(regexpr, str, 1, false, "ONE", true);
        }

        public static Integer _REFind(String str, String regexpr, int start){   	
    	return (Integer) StringFunc.REFind(regexpr, str, start, false, "ONE", true);
        }

        
        public final Object _REFind(String str, String regexpr, int start, boolean subexpr){   	
    	return StringFunc.REFind(regexpr, str , start, subexpr, "ONE", true);
        }

        public static Object _REFind(String str, String regexpr, int start, boolean subexpr, String scope){   	
    	return StringFunc.REFind(regexpr, str, start, subexpr, scope, true);
        }
        
        public static Integer _REFindNoCase(String str, String regexpr){   	
    	return (Integer) StringFunc.REFind(regexpr, str, 1, false, "ONE",false);
    
        }
        
        public static Integer _REFindNoCase(String str, String regexpr, int start){   	
    	return (Integer) StringFunc.REFind(regexpr, str, start, false, "ONE",false);
    	
        }
        
        
        public static Object _REFindNoCase(String str, String regexpr, int start, boolean subexpr){   	
    	return StringFunc.REFind(regexpr, str, start, subexpr, "ONE", false);
        	
        }
        
        
        public static Object _REFindNoCase(String str, String regexpr, int start, boolean subexpr, String scope){   	
    	return StringFunc.REFind( regexpr,str, start, subexpr, scope, false);
        }
    
    // The scope defaults to 'ONE'. The final true selects case-sensitive matching; the NoCase
    // forms pass false.
    public static String REReplace(String str, String regexpr, String substr, String scope)
    {
    	return StringFunc.REReplace( str, regexpr, substr, scope, true);
    }

    public static String REReplace(String str, String regexpr, String substr)
    {

	return StringFunc.REReplace(str, regexpr, substr, "ONE", true);
    }

    public static String REReplaceNoCase(String str, String regexpr,String substr)
    {
	return StringFunc.REReplace(str, regexpr, substr, "ONE", false);
    }

    public static String REReplaceNoCase(String str, String regexpr, String substr, String scope)
    {
    	return StringFunc.REReplace( str, regexpr, substr, scope, false);
    }

    // REMatch2 takes the string first, so the pattern and string are swapped here.
    public static Array REMatch(String regexpr, String str)
    {
	return StringFunc.REMatch2(str, regexpr, true);
    }

    public static String REEscape(String regexpr)
    {
	return StringFunc.REEscape(regexpr);
    }

    public static Array REMatchNoCase(String regexpr, String str)
    {
	return StringFunc.REMatch2(str, regexpr, false);
    }
    
    public static Array _REMatch(String str, String regexpr)
    {
	return StringFunc.REMatch2(str, regexpr, true);
    }
    
    public static Array _REMatchNoCase(String str, String regexpr)
    {
	return StringFunc.REMatch2(str, regexpr, false);
    }
    
    // Goes through VFSFileFactory so virtual paths work too. isFile makes a directory answer
    // false.
    public final boolean FileExists(String absolute_path) {
    	getSecurityService().checkPermission(coldfusion.security.SecurityManager.FILE_EXISTS);
        File f = VFSFileFactory.getFileObject(absolute_path);
        
    	if (f.isFile())
    	    return true;

    	return false;
        }
        
        // Only the source goes through verifyFile. Both paths are then resolved against the page's
        // location before copying.
        public void FileCopy(String source, String destination) {
    	getSecurityService().checkPermission(coldfusion.security.SecurityManager.FILE_COPY);
    	
    	FileUtils.verifyFile(source);
    	FileUtils.copy(Utils.getFileFullPath(source, pageContext), Utils.getFileFullPath(destination, pageContext));
        }
        
        // FileUpload defaults: form field null, accept '', nameConflict 'Error' and strict true.
        // FILE_UPLOAD is checked only in the full form.
        public Struct FileUpload(String destination)
        	throws FileNotFoundException, IOException 
        {
        	return FileUpload(destination, null);
        }

        public Struct FileUpload(String destination,
        	String fileField)  throws FileNotFoundException, IOException 
        {
        	return FileUpload(destination, fileField, "");
        }

        public Struct FileUpload(String destination,
        	String fileField, String accept) throws FileNotFoundException, IOException 
        {
        	return FileUpload(destination, fileField, accept, "Error");
        }

        public Struct FileUpload(String destination,
        	String fileField, String accept, String nameConflict) 
        	throws FileNotFoundException, IOException 
        {
        	return FileUpload(destination,fileField, accept, nameConflict, true);
        }

        public Struct FileUpload(String destination,
			String fileField,
			String accept,
			String nameConflict,
			boolean strict)
			throws FileNotFoundException, IOException 
		{
        	getSecurityService().checkPermission(coldfusion.security.SecurityManager.FILE_UPLOAD  );
			return FileUtils.upload(
							destination,
							fileField,
							accept,
							nameConflict,
							pageContext,
							strict);
		}
        
        // FileUploadAll defaults: accept '', nameConflict 'Error', strict true, continueOnError
        // false and errors null; FILE_UPLOADALL is checked in the full form.
        public Array FileUploadAll(String destination)
        {
        	return FileUploadAll(destination, "");
        }
        
        public Array FileUploadAll(String destination, String accept)
        {
        	return FileUploadAll(destination, accept, "Error");
        }
        
        public Array FileUploadAll(String destination, 
						String accept,
						String nameConflict)
		{
			return FileUploadAll(destination, accept, nameConflict, true);
		}
		
		public Array FileUploadAll(String destination, 
						String accept,
						String nameConflict,
						boolean strict)
		{
			return FileUploadAll(destination, accept, nameConflict, strict, false);
		}

		public Array FileUploadAll(String destination, 
									String accept,
									String nameConflict,
									boolean strict,
									boolean continueOnError)
		{
			return FileUploadAll(destination, accept, nameConflict, strict, continueOnError, null);
		}    	 
    
		public Array FileUploadAll(String destination, 
			String accept,
			String nameConflict,
			boolean strict,
			boolean continueOnError,
			String errors)
		{
			getSecurityService().checkPermission(coldfusion.security.SecurityManager.FILE_UPLOADALL );
			
			return FileUtils.uploadAll(destination,
					accept, 
					nameConflict, 
					pageContext, 
					strict, 
					continueOnError, 
					errors);
		}
        
		// Only the source is verified; both paths are resolved against the page before the move.
		public void FileMove(String source, String destination)
		{
			getSecurityService().checkPermission(coldfusion.security.SecurityManager.FILE_MOVE );
			
			FileUtils.verifyFile(source);
		    	FileUtils.move(Utils.getFileFullPath(source, pageContext), Utils.getFileFullPath(destination, pageContext));
		}
		
		// The file is verified before its path is resolved and deleted.
		public void FileDelete(String file)
		{
			getSecurityService().checkPermission(coldfusion.security.SecurityManager.FILE_DELETE);

			FileUtils.verifyFile(file);
			
			FileUtils.delete(Utils.getFileFullPath(file, pageContext));
		}
		
		// The default mode is 'read'. Each overload checks FILE_OPEN, so this one-argument form
		// checks it three times before opening.
		public FileStreamWrapper FileOpen(String path)
		{
			return FileOpen(path, "read");
		}
		
		public FileStreamWrapper FileOpen(String path, String mode)
		{
			getSecurityService().checkPermission(coldfusion.security.SecurityManager.FILE_OPEN);
			return FileOpen(path, mode, FileUtils.DEFAULT_CHARSET);
		}

		public FileStreamWrapper FileOpen(String path, String mode, String charset)
		{
			getSecurityService().checkPermission(coldfusion.security.SecurityManager.FILE_OPEN);
			return FileOpen(path, mode, charset, false);
		}

		// The path is verified, then resolved against the page before FileStreamWrapper opens it
		// with the mode, charset and seekable flag.
		public FileStreamWrapper FileOpen(String path, String mode, String charset, boolean seekable)
		{
			getSecurityService().checkPermission(coldfusion.security.SecurityManager.FILE_OPEN);
			
			FileUtils.verifyFile(path);
	    	String filepath = Utils.getFileFullPath(path, pageContext);
	    	return new FileStreamWrapper(filepath, mode, charset, seekable);
		}
		
		// The second argument is read by the first argument's type. With an open file object it
		// must parse as an int buffer size, or Integer.parseInt throws; with a path it is the
		// charset.
		public Object FileRead(Object fileObjOrPath, String bufferSizeOrCharset)
		{
			getSecurityService().checkPermission(coldfusion.security.SecurityManager.FILE_READ);
			
			if(fileObjOrPath instanceof FileStreamWrapper)
			{
				int bufferSize = Integer.parseInt(bufferSizeOrCharset);
				FileStreamWrapper fileObj = (FileStreamWrapper)fileObjOrPath;
				return fileObj.read(bufferSize);
			}

			String file = fileObjOrPath.toString();
			FileUtils.verifyFile(file);

			file = Utils.getFileFullPath(file, pageContext);
			return FileUtils.readFile(file, bufferSizeOrCharset);
		}


			//MIME retrieval functions.
		public String FileGetMimeType(Object fileObjOrPath) throws Exception
		{ 
			return FileGetMimeType(fileObjOrPath, true);
		}
		// An open file object supplies its path directly without re-verifying it. A plain path is
		// verified and resolved first.
		public String FileGetMimeType(Object fileObjOrPath, boolean strict) throws Exception
		 { 
			String filepath;
			
			if(fileObjOrPath instanceof FileStreamWrapper)
			{
				FileStreamWrapper fileObj = (FileStreamWrapper)fileObjOrPath;
				filepath = fileObj.getFilepath();
			}
			else
			{
		        filepath = fileObjOrPath.toString();
		       
		        FileUtils.verifyFile(filepath);
		           	
		    	filepath = Utils.getFileFullPath(filepath, pageContext);
			}
	    	
			return FileUtils.getMimeType(filepath, strict);
		 }

		// A null charset lets readFile pick its default.
		public String FileRead(String filepath)
		{
			getSecurityService().checkPermission(coldfusion.security.SecurityManager.FILE_READ);
			
			FileUtils.verifyFile(filepath);
			return FileUtils.readFile(Utils.getFileFullPath(filepath, pageContext), null);
		}
		
		public String FileReadLine(FileStreamWrapper fileobj)
		{
			getSecurityService().checkPermission(coldfusion.security.SecurityManager.FILE_READ);
			
			return (fileobj.readLine());
		}

		public byte[] FileReadBinary(String filepath)	
		{
			getSecurityService().checkPermission(coldfusion.security.SecurityManager.FILE_READ);
			FileUtils.verifyFile(filepath);
			return FileUtils.readBinaryFile(Utils.getFileFullPath(filepath, pageContext));
		}

		// Appends IOUtils.lineSeparator, so the line ending follows the server platform.
		public void FileWriteLine(FileStreamWrapper fileObj, String content)
		{
			getSecurityService().checkPermission(coldfusion.security.SecurityManager.FILE_WRITE);
			content = content + IOUtils.lineSeparator;
			fileObj.write(content);
		}
		
		// Open file objects are written directly. Anything else is treated as a path and written
		// with FileUtils.DEFAULT_CHARSET through the three-argument form, which checks FILE_WRITE
		// again.
		public void FileWrite(Object fileObjOrPath, Object content)
		{
			getSecurityService().checkPermission(coldfusion.security.SecurityManager.FILE_WRITE);
			if(fileObjOrPath instanceof FileStreamWrapper)
				((FileStreamWrapper)fileObjOrPath).write(content);
			else
				FileWrite(fileObjOrPath.toString(), content, FileUtils.DEFAULT_CHARSET);
		}
		
		public void FileWrite(String filepath, Object content, String charset)
		{
			getSecurityService().checkPermission(coldfusion.security.SecurityManager.FILE_WRITE);
			
			FileUtils.verifyFile(filepath);
			filepath = Utils.getFileFullPath(filepath, pageContext);
			FileUtils.writeFile(filepath, content, charset);
		}
		
		public void FileAppend(String filepath, Object content, String charset) throws IOException
		{
			getSecurityService().checkPermission(coldfusion.security.SecurityManager.FILE_WRITE);
		
			FileUtils.verifyFile(filepath);
			filepath = Utils.getFileFullPath(filepath, pageContext);
			FileUtils.appendFile(filepath, content, true, charset);
		}
		
		public boolean FileIsEOF(FileStreamWrapper fileObj)
		{
			return fileObj.isEndOfFile();
		}
		
		public void FileSeek(FileStreamWrapper fileObj, long pos)
		{
			fileObj.seek(pos);
		}
		
		public void FileSkipBytes(FileStreamWrapper fileObj, int bytes)
		{
			fileObj.skip(bytes);
		}
		
		public void FileClose(FileStreamWrapper fileObj)
		{
			fileObj.close();
		}
		
		public boolean IsFileObject(Object fileObj)
		{
			return (fileObj instanceof FileStreamWrapper);	
		}
		
		// Virtual-file paths are refused with AttributesNotSupportedException before verifyFile
		// runs.
		public void FileSetAttribute(String filepath, String attribute)
		{
			getSecurityService().checkPermission(coldfusion.security.SecurityManager.FILE_SET_ATTRIBUTE);
		     
			if (filepath != null && VFSFileFactory.checkIfVFile(filepath)) {
				throw new FileTag.AttributesNotSupportedException();
			}
			
			FileUtils.verifyFile(filepath);
			FileUtils.setFileAttributes(Utils.getFileFullPath(filepath, pageContext), attribute);
		}
		
		// Virtual files are refused with ModeNotSupportedException; real paths are verified and
		// resolved before setUnixAccessMode applies the mode.
		public void FileSetAccessMode(String filepath, int mode)
		{
			getSecurityService().checkPermission(coldfusion.security.SecurityManager.FILE_SET_ACCESSMODE );
			if (filepath != null && VFSFileFactory.checkIfVFile(filepath)) {
				throw new FileTag.ModeNotSupportedException();
			}
			
			FileUtils.verifyFile(filepath);
			FileUtils.setUnixAccessMode(Utils.getFileFullPath(filepath, pageContext), mode);
		}
		
		// The path is verified and resolved before the modification time is set from date.
		public void FileSetLastModified(String filepath, Date date)
		{
			getSecurityService().checkPermission(coldfusion.security.SecurityManager.FILE_SET_LASTMODIFIED  );
			FileUtils.verifyFile(filepath);
			FileUtils.setLastModified(Utils.getFileFullPath(filepath, pageContext), date);
		}
		
		public Map GetFileInfo(String filepath) 
		{
			getSecurityService().checkPermission(coldfusion.security.SecurityManager.FILE_GET_INFO);
			return FileUtils.getFileMetadata(Utils.getFileFullPath(filepath, pageContext));
		}
		    
	   // Fetched on every call, so permission checks use whatever security service ServiceFactory
	   // currently holds.
	   private static SecurityService getSecurityService() {
			return ServiceFactory.getSecurityService();
	   }
        
	   // Directory test through VFSFileFactory; a regular file answers false.
	   public final boolean DirectoryExists(String absolute_path) {
		  	getSecurityService().checkPermission(coldfusion.security.SecurityManager.DIR_EXISTS);
	        File f = VFSFileFactory.getFileObject(absolute_path);

	        if (f.isDirectory())
	           return true;

	        return false;

	    }
        // The raw path is verified before it is resolved against the page and created.
        public final void DirectoryCreate(String path){
        	getSecurityService().checkPermission(coldfusion.security.SecurityManager.DIR_CREATE);
		FileUtils.verifyFile(path);
        	path = Utils.getFileFullPath(path, pageContext);
    		FileUtils.createDirectory(path);
        }

        public void DirectoryCopy(String source, String destination)
        {
        	DirectoryCopy(source, destination, false, null);
        }
        
        public void DirectoryCopy(String source, String destination, 
        		boolean recurse)
        {
        	DirectoryCopy(source, destination, recurse, null);
        	
        }
        // The destination is prepared with its raw path first. copyDirectory then receives
        // recurse, filter, destination and source in that order, both paths resolved against the
        // page.
        public void DirectoryCopy(String source, String destination, 
        		boolean recurse, String filter)
        {
        	getSecurityService().checkPermission(coldfusion.security.SecurityManager.DIR_COPY);
    	
        	FileUtils.verifyFile(source);
        	FileUtils.createDestination(destination);
        	FileUtils.copyDirectory(recurse, 
					filter,
					Utils.getFileFullPath(destination, pageContext),
					Utils.getFileFullPath(source, pageContext));
        }
		// recurse defaults to false. The DirectoryList overloads after the exception classes add
		// resultType ('path' by default), filter, sort and type.
		public final Object DirectoryList(String path) {
			return DirectoryList(path, false);
		}

    /** thrown when an invalid radix is provided to FormatBaseN */
    public static class InvalidRadixException extends ExpressionException {
        /**
         * Carries the function name and the radix that fell outside 2..36.
         */
        public String funcName;
        public int radix;

        InvalidRadixException(String funcName, int radix) {
            this.funcName = funcName;
            this.radix = radix;
        }
    }

    /** thrown when the number passed in to InputBaseN is invalid for the
     *  given radix. */
    public static class InvalidBaseNumberException extends ExpressionException {
        public String funcName;
        public String argValue;
        public int radix;

        InvalidBaseNumberException(String argValue, int radix) {
            this.argValue = argValue;
            this.radix = radix;
        }
    }

    // Raised when ToString is given an encoding for a value that is not binary.
    public static class InvalidEncodingUsageException extends ExpressionException {
        public String funcName;

        InvalidEncodingUsageException(String funcName) {
            this.funcName = funcName;
        }
    }


    // Each DirectoryList overload verifies and resolves the path, then passes null for any filter
    // or sort it does not take.
    public final Object DirectoryList(String path, boolean recurse) {
        getSecurityService().checkPermission(coldfusion.security.SecurityManager.DIR_LIST);
        FileUtils.verifyFile(path);
        path = Utils.getFileFullPath(path, pageContext);
        return FileUtils.listFiles(path, recurse, "path", null, null);
    }

    public final Object DirectoryList(String path, boolean recurse,
            String resultType) {
        getSecurityService().checkPermission(coldfusion.security.SecurityManager.DIR_LIST);
        FileUtils.verifyFile(path);
        path = Utils.getFileFullPath(path, pageContext);
        return FileUtils.listFiles(path, recurse, resultType, null, null);
    }

    public final Object DirectoryList(String path, boolean recurse,
            String resultType, Object filter) {
        getSecurityService().checkPermission(coldfusion.security.SecurityManager.DIR_LIST);
        FileUtils.verifyFile(path);
        path = Utils.getFileFullPath(path, pageContext);
        return FileUtils.listFiles(path, recurse, resultType, filter, null);
    }

    public final Object DirectoryList(String path, boolean recurse,
            String resultType, Object filter, String sort) {
        getSecurityService().checkPermission(coldfusion.security.SecurityManager.DIR_LIST);
        FileUtils.verifyFile(path);
        path = Utils.getFileFullPath(path, pageContext);
        return FileUtils.listFiles(path, recurse, resultType, filter, sort);
    }

    public final Object DirectoryList(String path, boolean recurse,
            String resultType, Object filter, String sort, String type) {
    	getSecurityService().checkPermission(coldfusion.security.SecurityManager.DIR_LIST);
        FileUtils.verifyFile(path);
        path = Utils.getFileFullPath(path, pageContext);
        return FileUtils.listFiles(path, recurse, resultType, filter, sort,
                type);
    }

    // Non-recursive by default.
    public final void DirectoryDelete(String path) {
        DirectoryDelete(path, false);
    }

    public final void DirectoryDelete(String path, boolean recurse) {
        getSecurityService().checkPermission(coldfusion.security.SecurityManager.DIR_DELETE);
        FileUtils.verifyFile(path);
        path = Utils.getFileFullPath(path, pageContext);
        FileUtils.deleteDirectory(path, recurse);
    }

    // Both paths are verified before either is resolved against the page.
    public final void DirectoryRename(String path, String newPath) {
    	getSecurityService().checkPermission(
                coldfusion.security.SecurityManager.DIR_RENAME);
        FileUtils.verifyFile(path);
        FileUtils.verifyFile(newPath);
        path = Utils.getFileFullPath(path, pageContext);
        newPath = Utils.getFileFullPath(newPath, pageContext);
        FileUtils.renameDirectory(path, newPath);
    }

    // Maps path to a file-system path relative to the current page through Utils.expandPath.
    public final String ExpandPath(String path) {
        return Utils.expandPath(path, pageContext);
    }

    public final String GetBaseTemplatePath() {
        return Utils.getBaseTemplatePath(pageContext);
    }

    public final String GetCurrentTemplatePath() {
        return getPagePath();
    }

    public final NeoPageContext GetPageContext() {
    	// Hands out the live page context after the GET_PAGE_CONTEXT check.
    	getSecurityService().checkPermission(coldfusion.security.SecurityManager.GET_PAGE_CONTEXT);
        return pageContext;
    }

    public final Struct GetPrinterInfo(String printer) {
    	getSecurityService().checkPermission(coldfusion.security.SecurityManager.GET_PRINTER_INFO);
        return PrinterInfo.getInfo(pageContext, printer);
    }

    public final Struct GetPrinterInfo() {
        return GetPrinterInfo(null);
    }

    // Joins printer names with commas through ListAppend; with no printers the result is an empty
    // string.
    public final String GetPrinterList() {
    	getSecurityService().checkPermission(coldfusion.security.SecurityManager.GET_PRINTER_INFO);
        Object[] printers = PrinterInfo.getPrinters();
        String pList = "";
        for (int i = 0; i < printers.length; i++) {
            pList = ListFunc.ListAppend(pList, (String) printers[i], ",");
        }
        return pList;
    }

    /**
     * Returns the context path of the current request, or "/" when the
     * request is not an HTTP request.
     */
    public final String GetContextRoot() {
        // Going through GetPageContext means GET_PAGE_CONTEXT permission is needed to read the
        // context root.
        Object req = GetPageContext().getRequest();
        if (req instanceof HttpServletRequest) {
            return ((HttpServletRequest) req).getContextPath();
        }
        return "/";
    }

    public static String GetDirectoryFromPath(String path) {
        return Utils.getDirectoryFromPath(path);
    }

    public static String GetFileFromPath(String path) {
        return Utils.getFileFromPath(path);
    }

    public final String GetTempDirectory() {
        return Utils.getTempDir(pageContext);
    }

    public final String GetTempFile(String dir, String prefix) {
        return Utils.getTempFile(pageContext, dir, prefix);
    }

    // Checks TEMPLATE_PATH, then returns the same value as GetBaseTemplatePath.
    public final String GetTemplatePath() {
        getSecurityService().checkPermission(coldfusion.security.SecurityManager.TEMPLATE_PATH);
        return GetBaseTemplatePath();
    }

    // An empty value is 'No' instead of a cast error; other values are converted with
    // Cast._boolean.
    public static String YesNoFormat(Object b) {
        if (Cast._String(b).length() == 0) {
            return "No";
        } else {
            return Cast._boolean(b) ? "Yes" : "No";
        }
    }
    // Same as YesNoFormat but returns 'true' or 'false'.
    public static String BooleanFormat(Object b) {
        if (Cast._String(b).length() == 0) {
            return "false";
        } else {
            return Cast._boolean(b) ? "true" : "false";
        }
    }

    public final boolean DeleteClientVariable(String name) {
        return OtherFunc.DeleteClientVariable(pageContext, name);
    }

    public final String GetClientVariablesList() {
        return OtherFunc.GetClientVariablesList(pageContext);
    }

    /**
     * Preserves Single Quotes in a supplied string
     */
    public final String PreserveSingleQuotes(String str) {
        // Looks up the variable named by str and returns its scalar string form, so the argument
        // is a variable name, not the text to keep.
        return _autoscalarize(pageContext.findAttribute(str)).toString();
    }

    /**
     * removes carriage return from a string.
     */
    public static String StripCr(String str) {
        // Null passes through. Only '\r' is removed; '\n' stays.
        if (str == null) {
            return str;
        }
        return str.replaceAll("[\\r]", "");
    }

    public static String ParagraphFormat(String string) {
        return StringFormatter.paragraphFormat(string);
    }

    // Encodes with the response's character encoding, falling back to the server default when
    // there is no page context, no response or no encoding on it.
    public final String URLEncodedFormat(String str) {
        String enc = null;
        if (pageContext != null) {
            ServletResponse response = pageContext.getResponse();
            if (response != null) {
                enc = response.getCharacterEncoding();
            }
        }
        if (enc == null) {
            enc = RuntimeServiceImpl.getDefaultCharset();
        }
        return URLEncodedFormat(str, enc);
    }


    // Encoding failures, such as an unknown charset, surface as InvalidCharacterEncodingException.
    public static String URLEncodedFormat(String str, String charset) {
        try {
            return URLEncoder.encode(str, charset);
        } catch (IOException ex) {
            throw new Encryptor.InvalidCharacterEncodingException(ex);
        }
    }

    public static String URLDecode(String str, String charset) {
        try {
            return URLDecoder.decode(str, charset);
        } catch (IOException ex) {
            throw new Encryptor.InvalidCharacterEncodingException(ex);
        }
    }

    /**
     * Decodes urlEncodedString using the character set of the request.
     *
     * @param urlEncodedString string to be decoded
     */
    public String URLDecode(String urlEncodedString) {
        // The charset comes from getRequestCharset: URL scope first, then FORM scope, then the
        // server default.
        return URLDecode(urlEncodedString, getRequestCharset());
    }

    public final Array ValueArray(Object query, String colName) {
        return OtherFunc.ValueArray(query, colName, null);
    }

    // OtherFunc resolves colName from the page context and joins its values with the delimiter.
    // The quote is '' here and a single quote in QuotedValueList.
    public final String ValueList(String colName, String delimiter) {
        return OtherFunc.ValueList(pageContext, colName, delimiter, "");
    }

    public final String ValueList(String colName) {
        return ValueList(colName, ",");
    }

    public final String QuotedValueList(String colName, String delimiter) {
        return OtherFunc.ValueList(pageContext, colName, delimiter, "'");
    }

    public final String QuotedValueList(String colName) {
        return QuotedValueList(colName, ",");
    }

    // Same as IsDefined, including its error for a malformed name.
    public boolean ParameterExists(String varName) {
        return IsDefined(varName);
    }

    public static boolean IsStruct(Object variable) {
        return Struct.IsStruct(variable);
    }

    // Overwrite defaults to true. The boolean form always answers true, while _structAppend
    // returns the target map.
    public static boolean StructAppend(Map m, Map n) {
        _structAppend(m, n, true);
        return true;
    }

    public static Map _structAppend(Map m, Map n) {
        return _structAppend(m, n, true);
    }

    public static boolean StructAppend(Map m, Map n, boolean overWriteFlag) {
        _structAppend(m, n, overWriteFlag);
        return true;
    }

    public static Map _structAppend(Map m, Map n, boolean overWriteFlag) {
        return Struct.StructAppend(m, n, overWriteFlag);
    }

    public final boolean StructClear(Map m) {
        return Struct.StructClear(m);
    }

    // XML node maps cannot be copied this way and throw XmlUnsupportedFunctionException.
    public final Map StructCopy(Map struct) throws Throwable {
        if (struct instanceof XmlNodeMap) {
        	throw new XmlUnsupportedFunctionException("StructCopy");
        }
        return Struct.StructCopy(struct);
    }

    public final int StructCount(Map m) {
        return Struct.StructCount(m);
    }

    public final boolean StructDelete(Map s, String key) {
        return StructDelete(s, key, false);
    }

    public final boolean StructDelete(Map s, String key, boolean indicateEx) {
         return Struct.StructDelete(s, key, indicateEx);
    }

    // A null result or any exception from Cast._Map counts as not convertible.
    private boolean IsConvertableToMap(Object obj) {
        try {
            if (Cast._Map(obj) == null) {
                return false;
            }
        }
        catch (Exception e) {
            return false;
        }
        return true;
    }

    // Null or empty paths throw InvalidPathException. A plain identifier that already exists is
    // returned as it is; one that is missing and has no dot is created as an empty struct and
    // stored. Every other path is walked token by token below, creating missing containers on the
    // way.
    public final Object StructGet(String path) {
        if (path == null
                || path.length() == 0) {
            throw new InvalidPathException("StructGet", path);
        }
        Object currentContainer = null;
        if (ExprClassLoader.isIdentifierExpr(path)) {
            try {
                return _get(path);
            }
            catch (Exception e) {
                // struct does not exist, return an empty struct
                if (path.indexOf('.') == -1) {
                    Object result = new Struct();
                    _set(path, result);
                    return result;
                }
            }
        }
        // token kinds: 130 identifier, 106 '.', 107 '[', 108 ']', 128 integer, 0 end of input
        UndottedCFMLLexer lex = new UndottedCFMLLexer(path);
        Token currentToken = lex.getNextToken();
        // first token must be a variable name
        if (currentToken.kind != 130) {
            throw new ArgumentMismatchException("StructGet", "variable name",
                    currentToken.image + " " + currentToken.kind);
        }
        // get/insert the variable into the page context
        String varName = currentToken.image;
        // The token after the root name decides the root's type: '.' or end of input needs a map,
        // '[' needs an array. An existing value of the right kind is kept, and anything else is
        // replaced.
        currentToken = lex.getNextToken();
        // we are an empty struct or array...make one on the pagecontext
        if ((currentToken.kind == 106
                || currentToken.kind == 0)
                && !(IsDefined(varName) && IsConvertableToMap(_get(varName)))) {
                currentContainer = new Struct();
                _set(varName, currentContainer);
        }
        else if (currentToken.kind == 107
                && !(IsDefined(varName) && IsArray(_get(varName)))) {
                // A missing or non-array root followed by '[' becomes a new Vector, while arrays
                // created deeper in the walk are Array instances.
                currentContainer = new Vector();
                _set(varName, currentContainer);
        }
        else {
            // try and get the value
            currentContainer = _get(varName);
        }
        // loop and delve into our data structure
        while (currentToken.kind != 0) {
            if (currentToken.kind == 106) {
                // delve into a struct
                Map s = Cast._Map(currentContainer);
                // A '.' must be followed by an identifier; a number or bracket here throws
                // ArgumentMismatchException naming the structure key.
                Token structKey = lex.getNextToken();
                if (structKey.kind != 130) {
                    throw new ArgumentMismatchException("StructGet",
                            "structure key", structKey.image);
                }
                currentToken = lex.getNextToken();
                if (currentToken.kind == 106
                        || currentToken.kind == 0) {
                    // the key must hold a struct
                    if (!s.containsKey(structKey.image)
                            || (!IsConvertableToMap(s.get(structKey.image)))) {
                        s.put(structKey.image, new Struct());
                    }
                }
                else if (currentToken.kind == 107)
                {
                    // the key must hold an array
                    if (!s.containsKey(structKey.image)
                            || (!IsArray(s.get(structKey.image)))) {
                        s.put(structKey.image, new Array());
                    }
                }
                else {
                    // we are in trouble we did not expect anything after the
                    // struct key!
                    throw new ArgumentMismatchException("StructGet",
                            "'.' or '['", currentToken.image);
                }
                currentContainer = s.get(structKey.image);
            }
            else if (currentToken.kind == 107) {
                // delve into an array
                FastArray a = Cast._Array(currentContainer);
                Token indexToken = lex.getNextToken();
                currentToken = lex.getNextToken();
                if (currentToken.kind != 108) {
                    throw new ArgumentMismatchException("StructGet", "']'",
                            currentToken.image);
                }
                if (indexToken.kind != 128) {
                    throw new ArgumentMismatchException("StructGet", "integer",
                            indexToken.image);
                }
                // Path indexes are 1-based: [3] means slot 2, and setSize grows the array so that
                // slot exists.
                int index = Integer.parseInt(indexToken.image);
                index--;
                if (a.size() < index + 1) {
                    a.setSize(index + 1);
                }
                currentToken = lex.getNextToken();
                // the element must hold a struct or an array, depending on what follows
                if (currentToken.kind == 106
                        || currentToken.kind == 0) {
                    if (a.get(index) == null
                            || (!IsStruct(a.get(index)))) {
                        a.set(index, new Struct());
                    }
                }
                else if (currentToken.kind == 107)
                {
                    if (a.get(index) == null
                            || (!IsArray(a.get(index)))) {
                        a.set(index, new Array());
                    }
                }
                else {
                    throw new ArgumentMismatchException("StructGet",
                            "'.' or '['", currentToken.image);
                }
                currentContainer = a.get(index);
            }
            else {
                throw new ArgumentMismatchException("StructGet", "'.' or '['",
                        currentToken.image);
            }
        }
        // the last container reached is the one to return
        return currentContainer;
    }

    public final void StructEach(Map s, UDFMethod function) {
        Struct.StructEach(s, function);
    }

    public final Object StructFind(Map s, String key) {
        return Struct.StructFind(s, key);
    }

    public final Array StructFindKey(Map s, String key) {
        return StructFindKey(s, key, "ONE");
    }

    // XML node maps are refused with XmlUnsupportedFunctionException; StructFindValue below does
    // the same.
    public final Array StructFindKey(Map s, String key, String scope) {
    	if (s instanceof XmlNodeMap) {
            throw new XmlUnsupportedFunctionException("StructFindKey");
        }
        return Struct.StructFindKey(s, key, scope);
    }

    public final Array StructFindValue(Map s, String val) {
        return StructFindValue(s, val, "ONE");
    }

    public final Array StructFindValue(Map s, String val, String scope) {
    	if (s instanceof XmlNodeMap) {
            throw new XmlUnsupportedFunctionException("StructFindValue");
        }
        return Struct.StructFindValue(s, val, scope);
    }

    // Overwriting an existing key is refused unless allowOverwrite is true.
    public final boolean StructInsert(Map s, String key, Object value) {
        return StructInsert(s, key, value, false);
    }

    public final boolean StructInsert(Map s, String key, Object value,
            boolean allowOverwrite) {
         return Struct.StructInsert(s, key, value, allowOverwrite);
    }

    public final boolean StructIsEmpty(Map s) {
        return Struct.StructIsEmpty(s);
    }

    public final Array StructKeyArray(Map struct) {
        return Struct.StructKeyArray(struct);
    }

    public final boolean StructKeyExists(Map struct, String key) {
        return Struct.StructKeyExists(struct, key);
    }

    // Queries and exceptions are cast to maps so the same key test applies to them.
    public final boolean QueryKeyExists(Object query, String key) {
        return Struct.StructKeyExists(Cast._Map(query), key);
    }

    public final boolean ExceptionKeyExists(Object neoException, String key) {
        return Struct.StructKeyExists(Cast._Map(neoException), key);
    }

    public final String StructKeyList(Map struct) {
        return Struct.StructKeyList(struct);
    }

    public final String StructKeyList(Map struct, String delimiter) {
        return Struct.StructKeyList(struct, delimiter);
    }

    public static FastHashtable StructNew() {
        return Struct.StructNew();
    }

    // Only 'ordered' (any case) is accepted; other type names throw InvalidStructTypeException.
    public static FastHashtable StructNew(String structType) {
    	if ("ordered".equalsIgnoreCase(structType)) {
    		return StructAbstract.StructNewOrdered();
    	}
    	throw new InvalidStructTypeException(structType);
    }

    public final Array StructSort(Map struct, String sortType, String sortOrder, String path) {
        return StructSort(struct, sortType, sortOrder, path, false);
    }

    // XML node maps are refused; localeSensitive defaults to false and path to ''.
    public final Array StructSort(Map struct, String sortType, String sortOrder, String path, boolean localeSensitive) {
    	if (struct instanceof XmlNodeMap)
        {
            throw new XmlUnsupportedFunctionException("StructSort");
        }
        return Struct.StructSort(struct, sortType, sortOrder, path,localeSensitive);
    }

    public final Array StructSort(Map struct, String sortType, String sortOrder) {
        return StructSort(struct, sortType, sortOrder, "");
    }

    // A String means a sort type in ascending order, a UDFMethod a comparator, and anything else
    // throws. The one-argument form below sorts as 'text'.
    public final Array StructSort(Map struct, Object sortTypeOrFunction) {
        if (sortTypeOrFunction instanceof String) {
            return StructSort(struct, (String)sortTypeOrFunction, "asc");
        } else if (sortTypeOrFunction instanceof UDFMethod) {
            return Struct.StructSort(struct, (UDFMethod)sortTypeOrFunction);
        } else {
            throw new InvalidSortingCriteriaException();
        }
    }

    public final Array StructSort(Map struct) {
        return StructSort(struct, "text");
    }

    public final boolean StructUpdate(Map struct, String key, Object value) {
         return Struct.StructUpdate(struct, key, value);
    }

    public final long GetTickCount() {
        return System.currentTimeMillis();
    }

    // Rounds half away from zero to two decimals only when the text has exactly three digits after
    // a '.' that is not its first character. For '2.125', preCnt is '.125', nPrec is 2, and
    // floor(212.5 + 0.5) = 213 gives 2.13. Other inputs are returned unchanged and left to the
    // formatter's own rounding.
    private double roundoff(double num,String number)
  {
     double tempnum = 0;
     if(number.indexOf(".")>0)
    {
    String preCnt=number.substring(number.indexOf("."),number.length());
    int nPrec=preCnt.length()-2;
    if(nPrec == 2)
    {
        double dPow10 = Math.pow(10,nPrec);
        tempnum= num>=0 ? Math.floor(dPow10*num + 0.5) :
                         -Math.ceil(dPow10*num - 0.5);

          tempnum = tempnum / dPow10;
          return tempnum;
    }
  }

  return num;
  }

    // Null or empty gives '$0.00'. A negative number drops its sign from both the value and its
    // text and is wrapped in parentheses, so '-1234.5' becomes '($1,234.50)'. Text that does not
    // parse throws InvalidFunctionArgException.
    public final String DollarFormat(String number) {
        if (number == null || number.length() == 0)
            return "$0.00";

        StringBuffer ret = new StringBuffer();

        try {
            double num = Double.parseDouble(number);
            boolean neg = false;

            if (num < 0) {
                neg = true;
                number = number.substring(1,number.length());
                num = -num;
            }

            if (neg)
                ret.append('(');
            ret.append('$');
            synchronized ( decimalFormatter ) {
                ret.append( decimalFormatter.format( roundoff(num,number)) );
            }
            if (neg)
                ret.append(')');

            return ret.toString();
        } catch (NumberFormatException e) {
            throw new InvalidFunctionArgException("DollarFormat", 1, number,
                                                  RB.getString(CFPage.class, "CFPage.Number"));
        }
    }

    // Rounds half-up to two places before grouping, so 1234.5 formats as '1,234.50'; an empty
    // value gives '0.00'.
    public final String DecimalFormat(Object value) {
        BigDecimal number = formattableBigDecimal(value);
        synchronized ( decimalFormatter ) {
            return decimalFormatter.format( number.setScale(2, BigDecimal.ROUND_HALF_UP) );
        }
    }

    /**
     * Converts a number from base 10 to the specified base.
     * @param number the number to be converted
     * @param radix the radix of the result.
     *              must be between 2 and 36
     * @return the number converted to the specified base
     */
    public static String FormatBaseN(int number, int radix) {
        if (radix < 2 || radix > 36)
            throw new InvalidRadixException("FormatBaseN", radix);

        // Example: -1 in radix 16 becomes 4294967295 unsigned, giving 'ffffffff'; in radix 8 it
        // stays signed and gives '-1'.
        try {
            if (radix == 2 || radix == 16) {
                /**
                 * Negative numbers are converted to hex or binary
                 * as unsigned values.
                 */
                return Long.toString(unsignedInt(number), radix);
            } else {
                return Long.toString(number, radix);
            }
        } catch (NumberFormatException ex) {
            throw new IllegalFuncArgumentException("FormatBaseN",
                Integer.toString(number), 1, int.class);
        }
    }

    /**
     * Converts a number from specified base to base 10.
     * 'radix' must be a integer between 2 and 36.
     * @param string the string to be converted
     * @param radix the radix of string. Must be a integer between 2 and 36
     * @return the string converted to base 10
     */
    public static String InputBaseN(String string, int radix) {
       // A leading '0x' is stripped whatever the radix. More than 32 remaining characters, digits
       // invalid for the radix, or a radix outside BigInteger's 2..36 all end in
       // InvalidBaseNumberException. '0xff' in radix 16 gives '255', and values beyond the long
       // range are allowed within that length.
       try {
            if (string.startsWith("0x"))
                string = string.substring(2, string.length());
            if (string.length() > 32)
                throw new InvalidBaseNumberException(string, radix);
            else
                return new BigInteger(string, radix).toString();
        } catch (NumberFormatException ne) {
            throw new InvalidBaseNumberException(string, radix);
        }
    }

    /**
     * This method returns the bits of an int as an unsigned value in a long.
     */
    protected static long unsignedInt(int arg) {
        // Masks off sign extension, so -1 becomes 4294967295.
        return arg & 0xffffffffL;
    }


    // Binary values are decoded with the response's character encoding; anything else is
    // string-cast.
    public final String ToString(Object any_value) {
        if (any_value instanceof byte[]) {
            String responseEncoding = pageContext.getResponse()
                .getCharacterEncoding();

            try {
                return new String((byte[]) any_value, responseEncoding);
            } catch (UnsupportedEncodingException ex) {
                throw new EncodingException(responseEncoding);
            }
        }

        return Cast._String(any_value);
    }

    // The encoding applies only to binary input. Any other value throws
    // InvalidEncodingUsageException.
    public final String ToString(Object any_value, String encoding) {
        if (any_value instanceof byte[]) {
            try {
                return new String((byte[]) any_value, encoding);
            } catch (UnsupportedEncodingException ex) {
                throw new EncodingException(encoding);
            }
        }

        throw new InvalidEncodingUsageException("toString");
    }

    // Throws InvalidFunctionNoArgException on every call, including implicit ones such as string
    // concatenation with the page object.
    public final String toString() {
        throw new InvalidFunctionNoArgException("toString");
    }

    // UUIDUtils is called with true, and the format is decided there.
    public final String CreateUUID() {
        return UUIDUtils.createUUID(true);
    }

    /**
     * Formats a section of HTML code for display, based on the version
     * passed into it.
     *
     * @param html
     *            The HTML code you wish to code format.
     * @param version
     *            double The version (2 is the default)
     */
    public static String HTMLCodeFormat(String html, double version) {
        return StringFormatter.htmlCodeFormat(html, version);
    }

    // The version defaults to 2; HTMLEditFormat below does the same.
    public static String HTMLCodeFormat(String html) {
        return HTMLCodeFormat(html, 2);
    }

    /**
     * The HTMLEditFormat function escapes special characters in a string,
     * so the string can be used in a form in an HTML page.
     *
     * @param html -
     *            The string you want to HTML edit for form entry.
     * @param version
     *            double The version (2 is the default)
     */
    public static String HTMLEditFormat(String html, double version) {
        return StringFormatter.htmlEditFormat(html, version);
    }

    public static String HTMLEditFormat(String html) {
        return HTMLEditFormat(html, 2);
    }

    /**
     * Returns mapping of names of all Cold Fusion functions.
     *
     * @return returns map object of key and value pairs.
     */
    public final Map GetFunctionList() {
        // Built once per process from the first caller's runtime class; later pages of other
        // classes get the same map.
        if(functionList == null) {
            functionList = StructNew();
            Method[] methods = this.getClass().getMethods();
            for (int i = 0; i < methods.length; i++) {
                String name = methods[i].getName();
                char c = name.charAt(0);
                // Keeps names whose first character is unchanged by upper-casing and is not '_':
                // 'ArrayLen' stays, while 'isValid' and '_find' are skipped. Overloads and
                // inherited public methods collapse onto one key each.
                if(c == '_' || c != Character.toUpperCase(c)) {
                    continue;
                }
                functionList.put(name, "");
            }
            // add functions that are not found among this class's methods
            functionList.put("WriteDump", "");
            functionList.put("WriteLog", "");
            functionList.put("Trace", "");
            functionList.put("Location", "");
            functionList.put("Throw", "");

            functionList.put("IsNull", "");
        }
        return functionList;
    }

    /**
     * writes pure text to the output page context
     *
     * @param string
     */
    public final boolean WriteOutput(String string) throws IOException {
        // No encoding: the text is written as given.
        return WriteOutput(string,null);
    }

    public final boolean WriteOutput(String string, Object encoding) throws IOException {
        JspWriter outWriter = pageContext.getOut();
        if (outWriter instanceof CFOutput) {
            ((CFOutput) outWriter).cfoutput(true);
        }
        // A non-null encoding runs the text through ESAPIUtils.encodeFor before printing.
        if (encoding != null) {
            string = ESAPIUtils.encodeFor(encoding, string);
        }
        outWriter.print(string);
        if (outWriter instanceof CFOutput) {
            ((CFOutput) outWriter).cfoutput(false);
        }
        return true;
    }

    // Locale manager shared by every LS and locale function; the static initializer near the top
    // sets it.
    private static CFLocaleMgr cfLocaleMgr;

    static public class IllegalParamTypeException extends ExpressionException
    {
    }
    static public class InvalidRegexValidationTypeException extends ExpressionException
    {
    }
    static public class InvalidRangeValidationTypeException extends ExpressionException
    {
    }

    // Raised when the .NET port text in CreateObject cannot be parsed as an integer; port holds
    // that text.
    public static class InvalidPortException extends ApplicationException
    {
        private static final long serialVersionUID = 1;
        public String port;

        public InvalidPortException(String sPort)
        {
            this.port = sPort;
        }
    }

    public static class InvalidWriteBodyUsageException extends ApplicationException {    private static final long serialVersionUID = 1;
    }

    // Callable only inside a body tag: the current parent tag must implement BodyTag, otherwise
    // InvalidWriteBodyUsageException is thrown before anything is written.
    public final boolean WriteBody(String text) throws Exception
    {
        GenericTag parent = (GenericTag)pageContext.getParentTag();
        if ((!(parent instanceof BodyTag)))
            throw new InvalidWriteBodyUsageException();

        JspWriter outWriter = pageContext.getOut();
        if (outWriter instanceof CFOutput)
            ((CFOutput)outWriter).cfoutput(true);
        outWriter.print(text);
        if (outWriter instanceof CFOutput)
            ((CFOutput)outWriter).cfoutput(false);

        return true;
    }

    /**
     * Escapes a string for use in XML.
     * @param text Text content
     * @return XML safe representation
     */
    public static String XMLFormat(String text)
    {
        // StringFormatter does the escaping; the overload below passes escapeNewSet through.
        return StringFormatter.xmlFormat(text);
    }

    public static String XMLFormat(String text, boolean escapeNewSet)
    {
        return StringFormatter.xmlFormat(text, escapeNewSet);
    }

    /**
     * Return JS escaped string.
     */
    public static String JSStringFormat(String text)
    {
        return StringFormatter.jsStringFormat(text);
    }


    /**
     * Generates an http time string for the given date.
     *
     * @return time
     */
    public final String GetHttpTimeString(Object date)
    {
        // Dates are formatted directly, strings are parsed with ParseDateTime first, and anything
        // else goes through Cast._Date. The shared formatter is locked for each format call, and
        // the output follows 'EE, dd MMM yyyy HH:mm:ss zz' in GMT.
        String retString = "";
        if(date instanceof Date)
        {
            synchronized (httpDateFormatter)
            {
                retString = httpDateFormatter.format((Date)date);
            }
        }
        else if(date instanceof String)
        {
            synchronized (httpDateFormatter)
            {
                retString = httpDateFormatter.format(ParseDateTime((String)date));
            }
        }
        else
        {
            Date d = Cast._Date(date);
            synchronized (httpDateFormatter)
            {
                retString = httpDateFormatter.format(d);
            }
        }
        return retString;
    }

    /**
     * Generates an http time string for the current time.
     *
     * @return Time string
     */
    public final String GetHttpTimeString()
    {
        // The current time, wrapped as an OleDateTime.
        return GetHttpTimeString(new OleDateTime(new Date()));
    }

    /**
      * Hashes a value using the given algorithm and encoding.
      *
      * @param text The value to hash
      * @return String hashed output
      */
    public static String Hash(Object text, String algorithm, String encoding,
        int numIterations) throws IOException
    {
        RequestMonitorEventProcessor.onFunctionStart("Hash");//TEMPLATEPROFILER
        String output = SecurityUtils.hash(text, algorithm, encoding, "", numIterations);
        RequestMonitorEventProcessor.onFunctionEnd("Hash");//TEMPLATEPROFILER
        return output;
    }
    /**
        * Hashes a value using the given algorithm and encoding.
        *
        * @param text The value to hash
        * @return String hashed output
        */
    public static String Hash(Object text, String algorithm, String encoding) throws IOException
    {
        RequestMonitorEventProcessor.onFunctionStart("Hash");//TEMPLATEPROFILER
        String output = SecurityUtils.hash(text, algorithm, encoding, "");
        RequestMonitorEventProcessor.onFunctionEnd("Hash");//TEMPLATEPROFILER
        return output;

    }
    // The encoding defaults to the server's default charset.
    public static String Hash(Object text, String algorithm) throws IOException
    {
        return Hash(text, algorithm, RuntimeServiceImpl.getDefaultCharset());

    }

    /**
      * Hashes a value using the CFMX_COMPAT algorithm.
      *
      * @param text The value to hash
      * @return String hashed output
      */
    public static String Hash(Object text) throws IOException
    {

        // The algorithm defaults to CFMX_COMPAT.
        return Hash(text, "CFMX_COMPAT");

    }

    /**
        * HMac message authentication code
        *
        * @param text The value to authenticate
        * @return String hashed output
        */
       public static String HMac(Object text, Object key) throws IOException
       {

              // A null algorithm and null encoding are passed on for SecurityUtils.hmac to fill
              // in.
              return HMac(text, key, null);

       }

       /**
        * HMac message authentication code
        *
        * @param text The value to authenticate
        * @return String hashed output
        */
       public static String HMac(Object text, Object key, String algorithm) throws IOException
       {

              return HMac(text, key, algorithm, null);

       }

       /**
        * HMac message authentication code
        *
        * @param text The value to authenticate
        * @return String hashed output
        */
       public static String HMac(Object text, Object key, String algorithm, String encoding) throws IOException
       {
           RequestMonitorEventProcessor.onFunctionStart("HMac");//TEMPLATEPROFILER
           String output = SecurityUtils.hmac(text, key, algorithm, encoding);
           RequestMonitorEventProcessor.onFunctionEnd("HMac");//TEMPLATEPROFILER
           return output;
       }


    /**
     * Easy call for dynamic variable creation.
     * @param name
     * @param value
     * @return Value assigned to variable
     */
    public final Object SetVariable(String name, Object value)
    {
        // The value passes through _arrayAssign before it is stored, and that processed value is
        // what the caller gets back.
        value=_arrayAssign(value);

        try
        {
            // ExprClassLoader.set parses the name; a ParseException becomes
            // InvalidVariableNameException naming SetVariable.
            ExprClassLoader.set(name, value, this);
        }
        catch(ParseException e)
        {
            throw new InvalidVariableNameException(name, "SetVariable");
        }

        return value;
    }


    /*
     * CFMX Locale methods
     */

    /**
     * This method returns the current locale used for page formatting and internationalization.
     * The default implementation returns the system locale unless modified by a
     * <code>SetLocale</code> function call.
     * @return The current locale as a String, for exmple, "English (US)".
     */
    public final String GetLocale()
    {
        // When the manager cannot map the Java locale, by exception or by returning null, the
        // default CF locale is used instead.
        Locale locale = GetLocaleObj();
        CFLocale cflocale = null;
        try {
            cflocale = cfLocaleMgr.getCFLocale(locale);
        } catch (CFLocaleMgrException e) {
            // just get the default if err
        }
        if (cflocale == null)
            cflocale = cfLocaleMgr.getDefaultCFLocale();
        return(cflocale.GetCFLocaleString());
    }

    /**
     * This method returns the display name of the current locale, in that locale.
     * @return The current locale display name.
     */
    public final String GetLocaleDisplayName()
    {
        // The display name of the current locale, written in that same locale.
        Locale current = GetLocaleObj();
        return(current.getDisplayName(current));
    }

    /**
     * This method returns the display name for the supplied locale in the current locale used for page
     * formatting and internationalization.
     * @return The locale display name.
     */
    public final String GetLocaleDisplayName(String locale)
    {
        // The supplied locale's name as written in the page's current locale.
        CFLocale cflocale = cfLocaleMgr.getCFLocale(locale);
        return(cflocale.GetJavaLocaleObj().getDisplayName(GetLocaleObj()));
    }

    /**
     * This method returns the display name of the supplied locale in the locale inLocale.
     * @return The display name.
     */
    public final String GetLocaleDisplayName(String locale, String inLocale)
    {
        CFLocale cflocale = cfLocaleMgr.getCFLocale(locale);
        CFLocale display  = cfLocaleMgr.getCFLocale(inLocale);
        return(cflocale.GetJavaLocaleObj().getDisplayName(display.GetJavaLocaleObj()));
    }

    private java.util.Locale GetLocaleObj()
    {
        // The page's Java locale comes from the locale manager, given the page context.
        return cfLocaleMgr.getLocaleObj(pageContext);
    }


    /**
     * This method sets the locale used when formatting locale-specific strings such
     * as dates, times, and currency values for this page request.
     * @param new_locale The locale to use for formatting, for example, "English (US)".
   * @return The current locale value before this function call.
     */

    public final String SetLocale(String new_locale)
    {
        // The old locale string is captured before the response changes, and it is the return
        // value.
        HttpServletResponse response = (HttpServletResponse) pageContext.getResponse();
        String oldLocale = GetLocale();
        Locale    newLocale;
        try
        {
            CFLocale cflocale = cfLocaleMgr.getCFLocale(new_locale);
            newLocale = cflocale.GetJavaLocaleObj();
        }
        catch(CFLocaleMgrException e)
        {
            throw new RuntimeWrapper(e);
        }

        // keep the character encoding, setting a new locale may change it
        String orig_encoding = response.getCharacterEncoding();
        // ServletResponse.setLocale may change the encoding through the container's
        // locale-to-charset mapping.
        response.setLocale( newLocale );
        // Content-Language is 'language-COUNTRY', for example 'en-US'; a locale without a country
        // gives 'en-'.
        response.setHeader("Content-Language",newLocale.getLanguage() + "-" + newLocale.getCountry());

        // If the response used the server default charset, the content type is reset to it.
        // Otherwise, if setLocale replaced the encoding, the original encoding is put back; an
        // unchanged encoding is left alone.
        if (orig_encoding.equalsIgnoreCase(RuntimeServiceImpl.getDefaultCharset()))
        {
            response.setContentType("text/html; charset=" + RuntimeServiceImpl.getDefaultCharset());
        }
        else
        {
            String locale_encoding = response.getCharacterEncoding();
            // detect someone has set encoding at the JSP file level.
            if (!orig_encoding.equalsIgnoreCase(locale_encoding))
            {
                //otherwise, use what was already around.
                response.setContentType("text/html; charset=" + orig_encoding);
            }
        }

        return oldLocale;
    }


       // Static helper around Encryptor.generate3DesKey. Its lower-case first letter keeps it out
       // of GetFunctionList.
       public static String generate3DesKey(String encoding)
       {

              return Encryptor.generate3DesKey(encoding);
       }

       /**
        * Generates a key for the specified algorithm
        *
        * @return String output
        */
       public final String GenerateSecretKey(String algorithm)
       {
           RequestMonitorEventProcessor.onFunctionStart("GenerateSecretKey");//TEMPLATEPROFILER
           // Passes -1 as the key size, leaving the size to Encryptor.
           String output = Encryptor.generateSecretKey(algorithm, -1);
           RequestMonitorEventProcessor.onFunctionEnd("GenerateSecretKey");//TEMPLATEPROFILER
           return output;
       }


       /**
        * Generates a key for the specified algorithm
        *
        * @param keysize Key size
        * @return String output
        */
       public final String GenerateSecretKey(String algorithm, int keysize)
       {
           RequestMonitorEventProcessor.onFunctionStart("GenerateSecretKey");//TEMPLATEPROFILER
           String output = Encryptor.generateSecretKey(algorithm, keysize);
           RequestMonitorEventProcessor.onFunctionEnd("GenerateSecretKey");//TEMPLATEPROFILER
           return output;
       }

  public final String GeneratePBKDFKey(String algorithm, String password, String safeguard, int itercount, int keysize)
{
       RequestMonitorEventProcessor.onFunctionStart("GeneratePBKDFKey");//TEMPLATEPROFILER
  String output = Encryptor.generatePBKDFKey(algorithm, password, safeguard, itercount, keysize);
       RequestMonitorEventProcessor.onFunctionEnd("GeneratePBKDFKey");//TEMPLATEPROFILER
       return output;
}

       /**
        * Encrypts a string using the specified algorithm and key.
        *
        * @return String output
        */
       public String Encrypt(String text, String key, String algorithm, String keyEncoding)
       {

              // The IV-less forms pass a null IV and IV spec type 0.
              return Encrypt(text, key, algorithm, keyEncoding,null,0);

       }

       /**
        * Encrypts a string using the specified algorithm and key.
        *
        * @return String output
        */
       public static String Encrypt(String text, String key, String algorithm, String keyEncoding,byte[] iv)
       {

              return Encrypt(text, key, algorithm, keyEncoding,iv,0);

       }

       /**
        * Encrypts a string using the specified algorithm and key.
        *
        * @return String output
        */
       public static String Encrypt(String text, String key, String algorithm, String encodingType,byte[] iv,int ivSpecType)
       {
           RequestMonitorEventProcessor.onFunctionStart("Encrypt");//TEMPLATEPROFILER
           String output = Encryptor.encrypt(text, key, algorithm, encodingType, iv,ivSpecType);
           RequestMonitorEventProcessor.onFunctionEnd("Encrypt");//TEMPLATEPROFILER
           return output;
       }

       /**
        * Encrypts a byte array using CFMX_COMPAT and the given key.
        *
        * @return byte array output
        */
       public byte[] EncryptBinary(byte[] bytes, String key)
       {
              // The algorithm defaults to CFMX_COMPAT, then a null IV and spec type 0.
              return EncryptBinary(bytes, key, "CFMX_COMPAT");

       }

       /**
        * Encrypts a byte array using the specified algorithm and key.
        *
        * @return byte array output
        */
       public byte[] EncryptBinary(byte[] bytes, String key, String algorithm)
       {
              return EncryptBinary(bytes, key, algorithm, null,0);

       }

       /**
        * Encrypts a byte array using the specified algorithm and key.
        *
        * @return byte array output
        */
       public static byte[] EncryptBinary(byte[] bytes, String key, String algorithm, byte[] iv)
       {
           RequestMonitorEventProcessor.onFunctionStart("EncryptBinary");//TEMPLATEPROFILER
           byte[] output = Encryptor.encrypt(bytes, key, algorithm, iv,0);
           RequestMonitorEventProcessor.onFunctionEnd("EncryptBinary");//TEMPLATEPROFILER
           return output;
       }

       /**
        * Encrypts a byte array using the specified algorithm and key.
        *
        * @return byte array output
        */
       public static byte[] EncryptBinary(byte[] bytes, String key, String algorithm, byte[] iv,int ivSpecType)
       {
           RequestMonitorEventProcessor.onFunctionStart("EncryptBinary");//TEMPLATEPROFILER
           byte[] output = Encryptor.encrypt(bytes, key, algorithm, iv,ivSpecType);
           RequestMonitorEventProcessor.onFunctionEnd("EncryptBinary");//TEMPLATEPROFILER
           return output;
       }

       /**
        * Encrypts a string using the specified algorithm and key.
        * Encode to UU by default
        *
        * @return String output
        */
       public String Encrypt(String text, String key, String algorithm)
       {
              // The encoding defaults to 'UU'.
              return Encrypt(text, key, algorithm, "UU");


       }

       /**
        * Encrypts a string using the specified key.
        * ENcrypt to CFMX_COMPAT and encode to UU by default
        *
        * @return String output
        */
       public String Encrypt(String text, String key)
       {

              // The algorithm defaults to CFMX_COMPAT.
              return Encrypt(text, key, "CFMX_COMPAT");

       }

       /**
        * Decrypts a string using the specified algorithm and key.
        *
        * @return String output
        */
       public static String Decrypt(String encryptedText, String key, String algorithm, String keyEncoding)
       {

              return Decrypt(encryptedText, key, algorithm, keyEncoding, null, 0);

       }

       /**
        * Decrypts a string using the specified algorithm and key.
        *
        * @return String output
        */
       public static String Decrypt(String encryptedText, String key, String algorithm, String keyEncoding, byte[] iv)
       {

              return Decrypt(encryptedText, key, algorithm, keyEncoding, iv, 0);

       }

       /**
        * Decrypts a string using the specified algorithm and key.
        *
        * @return String output
        */
       public static String Decrypt(String encryptedText, String key, String algorithm, String encodingType, byte[] iv, int ivSpecType)
       {
           RequestMonitorEventProcessor.onFunctionStart("Decrypt");//TEMPLATEPROFILER
           String output = Encryptor.decrypt(encryptedText, key, algorithm, encodingType, iv, ivSpecType);
           RequestMonitorEventProcessor.onFunctionEnd("Decrypt");//TEMPLATEPROFILER
           return output;
       }

       /**
        * Decrypts a byte array using CFMX_COMPAT and the given key.
        *
        * @return byte array output
        */
       public static byte[] DecryptBinary(byte[] bytes, String key)
       {
              return DecryptBinary(bytes, key, "CFMX_COMPAT");

       }

       /**
        * Decrypts a byte array using the specified algorithm and key.
        *
        * @return byte array output
        */
       public static byte[] DecryptBinary(byte[] bytes, String key, String algo)
       {
              return DecryptBinary(bytes, key, algo, null,0);

       }

       /**
        * Decrypts a byte array using the specified algorithm and key.
        *
        * @return byte array output
        */
       public static byte[] DecryptBinary(byte[] bytes, String key, String algorithm, byte[] iv)
       {
           RequestMonitorEventProcessor.onFunctionStart("DecryptBinary");//TEMPLATEPROFILER
           byte[] output = Encryptor.decrypt(bytes, key, algorithm, iv, 0);
           RequestMonitorEventProcessor.onFunctionEnd("DecryptBinary");//TEMPLATEPROFILER
           return output;
       }

       /**
        * Decrypts a byte array using the specified algorithm and key.
        *
        * @return byte array output
        */
       public static byte[] DecryptBinary(byte[] bytes, String key, String algorithm, byte[] iv,int ivSpecType)
       {
           RequestMonitorEventProcessor.onFunctionStart("DecryptBinary");//TEMPLATEPROFILER
           byte[] output = Encryptor.decrypt(bytes, key, algorithm, iv, ivSpecType);
           RequestMonitorEventProcessor.onFunctionEnd("DecryptBinary");//TEMPLATEPROFILER
           return output;
       }

       /**
        * Decrypts a string using the specified algorithm and key.
        * Default encoding is UU
        *
        * @return String output
        */
       public static String Decrypt(String encryptedText, String key, String algorithm)
       {

              // The encoding defaults to 'UU'.
              return Decrypt(encryptedText, key, algorithm,"UU");

       }

       /**
        * Decrypts a string using CFMX_COMPAT and the given key.
        * Default encoding is UU
        *
        * @return String output
        */
       public static String Decrypt(String encryptedText, String key)
       {

              // Defaults to CFMX_COMPAT with 'UU' encoding.
              return Decrypt(encryptedText, key, "CFMX_COMPAT", "UU");

       }

       /**
         * Takes a binary object (a binary value or ColdFusion string) and converts it to a string representation using encoding.
         */

       public static String BinaryEncode(Object inputbinary, String encoding)
       {

              return Encryptor.binaryEncode(inputbinary, encoding);

       }

       /**
        * Converts a string to a byte array using the given charset.
        *
        * @return Binary representation of the string.
        */
       public final byte[] CharsetDecode(String inputbinary, String charset)
       {
              // The string becomes bytes in the named charset through _Binary.
              return _Binary(inputbinary, charset);
       }

       /**
        * Takes a byte array (a binary value) and converts it to a String Representation
        *
        * @param inputbytes byte array
        * @return String representation of a binary value.
           * @throws EncodingException
        */
       public final String CharsetEncode(Object inputbytes, String charencoding)
       {
          // Only byte arrays are accepted; any other input throws InvalidInputBinaryException with
          // its text. An unknown charset name throws EncodingException.
          if (inputbytes instanceof byte[]) {
            byte[] inputbinary = Cast._Binary(inputbytes);
            try {
              return new String(inputbinary, charencoding);
            } catch (UnsupportedEncodingException uee) {
              throw new EncodingException(charencoding);
            }
          } else {
            throw new Encryptor.InvalidInputBinaryException(inputbytes.toString(), "CharsetEncode");
          }
       }

       /**
         * Returns the binary representation of inputbinary, an ASCII value.
         */

       public static byte[] BinaryDecode(String inputbinary, String encoding)
       {

              return Encryptor.binaryDecode(inputbinary, encoding);

       }


    /***
     * Creates an instance of the specified component.
     * @param objStr   component name
     * @return Generated object
     */
    public final Object CreateObject(String objStr)
            throws Throwable
    {

        // Blank names throw InvalidClassException before any component lookup.
        if (objStr.trim().length() == 0)
            throw new ObjectTag.InvalidClassException();

        Invokable tp = ComponentProxyFactory.getProxy(objStr, pageContext, importList, null);
        // Do the init() only in case of components
        if (tp != null) {
          if (tp instanceof coldfusion.runtime.TemplateProxy) {
            ((coldfusion.runtime.TemplateProxy) tp).initProperties();
          }
        }
        return tp;
    }

    /**
     * Creates any modern component
     */
    public final Object CreateObject(String type, String comp)
        throws ClassNotFoundException, Throwable
    {
        // 'COMPONENT' in any case goes to the one-argument form; other types continue with null
        // proxy and locale.
        if (type.equalsIgnoreCase("COMPONENT"))
            return CreateObject(comp);
        else
            return CreateObject(type, comp, null, null);
    }

    public final Object CreateObject(String type, String comp, Object proxy)
        throws ClassNotFoundException, Throwable
    {
        // A web service with a Struct third argument uses that struct itself as the property map.
        // The listed types get it as a string through the four-argument form, and any other type
        // throws UnknownObjectTypeException.
        if (type.equalsIgnoreCase("webservice") && (proxy instanceof Struct)) {
            return createObjectProxy(type, comp, (Struct)proxy);
        }

        if (type.equalsIgnoreCase("DOTNET") || type.equalsIgnoreCase(".NET")
            || type.equalsIgnoreCase("webservice") || type.equalsIgnoreCase("CORBA")
            || type.equalsIgnoreCase("COM"))
            return CreateObject(type, comp, Cast._String(proxy), null);

        throw new UnknownObjectTypeException(type);
    }

    public final Object CreateObject(String type, String comp, String proxy, String locale)
        throws ClassNotFoundException, Throwable
    {
        // .NET types get a null action, so the local .NET port is used; every other type defaults
        // the action to 'CREATE'.
        if (type.equalsIgnoreCase("DOTNET") || type.equalsIgnoreCase(".NET"))
            return CreateObject(type, comp, proxy, locale, null);
        else
            return CreateObject(type, comp, proxy, locale, "CREATE");
    }

    public final Object CreateObject(String type, String comp, String proxy, String locale, String action)
        throws ClassNotFoundException, Throwable
    {
        // The protocol defaults to 'tcp' and https to false.
        return CreateObject(type, comp, proxy, locale, action, "tcp", false);
    }
    /**
     * Creates an instance of the specified object. You can invoke methods and
     * access properties from the newly created object.
     * @param type       object type
     * @return Generated object
     */
    public final Object CreateObject(String type, String comp, String proxy, String locale, String action, String proto, boolean https)
        throws ClassNotFoundException, Throwable
    {
        // The positional strings mean different things per type. For a web service, proxy is the
        // port and locale the wsdl2java arguments; for .NET they are the assembly and server, with
        // action as the port; for CORBA the context and protocol; for COM the context, server and
        // action. COMPONENT sends an empty map.
        Map props = new HashMap();

        if (!type.equalsIgnoreCase("COMPONENT")) {
            if (type.equalsIgnoreCase("webservice")) {
                props.put("port", proxy);
                props.put("wsdl2javaargs", locale);
            } else if(type.equalsIgnoreCase("DOTNET") || type.equalsIgnoreCase(".NET")) {
                props.put("ASSEMBLY", proxy);
                props.put("server", locale);

                // The port starts as the service's local .NET port and is replaced only when
                // action is given. Text that is not an integer throws InvalidPortException.
                int port = ServiceFactory.getDotNetService().getLocalDotnetPort();
                try {
                    if (action != null)
                        port = Integer.parseInt(action);
                } catch (NumberFormatException nfe) {
                    throw new InvalidPortException(action);
                }

                props.put("port", String.valueOf(port));
                props.put("protocol", proto);
                props.put("secure", https);
            } else if(type.equalsIgnoreCase("CORBA")) {
                props.put("context", proxy);
                props.put("protocol", locale);
            } else if(type.equalsIgnoreCase("COM")) {
                props.put("context", proxy);
                props.put("server", locale);
                props.put("action", action);
            }
        }
        return createObjectProxy(type, comp, props);
    }

    /**
     * Creates a proxy for the specified object type and class, passing the
     * page context and import list along with the given properties.
     * @return Generated object
     */
    public final Object createObjectProxy(String type, String comp, Map proxy)
            throws Throwable
    {
        // The given map is changed in place to carry pageContext and importList, including a
        // Struct the caller handed in.
        if (comp.trim().length() == 0)
            throw new ObjectTag.InvalidClassException();

        proxy.put("pageContext", pageContext);
        proxy.put("importList", importList);
        // set the .net output dir early
        if(type.equalsIgnoreCase("DOTNET") || type.equalsIgnoreCase(".NET")) {
            DotNetService dotNetService =
                ServiceFactory.getDotNetService();
            String outputDir = dotNetService.getOutputDir();
            // Only when the service has no output directory yet: it becomes 'dotNetProxy' under
            // the servlet context's compiler output directory, is created if missing inside a
            // privileged block, and is stored on the service so later calls skip this step.
            if (outputDir == null) {
                outputDir =
                    (String) pageContext.getServletContext().getAttribute("coldfusion.compiler.outputDir");
                final File outputDirFile = new File(outputDir,"dotNetProxy");
                AccessController.doPrivileged(new PrivilegedAction() {
                    public Object run() {
                        if (!outputDirFile.exists()) {
                            // mkdir creates only the last level of the path.
                            outputDirFile.mkdir();
                        }
                        return null;
                    }
                });

                dotNetService.setOutputDir(outputDirFile.getAbsolutePath());
            }
        }

        return ProxyFactory.getProxy(type, comp, proxy);
    }
    /**
     * Creates a dynamic proxy for a CFC implementing the given interfaces
     */
    public final Object CreateDynamicProxy( Object cfcName, List <String> interfaces )
        throws Throwable
    {
        // A String is a CFC name; any other value is cast to TemplateProxy.
        getSecurityService().checkPermission(coldfusion.security.SecurityManager.CREATE_DYNAMICPROXY);

        if ( cfcName instanceof String ) {
            return CFCDynamicProxy.createDynamicProxy((String)cfcName, interfaces,
                                pageContext, importList);
        } else {
             return CFCDynamicProxy.createDynamicProxy((coldfusion.runtime.TemplateProxy)cfcName,
                                interfaces, pageContext, importList);
        }
    }

    // Invokables are objects. Otherwise a value counts as an object unless it is a simple value,
    // struct, array, UDF, query or XML value.
    public static boolean IsObject(Object obj)
    {
      boolean returnValue;
      if ( (obj instanceof Invokable) || (obj instanceof NamedInvokable) )
        {
          returnValue = true;
        }
      else
        {
          returnValue = true;
          if ( IsSimpleValue(obj) == true || IsStruct(obj) == true
               || IsArray(obj) == true || IsCustomFunction(obj) == true
               || QueryFunction.IsQuery(obj) == true || IsXml(obj) == true )
            returnValue = false;
        }
      return (returnValue);
    }

        /**
     * ReleaseComObject
     * <p>
     * Release a Component object (e.g. a COM object)
     * @param obj   variable which is holding the component object
     */
    public final void ReleaseComObject(Object obj) throws Throwable
    {
                // Values that are not COM proxies are ignored.
                if (obj instanceof ComProxy)
                        ((ComProxy)obj).release();
    }

    // Wraps input in double quotes and doubles each embedded quote: ab"c becomes "ab""c", ready to
    // be evaluated as a string literal.
    public static String DE(String input)
    {
        StringBuffer result = new StringBuffer();
        result.append('"');

        for (int i = 0; i < input.length(); i++)
        {
            char c = input.charAt(i);

            if (c == '"')
            {
                result.append('"');
            }

            result.append(c);
        }

        result.append('"');

        return result.toString();
    }

    /**
     * Duplicates value object
     * <p>
     * Pass through to ObjectDuplicator.duplicate()
     * @see ObjectDuplicator#duplicate
     */
    public static Object Duplicate(Object obj) throws IllegalAccessException
    {
        // null is passed as ObjectDuplicator's second argument.
        return ObjectDuplicator.duplicate(obj, null);
    }

    /**
     ** Get a list of the current tagnames for hierarchy, comma delimited
     */
    public final String GetBaseTagList()
    {
        // Starts from this page's parent tag.
        return GetBaseTagList(parent);
    }

    // Walks from caller up to the root, collecting the upper-cased public names of generic tags,
    // comma-separated with the innermost first. A generic tag whose public name is null is
    // skipped, and non-generic tags add parent.toString().
    public final String GetBaseTagList(Tag caller)
    {
        StringBuffer list = new StringBuffer();
        String nextTagName = null;
        while(caller != null)
        {
    	   if(caller instanceof GenericTag)
            {
                 nextTagName = ((GenericTag)caller).getTagPublicName();
                 if(nextTagName != null) nextTagName = nextTagName.toUpperCase();
            }
    		else
            {
                nextTagName = parent.toString();
            }
    		if(nextTagName != null)
    		{
    			if(list.length() > 0) list.append(',');
    			list.append(nextTagName);
    		}
    		caller = caller.getParent();
        }
    	return list.toString();
    }

    /**
      * Match the input data with some data validation rule supplied in the
      * format of a string.
      *
      * @param type   Basic being string, number, billing/credit card number
      * @param val    Actual data against which it has to be matched.
      * @return true if val passes the validation for type
      */

    final public boolean IsValid(String type, Object val)
    {

        // A null value never validates.
        if (val == null)
            return false;

        String upperType = type.toUpperCase();

        // REGEX and RANGE need extra arguments and throw here; the overloads further down handle
        // them.
        if ((upperType.equals("REGEX") || upperType.equals("REGULAR_EXPRESSION")))
        {
            throw new InvalidRegexValidationTypeException();
        }
        else if (upperType.equals("RANGE"))
        {
            throw new InvalidRangeValidationTypeException();
        }
        else if (upperType.equals("COMPONENT"))
        {
            return IsInstanceOf(val, "component");
        }
        else if(upperType.equals("URL")){
              String thisvalue =  Cast._String(val).trim();
              if (thisvalue.indexOf('[') != -1 && thisvalue.indexOf(']') != -1){
                type = "urlipv6";
            }
          }
           try
           {
                   // The trimmed type name picks an extended validator. An unknown name throws
                   // IllegalParamTypeException, which the catch below does not swallow; only a
                   // failed validation gives false.
                   CFTypeValidator validator = CFTypeValidatorFactory.getExtendedValidator(type.trim());
                if(validator == null)
                    throw new IllegalParamTypeException();

                validator.validate(val);
                return true;
           }
           catch (CFTypeValidationException ex)
           {
                return false;
           }
    }
    /**
     * Match the input data with some data validation rule supplied in the
     * format of a string.
     *
     * @param type   Basic being string, number, billing/credit card number
     * @param val    Actual data against which it has to be matched.
     * @return true if val passes the validation for type
     */

    final public boolean isValid(String type, Object val)
    {
        // Lower-case alias with the same behavior.
        return IsValid(type, val);
    }

	// Raised when the min/max or pattern overload gets a type other than RANGE or REGEX; validType
	// names the type that was expected.
	public static class InvalidValidationTypeException extends ExpressionException
	{
		public String validType;

		InvalidValidationTypeException(String validType)
		{
			this.validType = validType;
		};
	}

	public static class InvalidInputTypeException extends NeoException
	{
	}

	// Raised by GetMetricData for a metric the service does not know; metric holds the name as
	// given.
	public static class InvalidMetricException extends ExpressionException
	{
		public String metric;

		InvalidMetricException(String metric)
		{
			this.metric = metric;
		};
	}

	// Raised by ToBinary when a value is neither binary nor readable as Base64; bVal holds its
	// text.
	public static class InvalidBinaryValueException extends ExpressionException
	{

		private static final long serialVersionUID = 1L;

		public String bVal;

		InvalidBinaryValueException(String bVal)
		{
			this.bVal = bVal;
		}
	}

	// The type must be RANGE in any case. val is checked against min and max by CFNumberValidator,
	// and only its validation exception gives false.
	public final boolean IsValid(String type, String val, double min, double max)
	{
		if (!type.toUpperCase().equals("RANGE")) {
			throw new InvalidValidationTypeException("RANGE");
		}

		try {
			CFNumberValidator n = new CFNumberValidator();
			n.setLowerBound(false, min);
			n.setUpperBound(false, max);
			n.validate(val);
		} catch (CFTypeValidationException ex) {
			return false;
		}
		return true;
	}

	public final boolean isValid(String type, String val, double min,
	                             double max)
	{
		return IsValid(type, val, min, max);
	}

	// The type must be REGEX or REGULAR_EXPRESSION; the pattern builds a regex validator for val.
	public final boolean IsValid(String type, String val, String pattern)
	{
		if (!type.toUpperCase().equals("REGEX") && !type.toUpperCase().
		    equals("REGULAR_EXPRESSION")) {
			throw new InvalidValidationTypeException("REGEX");
		}

		try {
			CFTypeValidator n = CFTypeValidatorFactory.getRegExValidator(
			    pattern);
			n.validate(val);
		} catch (CFTypeValidationException ex) {
			return false;
		}
		return true;
	}

	public final boolean IsBinary(Object value)
	{
		return value instanceof byte[];
	}

	public static boolean IsBoolean(Object runtimeValue)
	{
		return internalIsBoolean(runtimeValue);
	}

	public static boolean IsCustomFunction(Object cfValue)
	{
		return cfValue instanceof UDFMethod;
	}

	public static boolean IsClosure(Object cfValue)
	{
		return cfValue instanceof Closure;
	}

	// Type names match case-insensitively. 'float' builds a Float from a double, losing precision;
	// 'null' returns null whatever the expression is; a name ending in '[]' with a List converts
	// the elements to the base type through Cast.toJavaArray, so 'int[]' uses base type 'int'.
	// Anything else throws JavaCastException.
	public final Object JavaCast(String javaType, Object expression)
	{
        if (javaType.equalsIgnoreCase("byte"))
            return new Byte(Cast._byte(expression));
		if (javaType.equalsIgnoreCase("char"))
			return new Character(Cast._char (expression));
		if (javaType.equalsIgnoreCase("short"))
			return new Short(Cast._short (expression));
		if (javaType.equalsIgnoreCase("int"))
			return new Integer(Cast._int (expression));
		if (javaType.equalsIgnoreCase("long"))
			return new Long(Cast._long (expression));
		if (javaType.equalsIgnoreCase("float"))
			return new Float(Cast._double(expression));
		if (javaType.equalsIgnoreCase("double"))
			return new Double(Cast._double(expression));
		if (javaType.equalsIgnoreCase("boolean"))
			return Cast._boolean (expression)?Boolean.TRUE:Boolean.FALSE;
		if (javaType.equalsIgnoreCase("string"))
			return Cast._String (expression);
		if (javaType.equalsIgnoreCase("bigdecimal"))
			return Cast._BigDecimal(expression);
		if (javaType.equalsIgnoreCase("null"))
			return null;
		if (javaType.endsWith("[]") && expression instanceof List) {
			javaType = javaType.substring(0, javaType.length()-2);
			return Cast.toJavaArray(javaType, (List)expression);
		}

		throw new JavaCastException(javaType);

	}
	// Values that cannot be string-cast are not WDDX. The validator is created on first use, each
	// validate runs while its lock is held, and any exception means invalid.
	public static boolean IsWddx(Object value)
	{
		String strValue;
		try {
			strValue = Cast._String(value);
		} catch(Exception e) {
			return false;
		}
		WddxValidator v = wddxValidator;
        if (wddxValidator == null) {
        	wddxValidator = v = new WddxValidator();
        }

		// calls to validate are serialized on the shared validator
		synchronized(wddxValidator) {
            try {
		      v.validate(strValue);
              return true;
            } catch (Exception e) {
              return false;
            }
        }
	}

	// Strings become bytes in the response's character encoding before Base64; other values must
	// already cast to binary.
	public final String ToBase64(Object value)
	{
		if (value instanceof String) {
			String charSet = this.pageContext.getResponse().
			                 getCharacterEncoding();
			return Base64Encoder.encode(_Binary((String) value, charSet));
		}
		else {
			return Base64Encoder.encode(Cast._Binary(value));
		}
	}

	// Same as the one-argument form, but strings use charSet instead of the response encoding.
	public final String ToBase64(Object value, String charSet)
	{
		if (value instanceof String) {
			return Base64Encoder.encode(_Binary((String) value, charSet));
		}
		else {
			return Base64Encoder.encode(Cast._Binary(value));
		}
	}

	// Byte arrays return unchanged. A PDF is deep-copied and rendered to bytes with its own
	// password, a spreadsheet is serialized, and anything else is string-cast and decoded as
	// Base64; a decoding failure becomes InvalidBinaryValueException.
	public final byte[] ToBinary(Object obj) throws IOException,
	        PDFException
	{
		if (obj instanceof byte[]) {
			return (byte[]) obj;
		}
		else if (obj instanceof PDFDocWrapper) {
			PDFDocWrapper PDFDocWrapperObject = PDFDocWrapper.deepCopy(
			    (PDFDocWrapper) obj, null);
			return (byte[]) new PDFDocOperation().getSourceAsByte(
			    PDFDocWrapperObject, PDFDocWrapperObject.getPassword());
		}
		else if (obj instanceof ExcelInfo) {
			return SpreadSheetReadBinary((ExcelInfo) obj);
		}
		else {
			try {
				String encoded = Cast._String(obj);
				return Base64Encoder.decode(encoded);
			}
			catch (Exception iaex) {
				throw new InvalidBinaryValueException(obj.toString());
			}
		}
	}

	// Walks up the ancestor tags, matching tagName case-insensitively; each match counts
	// instancenumber down, and at zero that tag is treated as an include whose template's page
	// scope is returned. With 2 the second matching ancestor outward is used; 0 or a negative
	// count never reaches zero and ends in BaseTagNotFoundException.
	public Map GetBaseTagData(String tagName, int instancenumber)
	{
		Tag parent = this.parent;
		while (parent != null) {
			String baseName = _templateName (parent);
			if (tagName.equalsIgnoreCase(baseName)) {
				instancenumber--;
				if (instancenumber == 0) {
					CfJspPage page = ((IncludeTag) parent).getTemplate();
					return new PageScope(page.pageContext);
				}
			}
			parent = parent.getParent();
		}
		throw new BaseTagNotFoundException(tagName, "GetBaseTagData");
	}

	public Map GetBaseTagData(String tagName)
	{
		// The default instance is 1, the nearest matching ancestor.
		return this.GetBaseTagData(tagName, 1);
	}


	public final String GetProfileString(String iniPath, String section,
	                                     String entry)
	{
		return GetProfileString(iniPath, section, entry, null);
	}

	// The SET_PROFILE_STRING permission also guards reads. Any failure is logged as a warning in
	// the application log and answered with an empty string.
	public final String GetProfileString(String iniPath, String section,
	                                     String entry, String datafileencoding)
	{
		getSecurityService().checkPermission(coldfusion.security.SecurityManager.SET_PROFILE_STRING);

		try {
			IniUtils ini = new IniUtils(iniPath, datafileencoding);
			return ini.getProfileString(section, entry);
		}
		catch (Exception ex) {
			CFLogs.APPLICATION_LOG.warn("GetProfileString: " + ex);
			return "";
		}
	}

	public final FastHashtable GetProfileSections(String iniPath)
	{
		return GetProfileSections(iniPath, null);
	}

	// Unlike GetProfileString, failures here propagate to the caller.
	public final FastHashtable GetProfileSections(String iniPath,
	        String datafileencoding)
	{
		getSecurityService().checkPermission(coldfusion.security.SecurityManager.SET_PROFILE_STRING);

		IniUtils ini = new IniUtils(iniPath, datafileencoding);
		return ini.getProfileSections();
	}

	public final String SetProfileString(String iniPath, String section,
	                                     String entry, String value)
	{
		return SetProfileString(iniPath, section, entry, value, null);
	}

	// Returns '' on success and the exception message on failure, so callers must test the result
	// rather than catch an exception.
	public final String SetProfileString(String iniPath, String section,
	                                     String entry, String value,
	                                     String datafileencoding)
	{
		getSecurityService().checkPermission(coldfusion.security.SecurityManager.SET_PROFILE_STRING);
		try {
			IniUtils ini = new IniUtils(iniPath, datafileencoding);
			ini.setProfileString(section, entry, value);
			return "";
		}
		catch (Exception ex) {
			return ex.getMessage();
		}
	}

	// Strips one pair of enclosing double quotes, so '"text/xml"' becomes 'text/xml'; null passes
	// through.
	private String removeQuotes(String param) {
        if (param != null && param.startsWith("\"") && param.endsWith("\"")) {
            return param.substring(1, param.length() - 1);
        }
        return param;
    }

	public final FastHashtable GetHTTPRequestData()
	{
		return GetHTTPRequestData(true);
	}

	// Protocol, headers and method are always filled; the body only when getBodyFlag is true.
	public final FastHashtable GetHTTPRequestData(boolean getBodyFlag)
	{
		FastHashtable httpData = new Struct();
		FastHashtable headers = new Struct();
		Object sData;

		boolean bBinary = true;

		HttpServletRequest httpRequest = (HttpServletRequest) pageContext.
		                                 getRequest();
		httpData.put("protocol", httpRequest.getProtocol());

		for (Enumeration e = httpRequest.getHeaderNames(); e.hasMoreElements();) {
			String key = (String) e.nextElement();
			headers.put(key, httpRequest.getHeader(key));
		}

		String contentType = removeQuotes(httpRequest.getContentType());
	    String char_encoding = removeQuotes(httpRequest.getCharacterEncoding());

		httpData.put("headers", headers);
		httpData.put("method", httpRequest.getMethod());

		if (getBodyFlag == true) {
			if (contentType == null ||
			    contentType.toLowerCase().startsWith("text/") ||
			    contentType.toLowerCase().startsWith("application/x-www-form-urlencoded") ||
			    contentType.toLowerCase().startsWith("application/xml")
			    ) {
				bBinary = false;
			}

			// A content length of -1 (unknown) gives empty content without reading, and read or
			// decode failures also give ''. Text uses the request's character encoding, or the
			// platform default when none was sent.
			if (httpRequest.getContentLength() > -1) {
				try {
					byte[] cData = FusionContext.getCurrent().getRequestContent();

					if (bBinary) {
						sData = cData;
					}
					else {
						if (char_encoding != null && char_encoding.length() > 0) {
							sData = new String(cData, char_encoding);
						}
						else {
							sData = new String(cData);
						}
					}
					httpData.put("content", sData);
				}
				catch (Exception ex) {
					httpData.put("content", "");
				}
			} else {
			    httpData.put("content", "");
		    }
		}

		return httpData;
	}

	public Object GetMetricData(String metricName)
	{
		MetricsService ms = ServiceFactory.getMetricsService();
		Object value;

		// Metric names are case-insensitive; PERF_MONITOR returns the whole perfmon set instead of
		// a single metric, as a struct.
		if (metricName.toUpperCase().equals("PERF_MONITOR")) {
			Struct perfmon = new Struct();
			perfmon.putAll(ms.getPerfmonMetrics());
			return perfmon;
		}

		// Other names are looked up upper-cased; an unknown metric comes back null and throws
		// InvalidMetricException.
		value = ms.getMetric(metricName.toUpperCase());
		if (value == null)
			throw new InvalidMetricException( metricName );

		return value;
	}

    public static String ToScript(Object variable, String assignTo)
    {
        // The defaults are preserveWhitespace true and useTopLevelScope false.
        return ToScript( variable, assignTo, true, false );
    }

    public static String ToScript(Object variable, String assignTo, boolean preserveWhitespace)
    {
        return ToScript( variable, assignTo, preserveWhitespace, false );
    }

    public static String ToScript(Object variable, String assignTo,
									boolean preserveWhitespace,
									boolean useTopLevelScope)
    {
        return StringFormatter.scriptFormat( variable, assignTo, preserveWhitespace, useTopLevelScope );
    }

	public final boolean IsSOAPRequest()
	{
		return SOAPFunc.isSOAPRequest();
	}

	public final XmlNodeList GetSOAPRequest()
	{
		return SOAPFunc.getSOAPRequest(null);
	}

	public final XmlNodeList GetSOAPRequest(ServiceProxy webService)
	{
		return SOAPFunc.getSOAPRequest(webService);
	}

	public final XmlNodeList GetSOAPResponse(ServiceProxy webService)
	{
		return SOAPFunc.getSOAPResponse(webService);
	}

	public final Object GetSOAPResponseHeader(ServiceProxy webService,
	                                          String namespace,
	                                          String elementName)
	{
		// Header values come back as plain values unless bReturnAsXMLNode is set; the AddSOAP
		// forms default mustUnderstand to false.
		return SOAPFunc.getSOAPResponseHeader(webService, namespace,
		                                      elementName, false);
	}

	public final Object GetSOAPResponseHeader(ServiceProxy webService,
	                                          String namespace,
	                                          String elementName,
	                                          boolean bReturnAsXMLNode)
	{
		return SOAPFunc.getSOAPResponseHeader(webService, namespace,
		                                      elementName, bReturnAsXMLNode);
	}

	public final Object GetSOAPRequestHeader(String namespace,
	                                         String elementName)
	{
		return SOAPFunc.getSOAPRequestHeader(namespace, elementName, false);
	}

	public final Object GetSOAPRequestHeader(String namespace,
	                                         String elementName,
	                                         boolean bReturnAsXMLNode)
	{
		return SOAPFunc.getSOAPRequestHeader(namespace, elementName,
		                                     bReturnAsXMLNode);
	}

	public final boolean AddSOAPResponseHeader(String namespace,
	                                           String elementName,
	                                           Object data)
	{
		return SOAPFunc.addSOAPResponseHeader(namespace, elementName, data,
		                                      false);
	}

	public final boolean AddSOAPResponseHeader(String namespace,
	                                           String elementName,
	                                           Object data,
	                                           boolean bMustUnderstand)
	{
		return SOAPFunc.addSOAPResponseHeader(namespace, elementName, data,
		                                      bMustUnderstand);
	}

	public final boolean AddSOAPRequestHeader(ServiceProxy webService,
	                                          String namespace,
	                                          String elementName,
	                                          Object data)
	{
		return SOAPFunc.addSOAPRequestHeader(webService, namespace, elementName,
		                                     data, false);
	}

	public final boolean AddSOAPRequestHeader(ServiceProxy webService,
	                                          String namespace,
	                                          String elementName,
	                                          Object data,
	                                          boolean bMustUnderstand)
	{
		return SOAPFunc.addSOAPRequestHeader(webService, namespace, elementName,
		                                     data, bMustUnderstand);
	}

	public final boolean IsLocalHost(String address)
	{
		return IPAddressUtils.isLocalHost(address);
	}

	public static String GetLocalHostIP()
	{
		return IPAddressUtils.getLocalHostIP();
	}

	public static boolean IsIPV6() {
		return IPAddressUtils.isIPV6();
	}

	public static boolean IsIPV6(String address) {
		return IPAddressUtils.isIPV6(address);
	}

	// Component proxies answer for themselves. For Java proxies and plain objects, target is a
	// class name loaded without initialization through CFPage's class loader, and a name that will
	// not load answers false. A Java proxy with no instance yet compares its class; otherwise its
	// wrapped instance is tested.
	public static boolean IsInstanceOf(Object source, String target)
	{
		if (source instanceof TemplateProxy) {
			return ((TemplateProxy) source).isInstanceOf(target);
		}
		if (source instanceof JavaProxy) {
			Class targetClass;
			try { // "target" is a string class name
				targetClass = Class.forName(target,
				                            false,
				                            CFPage.class.getClassLoader());
			}
			catch (Throwable e) {
				return false;
			}
			JavaProxy src = (JavaProxy) source;
			if (src.getObject() == null) {
				if (targetClass.isAssignableFrom(src.getClazz())) {
					return true;
				}
			}
			else {
				if (targetClass.isInstance(((JavaProxy) source).getObject())) {
					return true;
				}
			}
			return false;
		}
		else {
			Class targetClass;
			try { // "target" is a string class name
				targetClass = Class.forName(target,
						false,
						CFPage.class.getClassLoader());
			}
			catch (Throwable e) {
				return false;
			}
			// Plain values compare their runtime class, so subclasses and implementations of the
			// target match.
			return targetClass.isAssignableFrom(source.getClass());


		}
	}

	public final String GetReadableImageFormats() {
		RequestMonitorEventProcessor.onFunctionStart("GetReadableImageFormats");
		String str = "";
		// Hosts whose os.name starts with 'Mac OS' use the OSX-specific format lists;
		// GetWriteableImageFormats below does the same.
		if (System.getProperty ("os.name").startsWith ("Mac OS"))
		{
			str = ImageReader.getReadableFormatsForOSX();
		}
		else
		{
			str = ImageReader.getReadableFormats();
		}
		RequestMonitorEventProcessor.onFunctionEnd("GetReadableImageFormats");
		return str;
	}

	public final String GetWriteableImageFormats() {
		RequestMonitorEventProcessor.onFunctionStart("GetWriteableImageFormats");
		String str = "";
		if (System.getProperty ("os.name").startsWith ("Mac OS"))
		{
			str = ImageWriter.getWritableFormatsForOSX();
		}
		else
		{
			str = ImageWriter.getWritableFormats();
		}
		RequestMonitorEventProcessor.onFunctionEnd("GetWriteableImageFormats");
		return str;
	}

	public final boolean IsImage(Object object){
		// True only for Image instances; binary data or paths that hold images answer false.
		return (object instanceof coldfusion.image.Image);
	}

	public final boolean IsImageFile(String path){
		RequestMonitorEventProcessor.onFunctionStart("isImageFile");
		boolean isImage = false;
		// Tries to load the file as an image; any exception means false, so the whole image is
		// decoded just to answer.
		try {
			new coldfusion.image.Image(path, pageContext);
			isImage = true;
		}
		catch (Exception e) {
		}
		RequestMonitorEventProcessor.onFunctionEnd("isImageFile");
		return isImage;
	}

	// Returns the struct the image itself builds from info().
	public final Struct ImageInfo(coldfusion.image.Image image) {
		RequestMonitorEventProcessor.onFunctionStart("ImageInfo");
		Struct info = image.info();
		RequestMonitorEventProcessor.onFunctionEnd("ImageInfo");
		return info;
	}

	public final BufferedImage ImageGetBufferedImage(coldfusion.image.Image image) {
		RequestMonitorEventProcessor.onFunctionStart("ImageGetBufferedImage");
		BufferedImage bufferedImage = image.getCurrentImage();
		RequestMonitorEventProcessor.onFunctionEnd("ImageGetBufferedImage");
		return bufferedImage;
	}

	public final byte[] ImageGetBLOB(coldfusion.image.Image image){
		RequestMonitorEventProcessor.onFunctionStart("ImageGetBLOB");
		// A null format is passed to getImageBytes.
		byte[] imgByte = image.getImageBytes(null);
		RequestMonitorEventProcessor.onFunctionEnd("ImageGetBLOB");
		return imgByte;
	}

	public final coldfusion.image.Image ImageNew() {
		RequestMonitorEventProcessor.onFunctionStart("ImageNew");
		coldfusion.image.Image img = new coldfusion.image.Image();
		RequestMonitorEventProcessor.onFunctionEnd("ImageNew");
		return img;
	}

	// Image sources are copied, bytes and BufferedImages are wrapped, strings are loaded by Image
	// as locations, and Java proxies must wrap a BufferedImage. Null and every other type throw
	// InvalidInputTypeException.
	public final coldfusion.image.Image ImageNew(Object source){
		RequestMonitorEventProcessor.onFunctionStart("ImageNew");
		Image img = null;
		if(source == null){
			throw new InvalidInputTypeException();
		}
		if(source instanceof coldfusion.image.Image){
			img = new Image((Image)source, true);
		}else if(source instanceof byte[]){
			img = new Image((byte[])source);
		}else if(source instanceof String){
			img = new Image((String)source, pageContext);
		}else if(source instanceof BufferedImage){
			img = new Image((BufferedImage)source);
		}else if(source instanceof JavaProxy){
			Object bImg = ((JavaProxy)source).getObject();
			if(!(bImg instanceof BufferedImage)){
				throw new InvalidInputTypeException();
			}
			img = new Image((BufferedImage)bImg);
		}else{
			throw new InvalidInputTypeException();
		}
		RequestMonitorEventProcessor.onFunctionEnd("ImageNew");
		return img;
	}

	public final void ImageWrite(coldfusion.image.Image image){
		RequestMonitorEventProcessor.onFunctionStart("ImageWrite");
		// No destination, quality 0.75 and overwrite on; the Image decides what a null destination
		// means.
		image.write(null, 0.75f, true, pageContext);
		RequestMonitorEventProcessor.onFunctionEnd("ImageWrite");
	}


	public final void ImageWrite(coldfusion.image.Image image, String destination){
		RequestMonitorEventProcessor.onFunctionStart("ImageWrite");
		// The destination is resolved against the page; quality 0.75 and overwrite on.
		image.write(Utils.getFileFullPath(destination, pageContext, true), 0.75f, true, pageContext);
		RequestMonitorEventProcessor.onFunctionEnd("ImageWrite");
	}

	public final void ImageWrite(coldfusion.image.Image image, String destination, double quality){
		RequestMonitorEventProcessor.onFunctionStart("ImageWrite");
		image.write(Utils.getFileFullPath(destination, pageContext, true), (float)quality, true, pageContext);
		RequestMonitorEventProcessor.onFunctionEnd("ImageWrite");
	}

	public final void ImageWrite(coldfusion.image.Image image, String destination, double quality, boolean overwrite){
		RequestMonitorEventProcessor.onFunctionStart("ImageWrite");
		// A blank destination becomes null and quality 0 becomes 0.75, so callers can pass empty
		// values to skip those arguments.
		if(destination.trim().equals("")){
			destination = null;
		}
		if(quality == 0.0){
			quality = 0.75;
		}
		image.write(Utils.getFileFullPath(destination, pageContext, true), (float)quality, overwrite, pageContext);
		RequestMonitorEventProcessor.onFunctionEnd("ImageWrite");
	}

	public final coldfusion.image.Image ImageReadBase64(String data){
		RequestMonitorEventProcessor.onFunctionStart("ImageReadBase64");
		coldfusion.image.Image img = new coldfusion.image.Image();
		img.readBase64(data);
		RequestMonitorEventProcessor.onFunctionEnd("ImageReadBase64");
		return img;
	}

	public final void ImageWriteBase64(coldfusion.image.Image image, String destination, String format){
		RequestMonitorEventProcessor.onFunctionStart("ImageWriteBase64");
		// HTML form off and overwrite on by default.
		image.writeBase64(Utils.getFileFullPath(destination, pageContext, true), format, false, true);
		RequestMonitorEventProcessor.onFunctionEnd("ImageWriteBase64");
	}

	public final void ImageWriteBase64(coldfusion.image.Image image, String destination, String format, boolean inHTMLFormat){
		RequestMonitorEventProcessor.onFunctionStart("ImageWriteBase64");
		image.writeBase64(Utils.getFileFullPath(destination, pageContext, true), format, inHTMLFormat, true);
		RequestMonitorEventProcessor.onFunctionEnd("ImageWriteBase64");
	}

	public final void ImageWriteBase64(coldfusion.image.Image image, String destination, String format, boolean inHTMLFormat, boolean overwriteFile){
		RequestMonitorEventProcessor.onFunctionStart("ImageWriteBase64");
		image.writeBase64(Utils.getFileFullPath(destination, pageContext, true), format, inHTMLFormat, overwriteFile);
		RequestMonitorEventProcessor.onFunctionEnd("ImageWriteBase64");
	}

	public final coldfusion.image.Image ImageNew(String source, int width, int height){
		RequestMonitorEventProcessor.onFunctionStart("ImageNew");
		// Delegating to the four-argument form nests a second ImageNew start and end pair inside
		// this one.
		coldfusion.image.Image img = ImageNew(source, width, height, "rgb");
		RequestMonitorEventProcessor.onFunctionEnd("ImageNew");
		return img;
	}
	public final coldfusion.image.Image ImageNew(String source, int width, int height, String type){
		RequestMonitorEventProcessor.onFunctionStart("ImageNew");
        Image newImage = new coldfusion.image.Image(source, width, height, type);
		RequestMonitorEventProcessor.onFunctionEnd("ImageNew");
		return newImage;
	}

	public final coldfusion.image.Image ImageNew(String source, int width, int height, String type, String canvasColor){
		RequestMonitorEventProcessor.onFunctionStart("ImageNew");
		// A blank type defaults to 'rgb'.
		if(type.trim().length()==0){
			type = "rgb";
		}
        coldfusion.image.Image newImage = new coldfusion.image.Image(source, width, height, type, canvasColor);
		RequestMonitorEventProcessor.onFunctionEnd("ImageNew");

		return newImage;
	}

	public final void ImageClearRect(coldfusion.image.Image image, int x, int y, int width, int height){
		RequestMonitorEventProcessor.onFunctionStart("ImageClearRect");
		image.clearRect(x, y, width, height);
		RequestMonitorEventProcessor.onFunctionEnd("ImageClearRect");
	}

     public final void ImageSetDrawingTransparency(Image img,double percentage)
     {
    	 RequestMonitorEventProcessor.onFunctionStart("ImageSetDrawingTransparency");
         img.setDrawingTranparency(percentage);
         RequestMonitorEventProcessor.onFunctionEnd("ImageSetDrawingTransparency");
     }

     public final void ImageSetDrawingColor(Image img,String color)
     {
    	 RequestMonitorEventProcessor.onFunctionStart("ImageSetDrawingColor");
         img.setColor(color);
         RequestMonitorEventProcessor.onFunctionEnd("ImageSetDrawingColor");

     }

     public final int ImageGetWidth(Image img)
     {
    	 RequestMonitorEventProcessor.onFunctionStart("ImageGetWidth");
    	 int width = img.getWidth();
    	 RequestMonitorEventProcessor.onFunctionEnd("ImageGetWidth");
         return width;
     }

     public final int ImageGetHeight(Image img)
     {
    	 RequestMonitorEventProcessor.onFunctionStart("ImageGetHeight");
    	 int height = img.getHeight();
    	 RequestMonitorEventProcessor.onFunctionEnd("ImageGetHeight");
         return height;
     }

     public final void ImageXORDrawingMode(Image img,String color)
     {
    	 RequestMonitorEventProcessor.onFunctionStart("ImageXORDrawingMode");
         img.setXorMode(color);
         RequestMonitorEventProcessor.onFunctionEnd("ImageXORDrawingMode");
     }

     public final void ImageSetAntiAliasing(Image img)
     {
       RequestMonitorEventProcessor.onFunctionStart("ImageSetAntiAliasing");
       // With no value, anti-aliasing is turned 'on'.
       img.setAntiAliasing("on");
       RequestMonitorEventProcessor.onFunctionEnd("ImageSetAntiAliasing");
     }

     public final void ImageSetAntiAliasing(Image img,String value)
     {
    	 RequestMonitorEventProcessor.onFunctionStart("ImageSetAntiAliasing");
         img.setAntiAliasing(value);
         RequestMonitorEventProcessor.onFunctionEnd("ImageSetAntiAliasing");

     }

     public final void ImageTranslateDrawingAxis(Image img, int x, int y)
     {
         RequestMonitorEventProcessor.onFunctionStart("ImageTranslateDrawingAxis");
         img.translateAxis(x, y);
         RequestMonitorEventProcessor.onFunctionEnd("ImageTranslateDrawingAxis");

     }

     public final void ImageRotateDrawingAxis(Image img, double angle)
     {
    	 RequestMonitorEventProcessor.onFunctionStart("ImageRotateDrawingAxis");
         img.rotateAxis(angle);
         RequestMonitorEventProcessor.onFunctionEnd("ImageRotateDrawingAxis");

     }

     public final void ImageRotateDrawingAxis(Image img, int x, int y,double angle)
     {
         RequestMonitorEventProcessor.onFunctionStart("ImageRotateDrawingAxis");
         img.rotateAxis(x, y, angle);
         RequestMonitorEventProcessor.onFunctionEnd("ImageRotateDrawingAxis");
   }


   public final void ImageShearDrawingAxis(Image img, double shx, double shy)
   {
      RequestMonitorEventProcessor.onFunctionStart("ImageShearDrawingAxis");
      img.shearAxis(shx,shy);
      RequestMonitorEventProcessor.onFunctionEnd("ImageShearDrawingAxis");

   }


  public final void ImageShear(Image img,double shear)
  {
   		RequestMonitorEventProcessor.onFunctionStart("ImageShear");
       // Direction and interpolation default to null for Image to fill in.
       img.shear((float)shear,null,null);
       RequestMonitorEventProcessor.onFunctionEnd("ImageShear");

  }

  public final void ImageShear(Image img,double shear,String direction)
  {
      RequestMonitorEventProcessor.onFunctionStart("ImageShear");
      img.shear((float)shear,direction,null);
      RequestMonitorEventProcessor.onFunctionEnd("ImageShear");
 }

public final void ImageShear(Image img,double shear,String direction,String interpolation)
  {
	  RequestMonitorEventProcessor.onFunctionStart("ImageShear");
      img.shear((float)shear,direction,interpolation);
      RequestMonitorEventProcessor.onFunctionEnd("ImageShear");
 }

  public final Image ImageCopy(Image img,int x, int y, int width, int height)
  {
	  RequestMonitorEventProcessor.onFunctionStart("ImageCopy");
     Image newImage = img.copyArea(x, y, width, height);
     RequestMonitorEventProcessor.onFunctionEnd("ImageCopy");
     return newImage;
 }



  public final Image ImageCopy(Image img, int x, int y, int width, int height,int destX, int destY)
  {
	  RequestMonitorEventProcessor.onFunctionStart("ImageCopy");
      Image newImage = img.copyArea(x, y, width, height,destX,destY);
      RequestMonitorEventProcessor.onFunctionEnd("ImageCopy");
      return newImage;
 }

public final Image ImageRead(String path)
{
	RequestMonitorEventProcessor.onFunctionStart("ImageRead");
    Image img = new Image(path,pageContext);
     RequestMonitorEventProcessor.onFunctionEnd("ImageRead");
    return img;
}

public final void ImageOverlay(Image img1,Image img2)
{
    RequestMonitorEventProcessor.onFunctionStart("ImageOverlay");
     // The overlay defaults are rule 'SRC_OVER' and alpha '1.0f', passed as text.
     img1.overlay(img2,"SRC_OVER","1.0f");
     RequestMonitorEventProcessor.onFunctionEnd("ImageOverlay");

}
public final void ImageOverlay(Image img1,Image img2,String rule)
{
	RequestMonitorEventProcessor.onFunctionStart("ImageOverlay");
    img1.overlay(img2,rule,"1.0f");
    RequestMonitorEventProcessor.onFunctionEnd("ImageOverlay");

}

public final void ImageOverlay(Image img1,Image img2,String rule,String alpha)
{
	RequestMonitorEventProcessor.onFunctionStart("ImageOverlay");
    img1.overlay(img2,rule,alpha);
    RequestMonitorEventProcessor.onFunctionEnd("ImageOverlay");

}

public final void ImageCrop(Image img, int x, int y, int width, int height)
{
	 RequestMonitorEventProcessor.onFunctionStart("ImageCrop");
    img.crop(x, y, width, height);
    RequestMonitorEventProcessor.onFunctionEnd("ImageCrop");
}

public final void ImageSetBackgroundColor(Image img,String color)
{
	RequestMonitorEventProcessor.onFunctionStart("ImageSetBackgroundColor");
    img.setBackground(color);
    RequestMonitorEventProcessor.onFunctionEnd("ImageSetBackgroundColor");

}

public final Image ImageMakeColorTransparent(Image img,Object color)
{
	RequestMonitorEventProcessor.onFunctionStart("ImageMakeColorTransparent");
	Image newImage= null;
    // A single color string is wrapped in a one-element list, and a List is used as it is. Any
    // other type leaves newImage null, which is returned without touching img.
    if (color instanceof String)
    	newImage = img.makeColorTransparent(Collections.singletonList((String)color));
    else if (color instanceof List)
     newImage =  img.makeColorTransparent((List)color);
    RequestMonitorEventProcessor.onFunctionEnd("ImageMakeColorTransparent");
	return newImage;


}

public final Image ImageMakeTranslucent(Image img,double percentage)
{
   RequestMonitorEventProcessor.onFunctionStart("ImageMakeTransLucent");
   Image newImage =   img.makeTranslucent(percentage);
   RequestMonitorEventProcessor.onFunctionEnd("ImageMakeTransLucent");
    return newImage;
 }

public final void ImageNegative(Image img)
{
	RequestMonitorEventProcessor.onFunctionStart("ImageNegative");
    img.invert();
    RequestMonitorEventProcessor.onFunctionEnd("ImageNegative");

}

public final void ImagePaste(Image img1, Image img2, int x, int y)
{
    RequestMonitorEventProcessor.onFunctionStart("ImagePaste");
     img1.paste(img2, x, y);
     RequestMonitorEventProcessor.onFunctionEnd("ImagePaste");

}

public final Struct ImageDrawText(Image img, String str, int x, int y)
{
	RequestMonitorEventProcessor.onFunctionStart("ImageDrawText");
    // Drawing attributes default to null; the returned struct comes from Image.drawString.
    Struct st = img.drawString(str, x, y, null);
    RequestMonitorEventProcessor.onFunctionEnd("ImageDrawText");
    return st;
}

public final Struct ImageDrawText(Image img, String str, int x, int y, Struct attr)
{
	RequestMonitorEventProcessor.onFunctionStart("ImageDrawText");
    Struct st = img.drawString(str, x, y, attr);
    RequestMonitorEventProcessor.onFunctionEnd("ImageDrawText");
    return st;
}

public Struct ImageGetExifMetadata(Image img) {
    RequestMonitorEventProcessor.onFunctionStart("ImageGetExifMetaData");
    // Metadata readers pass the page context to the image.
    Struct exifdata = img.getExifMetadata(pageContext);
    RequestMonitorEventProcessor.onFunctionEnd("ImageGetExifMetaData");
    return exifdata;
	}

	public Struct ImageGetMetadata(Image img) {
        RequestMonitorEventProcessor.onFunctionStart("ImageGetMetadata");
        Struct imgdata = img.getImageMetadata(pageContext);
        RequestMonitorEventProcessor.onFunctionEnd("ImageGetMetadata");
        return imgdata;
	}

	public Struct ImageGetIptcMetadata(Image img) {
        RequestMonitorEventProcessor.onFunctionStart("ImageGetIptcMetaData");
        Struct iptcdata = img.getIptcMetadata(pageContext);
        RequestMonitorEventProcessor.onFunctionEnd("ImageGetIptcMetaData");
        return iptcdata;
    }

	public String ImageGetEXIFTag(Image img, String tagname) {
        RequestMonitorEventProcessor.onFunctionStart("ImageGetEXIFTag");
        String exifTag=  img.getExifTag(tagname, pageContext);
        RequestMonitorEventProcessor.onFunctionEnd("ImageGetEXIFTag");
        return exifTag;
	}

	public String ImageGetIPTCTag(Image img, String tagname) {
        RequestMonitorEventProcessor.onFunctionStart("ImageGetIPTCTag");
        String iptcTag =img.getIptcTag(tagname, pageContext);
        RequestMonitorEventProcessor.onFunctionEnd("ImageGetIPTCTag");
        return iptcTag;
    }

public final void ImageDrawRect(Image img, int x, int y, int width, int height)
{
	RequestMonitorEventProcessor.onFunctionStart("ImageDrawRect");
    // filled defaults to false for rectangles, rounded rectangles, ovals and arcs.
    img.drawRect(x, y, width, height, false);
    RequestMonitorEventProcessor.onFunctionEnd("ImageDrawRect");
}
public final void ImageDrawRect(Image img, int x, int y, int width, int height, boolean filled)
{
	RequestMonitorEventProcessor.onFunctionStart("ImageDrawRect");
    img.drawRect(x, y, width, height, filled);
    RequestMonitorEventProcessor.onFunctionEnd("ImageDrawRect");
}

public final void ImageDrawRoundRect(Image img, int x, int y, int width, int height, int arcWidth, int arcHeight)
{
	RequestMonitorEventProcessor.onFunctionStart("ImageDrawRoundRect");
    img.drawRoundRect(x, y, width, height, arcWidth, arcHeight, false);
    RequestMonitorEventProcessor.onFunctionEnd("ImageDrawRoundRect");
}
public final void ImageDrawRoundRect(Image img,int x, int y, int width, int height, int arcWidth, int arcHeight, boolean filled)
{
	RequestMonitorEventProcessor.onFunctionStart("ImageDrawRoundRect");
    img.drawRoundRect(x, y, width, height, arcWidth, arcHeight, filled);
    RequestMonitorEventProcessor.onFunctionEnd("ImageDrawRoundRect");
}

public final void ImageDrawLines(Image img,Array xcoords,Array ycoords)
{
     // isPolygon and isFilled both default to false.
     ImageDrawLines(img, xcoords, ycoords, false,false);
}

public final void ImageDrawLines(Image img,Array xcoords,Array ycoords,boolean isPolygon)
{
     ImageDrawLines(img, xcoords, ycoords, isPolygon,false);
}

public final void ImageDrawLines(Image img, Array xcoords, Array ycoords, boolean isPolygon, boolean isFilled)
{
	RequestMonitorEventProcessor.onFunctionStart("ImageDrawLines");
    // Both coordinate arrays must be the same length, or IllegalArgumentException is thrown; each
    // entry is cast with Cast._int.
    int x[] = new int[xcoords.size()];
    int y[] = new int[ycoords.size()];
     if (x.length != y.length)
        throw new IllegalArgumentException();
	 else
	 {
         for (int i = 0; i < x.length; i++)
		 {
			 x[i] = Cast._int(xcoords.get(i));
			 y[i] = Cast._int(ycoords.get(i));
	     }
	 }
	img.drawLines(x, y, isPolygon, isFilled);
    RequestMonitorEventProcessor.onFunctionEnd("ImageDrawLines");
}

public final void ImageAddBorder(Image img, int thickness)
{
    RequestMonitorEventProcessor.onFunctionStart("ImageAddBorder");
    // The border type defaults to 'zero' with no color; giving a color switches the default type
    // to 'constant'.
    img.addBorder(thickness,"zero",null);
    RequestMonitorEventProcessor.onFunctionEnd("ImageAddBorder");

}

public final void ImageAddBorder(Image img, int thickness, String color)
{
     RequestMonitorEventProcessor.onFunctionStart("ImageAddBorder");
    img.addBorder(thickness,"constant",color);
    RequestMonitorEventProcessor.onFunctionEnd("ImageAddBorder");
}

public final void ImageAddBorder(Image img, int thickness, String color, String type)
{
     RequestMonitorEventProcessor.onFunctionStart("ImageAddBorder");
    img.addBorder(thickness,type,color);
    RequestMonitorEventProcessor.onFunctionEnd("ImageAddBorder");

}


public final void ImageDrawBeveledRect(Image img,int x, int y, int width, int height)
{
	RequestMonitorEventProcessor.onFunctionStart("ImageDrawBeveledRect");
    // raised and filled both default to false.
    img.draw3DRect(x, y, width, height, false, false);
    RequestMonitorEventProcessor.onFunctionEnd("ImageDrawBeveledRect");
}

public final void ImageDrawBeveledRect(Image img, int x, int y,int width, int height, boolean raised)
{
	RequestMonitorEventProcessor.onFunctionStart("ImageDrawBeveledRect");
    img.draw3DRect(x, y, width, height, raised, false);
    RequestMonitorEventProcessor.onFunctionEnd("ImageDrawBeveledRect");
}

public final void ImageDrawBeveledRect(Image img,int x, int y,int width, int height, boolean raised, boolean filled) {
	RequestMonitorEventProcessor.onFunctionStart("ImageDrawBeveledRect");
    img.draw3DRect(x, y, width, height, raised, filled);
    RequestMonitorEventProcessor.onFunctionEnd("ImageDrawBeveledRect");
}

public final void ImageDrawOval(Image img,int x, int y,int width, int height) {
	 RequestMonitorEventProcessor.onFunctionStart("ImageDrawOval");
    img.drawOval(x, y, width, height, false);
     RequestMonitorEventProcessor.onFunctionEnd("ImageDrawOval");
}

public final void ImageDrawOval(Image img,int x, int y,int width, int height, boolean filled)
{
	RequestMonitorEventProcessor.onFunctionStart("ImageDrawOval");
    img.drawOval(x, y, width, height, filled);
    RequestMonitorEventProcessor.onFunctionEnd("ImageDrawOval");
}

public final void ImageDrawArc(Image img,int x, int y,int width, int height,int startAngle, int arcAngle)
{
	RequestMonitorEventProcessor.onFunctionStart("ImageDrawArc");
    img.drawArc(x, y, width, height, startAngle, arcAngle, false);
    RequestMonitorEventProcessor.onFunctionEnd("ImageDrawArc");
}

public final void ImageDrawArc(Image img, int x, int y, int width, int height,int startAngle, int arcAngle, boolean filled)
{
	RequestMonitorEventProcessor.onFunctionStart("ImageDrawArc");
    img.drawArc(x, y, width, height, startAngle, arcAngle, filled);
    RequestMonitorEventProcessor.onFunctionEnd("ImageDrawArc");
}

public final void ImageDrawPoint(Image img,int x, int y)
{
	RequestMonitorEventProcessor.onFunctionStart("ImageDrawPoint");
    img.drawPoint(x, y);
    RequestMonitorEventProcessor.onFunctionEnd("ImageDrawPoint");

}
public final void ImageDrawLine(Image img,int x1, int y1,int x2, int y2)
{
    RequestMonitorEventProcessor.onFunctionStart("ImageDrawLine");
    img.drawLine(x1, y1, x2, y2);
    RequestMonitorEventProcessor.onFunctionEnd("ImageDrawLine");
}

public final void ImageSetDrawingStroke(Image img)
{
	RequestMonitorEventProcessor.onFunctionStart("ImageSetDrawingStroke");
    // A null stroke struct is passed when no attributes are given.
    img.setDrawingStroke(null);
    RequestMonitorEventProcessor.onFunctionEnd("ImageSetDrawingStroke");

}

public final void ImageSetDrawingStroke(Image img,Struct attr)
{
	RequestMonitorEventProcessor.onFunctionStart("ImageSetDrawingStroke");
    img.setDrawingStroke(attr);
    RequestMonitorEventProcessor.onFunctionEnd("ImageSetDrawingStroke");

}

public final void ImageDrawQuadraticCurve(Image img,double x1, double y1, double ctrlx, double ctrly,double x2, double y2)
{
	 RequestMonitorEventProcessor.onFunctionStart("ImageDrawQuadraticCurve");
    img.drawQuadraticCurve(x1, y1, ctrlx, ctrly, x2, y2);
    RequestMonitorEventProcessor.onFunctionEnd("ImageDrawQuadraticCurve");

}


public final void ImageDrawCubicCurve(Image img,double x1, double y1, double ctrlx1, double ctrly1, double ctrlx2, double ctrly2, double x2, double y2)
{
	 RequestMonitorEventProcessor.onFunctionStart("ImageDrawCubicCurve");
    img.drawCubicCurve(x1, y1, ctrlx1, ctrly1, ctrlx2, ctrly2, x2, y2);
    RequestMonitorEventProcessor.onFunctionEnd("ImageDrawCubicCurve");
  }


public final void ImageGrayscale(Image img) {
	 RequestMonitorEventProcessor.onFunctionStart("ImageGrayScale");
    img.grayscale();
    RequestMonitorEventProcessor.onFunctionEnd("ImageGrayScale");

}

public final void ImageRotate(Image img, double angle) {
	 RequestMonitorEventProcessor.onFunctionStart("ImageRotate");
    // The rotation center is the integer midpoint, so a 101 × 50 image turns about (50, 25).
    img.rotate(img.getWidth()/2,img.getHeight()/2,(float)angle,null);
    RequestMonitorEventProcessor.onFunctionEnd("ImageRotate");

}

public final void ImageRotate(Image img, double angle, String interpolation) {
	 RequestMonitorEventProcessor.onFunctionStart("ImageRotate");
    img.rotate(img.getWidth()/2,img.getHeight()/2,(float)angle,interpolation);
    RequestMonitorEventProcessor.onFunctionEnd("ImageRotate");

}

public final void ImageRotate(Image img, double x, double y, double angle) {
	 RequestMonitorEventProcessor.onFunctionStart("ImageRotate");
    img.rotate((float)x,(float)y,(float)angle,null);
    RequestMonitorEventProcessor.onFunctionEnd("ImageRotate");
}

public final void ImageRotate(Image img, double x, double y, double angle, String interpolation) {
	RequestMonitorEventProcessor.onFunctionStart("ImageRotate");
    img.rotate((float)x,(float)y,(float)angle,interpolation);
    RequestMonitorEventProcessor.onFunctionEnd("ImageRotate");
}

public final void ImageTranslate(Image img, int xTrans, int yTrans) {
	RequestMonitorEventProcessor.onFunctionStart("ImageTranslate");
    img.translate(xTrans,yTrans,null);
    RequestMonitorEventProcessor.onFunctionEnd("ImageTranslate");

}

public final void ImageTranslate(Image img, int xTrans, int yTrans,String interpolation)
{
	RequestMonitorEventProcessor.onFunctionStart("ImageTranslate");
    img.translate(xTrans, yTrans, interpolation);
    RequestMonitorEventProcessor.onFunctionEnd("ImageTranslate");
}

public final void ImageScaleToFit(Image img, String fitWidth, String fitHeight)
{
	RequestMonitorEventProcessor.onFunctionStart("ImageScaleToFit");
    // The interpolation defaults to Image.HIGHESTQUALITY; ImageResize does the same.
    img.scaleToFit(fitWidth, fitHeight,Image.HIGHESTQUALITY);
    RequestMonitorEventProcessor.onFunctionEnd("ImageScaleToFit");

}

public final void ImageScaleToFit(Image img, String fitWidth, String fitHeight, String interpolation)
{
	RequestMonitorEventProcessor.onFunctionStart("ImageScaleToFit");
    img.scaleToFit(fitWidth, fitHeight, interpolation);
    RequestMonitorEventProcessor.onFunctionEnd("ImageScaleToFit");

}

public final void ImageScaleToFit(Image img, String fitWidth, String fitHeight, String interpolation, double blurFactor)
{
	RequestMonitorEventProcessor.onFunctionStart("ImageScaleToFit");
    img.scaleToFit(fitWidth,fitHeight,interpolation,blurFactor);
    RequestMonitorEventProcessor.onFunctionEnd("ImageScaleToFit");

}

public final void ImageResize(Image img, String width, String height)
{
	RequestMonitorEventProcessor.onFunctionStart("ImageResize");
    img.resize(width, height,Image.HIGHESTQUALITY);
    RequestMonitorEventProcessor.onFunctionEnd("ImageResize");

}

public final void ImageResize(Image img, String width, String height, String interpolation)
{
	RequestMonitorEventProcessor.onFunctionStart("ImageResize");
    img.resize(width,height,interpolation);
    RequestMonitorEventProcessor.onFunctionEnd("ImageResize");

}

public final void ImageResize(Image img, String width, String height, String interpolation, double blurFactor)
{
	RequestMonitorEventProcessor.onFunctionStart("ImageResize");
    img.resize(width,height,interpolation,blurFactor);
    RequestMonitorEventProcessor.onFunctionEnd("ImageResize");

}

public final void ImageFlip(Image img)
{
	RequestMonitorEventProcessor.onFunctionStart("ImageFlip");
    // The default transpose is 'VERTICAL'.
    img.flip("VERTICAL");
    RequestMonitorEventProcessor.onFunctionEnd("ImageFlip");

}

public final void ImageFlip(Image img, String transpose)
{
	RequestMonitorEventProcessor.onFunctionStart("ImageFlip");
    img.flip(transpose);
    RequestMonitorEventProcessor.onFunctionEnd("ImageFlip");
}

public final void ImageBlur(Image img)
{
	RequestMonitorEventProcessor.onFunctionStart("ImageBlur");
    // The default blur radius is 3.
    img.blur(3);
    RequestMonitorEventProcessor.onFunctionEnd("ImageBlur");
}

    public final void ImageBlur(Image img, int blurRadius) {
        RequestMonitorEventProcessor.onFunctionStart("ImageBlur");
        img.blur(blurRadius);
        RequestMonitorEventProcessor.onFunctionEnd("ImageBlur");
    }

    public final void ImageSharpen(Image img) {
        RequestMonitorEventProcessor.onFunctionStart("ImageSharpen");
        // The default sharpen gain is 1.0.
        img.sharpen(1.0F);
        RequestMonitorEventProcessor.onFunctionEnd("ImageSharpen");
    }

    public final void ImageSharpen(Image img, double gain) {
        RequestMonitorEventProcessor.onFunctionStart("ImageSharpen");
        img.sharpen((float) gain);
        RequestMonitorEventProcessor.onFunctionEnd("ImageSharpen");
    }

    public final Image ImageCreateCaptcha(int height, int width, String text) {
        RequestMonitorEventProcessor.onFunctionStart("ImageCreateCaptcha");
        // The defaults are difficulty 'low', no font list and font size 24.
        Image img = ImageHelper.createCaptcha(height, width, text, "low", null, 24);
        RequestMonitorEventProcessor.onFunctionEnd("ImageCreateCaptcha");
        return img;
    }

    public final Image ImageCreateCaptcha(int height, int width, String text, String difficulty) {
        RequestMonitorEventProcessor.onFunctionStart("ImageCreateCaptcha");
        Image img = ImageHelper.createCaptcha(height, width, text, difficulty, null, 24);
        RequestMonitorEventProcessor.onFunctionEnd("ImageCreateCaptcha");
        return img;
    }

    public final Image ImageCreateCaptcha(int height, int width, String text, String difficulty, String fonts, int fontSize) {
        RequestMonitorEventProcessor.onFunctionStart("ImageCreateCaptcha");
        Image img = ImageHelper.createCaptcha(height, width, text, difficulty, fonts, fontSize);
        RequestMonitorEventProcessor.onFunctionEnd("ImageCreateCaptcha");
        return img;
    }

    public final String SerializeJSON(Object o) {
        RequestMonitorEventProcessor.onFunctionStart("SerializeJSON");
        String s = JSONUtils.serializeJSON(o);
        RequestMonitorEventProcessor.onFunctionEnd("SerializeJSON");
        return s;
    }

    public final String SerializeJSON(Object o, Object queryFormat) {
        RequestMonitorEventProcessor.onFunctionStart("SerializeJSON");
        String s = JSONUtils.serializeJSON(o, queryFormat);
        RequestMonitorEventProcessor.onFunctionEnd("SerializeJSON");
        return s;
    }

    public final String SerializeJSON(Object o, Object queryFormat, boolean secure) {
        RequestMonitorEventProcessor.onFunctionStart("SerializeJSON");
        String s = JSONUtils.serializeJSON(o, queryFormat, secure);
        RequestMonitorEventProcessor.onFunctionEnd("SerializeJSON");
        return s;
    }

    public final String SerializeJSON(Object o, Object queryFormat, boolean secure, boolean useCustomSerializer) {
        RequestMonitorEventProcessor.onFunctionStart("SerializeJSON");
        String s = JSONUtils.serializeJSON(o, queryFormat, secure, useCustomSerializer);
        RequestMonitorEventProcessor.onFunctionEnd("SerializeJSON");
        return s;
    }

    public final Object DeserializeJSON(Object s) {
        RequestMonitorEventProcessor.onFunctionStart("DeserializeJSON");
        // strictTypes defaults to true.
        Object o = JSONUtils.deserializeJSON(s, true);
        RequestMonitorEventProcessor.onFunctionEnd("DeserializeJSON");
        return o;
    }

    public final Object DeserializeJSON(Object s, boolean strictTypes) {
        RequestMonitorEventProcessor.onFunctionStart("DeserializeJSON");
        Object o = JSONUtils.deserializeJSON(s, strictTypes);
        RequestMonitorEventProcessor.onFunctionEnd("DeserializeJSON");
        return o;
    }

    // Unlike the forms above, this overload takes only a String.
    public Object DeserializeJSON(String stringToBeDeserialized, boolean strictTypes, boolean useCustomSerializer) {
        RequestMonitorEventProcessor.onFunctionStart("DeserializeJSON");
        Object o = JSONUtils.deserializeJSON(stringToBeDeserialized, strictTypes, useCustomSerializer);
        RequestMonitorEventProcessor.onFunctionEnd("DeserializeJSON");
        return o;
    }

    public final boolean IsJSON(Object s) {
        RequestMonitorEventProcessor.onFunctionStart("IsJSON");
        boolean isJson = JSONUtils.isJSON(s);
        RequestMonitorEventProcessor.onFunctionEnd("IsJSON");
        return isJson;
    }

    public final boolean IsPDFObject(Object obj) {
        if (obj instanceof PDFDocWrapper)
            return true;
        else
            return false;

    }

    // Only strings are checked, after resolving them against the page; other values answer false.
    public final boolean IsPDFFile(Object obj) {
        boolean retVal = false;
        if (obj instanceof String) {
            String fname = Utils.getFileFullPath((String) obj, pageContext, true);
            return PDFDocHandler.readFile(fname);
        }
        return retVal;

    }

    public final boolean IsDDX(Object obj) {
        boolean valid = false;
        // Any failure answers false, including a non-String argument failing its cast.
        try {
            PDFDocOperation.validateDDX((String) obj, pageContext);
            valid = true;
        } catch (Exception pex) {
            valid = false;
        }
        return valid;
    }

    // Non-strings answer false, and so does a PDFDocException.
    public final boolean IsPDFArchive(Object obj, String standard) {
        boolean valid = false;
        if (obj instanceof String)
            try {
                valid = PDFDocOperation.validateArchive((String) obj, standard);
            } catch (PDFDocException pex) {
                valid = false;
            }
        return valid;
    }

    public final String getAssemblerFontSet() {
        return ServiceFactory.getDocumentService().getAssemblerFontSet().toString();
    }

    // Thread.sleep's InterruptedException propagates to the page.
    public void Sleep(long duration) throws InterruptedException {
        RequestMonitorEventProcessor.onFunctionStart("Sleep");
        Thread.sleep(duration);
        RequestMonitorEventProcessor.onFunctionEnd("Sleep");
    }

    public final ExcelInfo SpreadSheetNew() {
        return SpreadSheetNew(Boolean.valueOf(false));
    }

    // true selects the XML-based XSSF workbook and false the binary HSSF workbook.
    private final ExcelInfo SpreadSheetNew(Boolean xmlformat) {

        RequestMonitorEventProcessor.onFunctionStart("SpreadSheetNew");
        boolean isXSSF = xmlformat.booleanValue();
        Excel excel = null;
        if (isXSSF) {
            excel = new Excel("XSSF");
        } else {
            excel = new Excel("HSSF");
        }
        ExcelInfo info = excel.getExcelInfo();
        RequestMonitorEventProcessor.onFunctionEnd("SpreadSheetNew");
        return info;
    }

    // xmlformat is tried as a boolean first. Otherwise it must be the text 'XSSF' or 'HSSF' in any
    // case, and anything else throws InvalidExcelFormatException.
    public final ExcelInfo SpreadSheetNew(String sheetname, Object xmlformat) {
        RequestMonitorEventProcessor.onFunctionStart("SpreadSheetNew");
        Excel excel = null;
        if (CFPage.IsBoolean(xmlformat)) {
            boolean isXSSF = Cast._boolean(xmlformat);
            if (isXSSF) {
                excel = new Excel(sheetname, "XSSF");
            } else {
                excel = new Excel(sheetname, "HSSF");
            }
        } else if (xmlformat instanceof String) {
            if (((String) xmlformat).equalsIgnoreCase("XSSF")) {
                excel = new Excel(sheetname, "XSSF");
            } else if (((String) xmlformat).equalsIgnoreCase("HSSF")) {
                excel = new Excel(sheetname, "HSSF");
            } else {
                throw new Excel.InvalidExcelFormatException();
            }
        } else
            throw new Excel.InvalidExcelFormatException();
        ExcelInfo info = excel.getExcelInfo();
        RequestMonitorEventProcessor.onFunctionEnd("SpreadSheetNew");
        return info;
    }

    // A boolean value selects the format; any other value is taken as the sheet name
    public final ExcelInfo SpreadSheetNew(Object value) {
        if (CFPage.IsBoolean(value)) {
            return SpreadSheetNew(Boolean.valueOf(Cast._boolean(value)));
        } else {
            return SpreadSheetNew((String) value, Boolean.valueOf(false));
        }

    }

    public final ExcelInfo SpreadSheetRead(String filename, Object sheet) {
        filename = Utils.getFileFullPath(filename, pageContext); // a relative path is the page's, as cfspreadsheet's
        sheet = Cast._String(sheet); // a sheet number may come as a number
        // sheetnumber is the zero-based sheet position; sheetindex is the index of a sheet whose
        // name equals the argument text.
        int sheetnumber = 0;
        int sheetindex = 0;

        FeatureRouter.getInstance().allowFeature(EFRConstants.spreadsheet_support.intValue(), "cfSpreadSheet", null);

        try {
            RequestMonitorEventProcessor.onFunctionStart("SpreadSheetRead");

            InputStream inp = null;
            if (VFSFileFactory.checkIfVFile(filename)) {
                inp = VFSFileFactory.getInputStream(filename);
            } else {
                inp = new FileInputStream(filename);
            }

            Excel excel = new Excel(inp);
            // For sheet number = (int)
            if (CFPage.IsNumeric(sheet)) {
                // A numeric sheet '2' becomes position 1, and sheetindex also looks for a sheet
                // literally named '2'. '0' becomes -1 and fails the check below as an unknown
                // name.
                sheetnumber = Integer.parseInt((String) sheet);
                sheetnumber--;
                sheetindex = excel.getSheetIndex((String) sheet);

            }
            // For sheet name = (String)
            else {
                sheetnumber = excel.getSheetIndex((String) sheet);
                sheetindex = sheetnumber;
            }
            // Unknown sheet name
            if (sheetnumber == -1 && !sheet.equals("all")) {
                throw new Excel.ExcelInvalidSheetNameException((String) sheet);
            }
            // The end event fires here, before the workbook is trimmed.
            RequestMonitorEventProcessor.onFunctionEnd("SpreadSheetRead");
            // 'all' (exact lower case) reads from position 0 and keeps every sheet.
            if ("all".equals((String) sheet)) {
                sheetnumber = 0;
            }

            ExcelInfo info = excel.getExcelInfo(sheetnumber);
            Workbook book = info.getWorkbook();
            if (!"all".equals((String) sheet)) {
                // Removes every other sheet, walking from the last index down so that removals do
                // not shift the indexes still to be visited.
                for (int x = book.getNumberOfSheets() - 1; x >= 0; x--) {
                    if (sheetnumber != x && sheetindex != x) {
                        book.removeSheetAt(x);
                    }
                }
                info.setSheetNoProvided(true);
            }

            // A sheet number of -1 in the info means the requested sheet was not found; it is
            // reported 1-based.
            if (info.getExcelSheetNumber() == -1)
                throw new Excel.ExcelInvalidSheetException(sheetnumber + 1);
            else
                return info;
        } catch (IOException e) {
            // IO failures name the resolved file; index and argument errors from POI are reported
            // as an invalid sheet, 1-based.
            throw new SpreadSheetReadException(filename, e);
        } catch (IndexOutOfBoundsException ex) {
            throw new Excel.ExcelInvalidSheetException(sheetnumber + 1);
        } catch (IllegalArgumentException ex) {
            throw new Excel.ExcelInvalidSheetException(sheetnumber + 1);
        }

    }

    public final ExcelInfo SpreadSheetRead(String filename) {
        // Defaults to reading every sheet.
        return SpreadSheetRead(filename, "all");
    }

    public final void SpreadSheetWrite(ExcelInfo info, String filename) {
        SpreadSheetWrite(info, filename, null, false);
    }

    public final void SpreadSheetWrite(ExcelInfo info, String filename, Object value) {
        // A boolean third argument is the overwrite flag with no password; anything else is the
        // password, with overwrite off.
        if (CFPage.IsBoolean(value))
            SpreadSheetWrite(info, filename, null, Cast._boolean(value));
        else
            SpreadSheetWrite(info, filename, (String) value, false);
    }

    public final void SpreadSheetWrite(ExcelInfo info, String filename, String password, boolean overWrite) {
        SpreadSheetWrite(info, filename, password, overWrite, Boolean.valueOf(true));
    }

    // autosize defaults to true in the shorter forms. An existing destination without overWrite
    // throws FileAlreadyExistsException with its absolute path before anything is written.
    public final void SpreadSheetWrite(ExcelInfo info, String filename, String password, boolean overWrite, Object autosize) {
        FeatureRouter.getInstance().allowFeature(EFRConstants.spreadsheet_support.intValue(), "cfSpreadSheet", null);
        RequestMonitorEventProcessor.onFunctionStart("SpreadSheetWrite");
        File destFile = VFSFileFactory.getFileObject(filename);

        if (destFile.exists() && !overWrite) {
            // means we should not write and over write the destination file
            throw new SpreadSheetTag.FileAlreadyExistsException(destFile.getAbsolutePath());
        }
        Excel.writeExcel(filename, info, password, false, autosize);
        RequestMonitorEventProcessor.onFunctionEnd("SpreadSheetWrite");
    }

    public final void SpreadSheetCreateSheet(ExcelInfo info, String sheetname) {
        RequestMonitorEventProcessor.onFunctionStart("SpreadSheetCreateSheet");
        Excel.createSheet(info, sheetname);
        RequestMonitorEventProcessor.onFunctionEnd("SpreadSheetCreateSheet");
    }

    public final void SpreadSheetCreateSheet(ExcelInfo info) {
        RequestMonitorEventProcessor.onFunctionStart("SpreadSheetCreateSheet");
        Excel.createSheet(info);
        RequestMonitorEventProcessor.onFunctionEnd("SpreadSheetCreateSheet");
    }

    public final void SpreadSheetRemoveSheet(ExcelInfo info, String sheetname) {
        RequestMonitorEventProcessor.onFunctionStart("SpreadSheetRemoveSheet");
        Excel.removeSheet(info, sheetname);
        RequestMonitorEventProcessor.onFunctionEnd("SpreadSheetRemoveSheet");
    }

    public final void SpreadSheetSetActiveSheet(ExcelInfo info, String sheet) {
        RequestMonitorEventProcessor.onFunctionStart("SpreadSheetSetActiveSheet");
        Excel.setActiveSheet(info, sheet);
        RequestMonitorEventProcessor.onFunctionEnd("SpreadSheetSetActiveSheet");

    }

    public final void SpreadSheetSetActiveSheetNumber(ExcelInfo info, int sheetnumber) {
        RequestMonitorEventProcessor.onFunctionStart("SpreadSheetSetActiveSheet");
        Excel.setActiveSheet(info, sheetnumber);
        RequestMonitorEventProcessor.onFunctionEnd("SpreadSheetSetActiveSheet");
    }

    public final boolean IsSpreadSheetObject(Object obj) {
        // True only for ExcelInfo instances.
        if (obj instanceof ExcelInfo)
            return true;
        else
            return false;
    }

    public final boolean IsSpreadSheetFile(String filename) {
        RequestMonitorEventProcessor.onFunctionStart("isSpreadSheetFile");

        boolean bSpreadSheet = false;

        // The filename is opened as given, not resolved against the page; any failure to open or
        // parse answers false.
        try {
            InputStream inp = new FileInputStream(filename);
            Excel excel = new Excel(inp);
            bSpreadSheet = true;
        } catch (Exception e) {
            // treating it as if the file is not a spreadsheet
        }

        RequestMonitorEventProcessor.onFunctionEnd("isSpreadSheetFile");

        return bSpreadSheet;
    }

    public final void SpreadSheetAddInfo(ExcelInfo info, Struct s) {
        RequestMonitorEventProcessor.onFunctionStart("SpreadSheetAddInfo");
        Excel.addInfo(info, s);
        RequestMonitorEventProcessor.onFunctionEnd("SpreadSheetAddInfo");
    }

    public final void SpreadSheetAddAutofilter(ExcelInfo info, String autofilter) {
        RequestMonitorEventProcessor.onFunctionStart("SpreadSheetAddAutofilter");
        // Applies to the sheet named by the info's current sheet name.
        Excel.applyAutofilter(autofilter, info.getWorkbook().getSheet(info.getExcelSheetName()));
        RequestMonitorEventProcessor.onFunctionEnd("SpreadSheetAddAutofilter");
    }

    public final void SpreadSheetAddPagebreaks(ExcelInfo info, String rowbreaks, String colbreaks) {
        RequestMonitorEventProcessor.onFunctionStart("SpreadSheetAddPagebreaks");
        Sheet sheet = info.getWorkbook().getSheet(info.getExcelSheetName());
        Excel.applyRowbreaks(rowbreaks, sheet);
        Excel.applyColumnbreaks(colbreaks, sheet);
        RequestMonitorEventProcessor.onFunctionEnd("SpreadSheetAddPagebreaks");
    }

    public final Struct SpreadSheetInfo(ExcelInfo infoobj) {
        return Excel.info(infoobj);
    }

    public final void SpreadSheetAddRow(ExcelInfo excelvar, String value, int row, int column, boolean insert, String datatype) {
        RequestMonitorEventProcessor.onFunctionStart("SpreadSheetAddRow");
        Excel.addRow(excelvar, value, row, column, insert, datatype);
        RequestMonitorEventProcessor.onFunctionEnd("SpreadSheetAddRow");
    }

    // Insert defaults to true.
    public final void SpreadSheetAddRow(ExcelInfo excelvar, String value, int row, int column) {
        // Insert defaults to true.
        SpreadSheetAddRow(excelvar, value, row, column, true);
    }

    public final void SpreadSheetAddRow(ExcelInfo excelvar, String value, int row, int column, boolean insert) {
        // No datatype given, so null is passed.
        SpreadSheetAddRow(excelvar, value, row, column, insert, null);

    }

    public final void SpreadSheetAddRow(ExcelInfo excelvar, String value, boolean insert) {
        RequestMonitorEventProcessor.onFunctionStart("SpreadSheetAddRow");
        // Row -1 and column 0 are passed on; the nested call emits its own SpreadSheetAddRow
        // events inside these.
        SpreadSheetAddRow(excelvar, value, -1, 0, insert);
        RequestMonitorEventProcessor.onFunctionEnd("SpreadSheetAddRow");
    }

    // Insert defaults to true.
    public final void SpreadSheetAddRow(ExcelInfo excelvar, String value) {
        SpreadSheetAddRow(excelvar, value, true);

    }

    public final void SpreadSheetAddRows(ExcelInfo excelvar, Object o, boolean insert) {
        RequestMonitorEventProcessor.onFunctionStart("SpreadSheetAddRows");
        // Row -1 and column 0 are passed on, and the nested call emits its own SpreadSheetAddRows
        // events inside these.
        SpreadSheetAddRows(excelvar, o, -1, 0, insert);
        RequestMonitorEventProcessor.onFunctionEnd("SpreadSheetAddRows");
    }

    public final void SpreadSheetAddRows(ExcelInfo excelvar, Object q) {
        SpreadSheetAddRows(excelvar, q, -1, 0, true);
    }

    public final void SpreadSheetAddRows(ExcelInfo excelvar, Object q, int startrow, int startcolumn, boolean insert) {
        // No datatypes and no column header row.
        SpreadSheetAddRows(excelvar, q, startrow, startcolumn, insert, null, false);
    }

    public final void SpreadSheetAddRows(ExcelInfo excelvar, Object q, int startrow, int startcolumn, boolean insert, Object datatypes) {
        SpreadSheetAddRows(excelvar, q, startrow, startcolumn, insert, datatypes, false);
    }

    public final void SpreadSheetAddRows(ExcelInfo excelvar, Object q, int startrow, int startcolumn, boolean insert, Object datatypes,
            boolean insertColumnHeader) {

        RequestMonitorEventProcessor.onFunctionStart("SpreadSheetAddRows");

        String[] ds = null;
        Array d = null;
        // datatypes must be an Array when given, otherwise ExcelInvalidDatatypeTypeException is
        // thrown.
        if (null != datatypes) {
            if (datatypes instanceof Array)
                d = (Array) datatypes;
            else
                throw new Excel.ExcelInvalidDatatypeTypeException();
        }

        if (q instanceof QueryTable) {
            // The datatype array is allocated at the query's row count; List.toArray fills it, or
            // returns a larger one when the datatype list is longer.
            if (d != null)
                ds = (String[]) d.toArray(new String[((QueryTable) q).getRowCount()]);
            Excel.addRows(excelvar, (QueryTable) q, startrow, startcolumn, insert, ds, insertColumnHeader);
        } else if (q instanceof Array) {
            Array a = (Array) q;
            // To get the first element.
            Object first = a.get(0);
            // If the first element is again an array, the array is taken as a list of rows.
            // Otherwise its values are added as rows through Excel.addRows.
            if (first instanceof Array) {
                // start tracks the sheet row for the next inner array, and actualindex walks the
                // datatype list, one entry per row.
                int start = startrow;
                Iterator iter = a.iterator();
                int actualindex = 0;
                int sheetContaingRows = Excel.isSheetContaingRows(excelvar);
                while (iter.hasNext()) {
                    Object o = iter.next();
                    if (o instanceof Array) {
                        Array oArr = (Array) o;
                        Iterator iterator = oArr.iterator();
                        while (iterator.hasNext()) {
                            Object innerarr = iterator.next();
                            if (innerarr instanceof Array)
                                throw new Excel.InvalidDataException();
                        }
                        // Each cell is string-cast, so numbers are written as their text.
                        String[] s = (String[]) oArr.stream().map(Cast::_String).toArray(String[]::new); // numbers too
                        // A fresh all-null datatype array is used for each row unless a datatype
                        // entry for this row parses.
                        Integer[] lastdatatype = new Integer[oArr.size()];
                        if ((d != null) && (d.size() > actualindex)) {
                            // one datatype entry per row; rows beyond the list keep the last one
                            String datatype = (String) d.get(actualindex++);
                            Integer[] datatypes_identifier = Excel.getParsedDatatypes(datatype, oArr.size());
                            if (datatypes_identifier != null)
                                lastdatatype = datatypes_identifier;
                        }

                        // If the sheet already has content, the new rows follow it.
                        // Otherwise they start at the given row, or at 1 when none was given.
                        if (start == -1) {
                            start = 1;
                        }
                        if (sheetContaingRows > 0) {
                            start = sheetContaingRows + 2;// started from the next line.
                        }
                        // Suppose existing content is counted as 5: the first row goes to row 7,
                        // and later rows to 8, 9 and so on.
                        Excel.addRow(excelvar, s, start, startcolumn, insert, lastdatatype);
                        start++;
                        sheetContaingRows = -1; // only the first row is placed after the existing content
                    }
                }
            } else {
                // A flat Array goes to Excel.addRows as string cells, with the datatypes sized to
                // its length.
                if (d != null)
                    ds = (String[]) d.toArray(new String[a.size()]);
                String[] s = (String[]) a.stream().map(Cast::_String).toArray(String[]::new);
                Excel.addRows(excelvar, s, startrow, startcolumn, insert, ds);
            }
        } else
            throw new Excel.InvalidInputException();
        RequestMonitorEventProcessor.onFunctionEnd("SpreadSheetAddRows");
    }

    public final void SpreadSheetAddRows(ExcelInfo excelvar, Object q, int startrow, int startcolumn) {
        SpreadSheetAddRows(excelvar, q, startrow, startcolumn, true);
    }

    public final void SpreadSheetAddColumn(ExcelInfo excelvar, String s, int startrow, int startcol, boolean insert) {
        // No datatype given, so null is passed.
        SpreadSheetAddColumn(excelvar, s, startrow, startcol, insert, null);
    }

    public final void SpreadSheetAddColumn(ExcelInfo excelvar, String s, int startrow, int startcol, boolean insert, String datatype) {
        RequestMonitorEventProcessor.onFunctionStart("SpreadSheetAddColumn");
        Excel.addColumn(excelvar, s, startrow, startcol, insert, datatype);
        RequestMonitorEventProcessor.onFunctionEnd("SpreadSheetAddColumn");
    }

    public final void SpreadSheetAddColumn(ExcelInfo excelvar, String s) {
        // No datatype given, so null is passed.
        SpreadSheetAddColumn(excelvar, s, null);

    }

    public final void SpreadSheetAddColumn(ExcelInfo excelvar, String s, String datatype) {
        RequestMonitorEventProcessor.onFunctionStart("SpreadSheetAddColumn");
        Excel.addColumn(excelvar, s, datatype);
        RequestMonitorEventProcessor.onFunctionEnd("SpreadSheetAddColumn");
    }

    // Wraps an IO failure in SpreadSheetRead; name holds the resolved path.
    public static class SpreadSheetReadException extends ApplicationException {
        private static final long serialVersionUID = 1L;
        public String name;

        SpreadSheetReadException(String name, Throwable ex) {
            super(ex);
            this.name = name;
        }
    }

	// FUNCTIONS RELATED TO EXCEL MANIPULATION

	//Shift row
	public final void SpreadSheetShiftRows(ExcelInfo excelvar, int from,int unit){
		RequestMonitorEventProcessor.onFunctionStart("SpreadSheetShiftRows");
		Excel.shiftRows(excelvar,from,unit);
		RequestMonitorEventProcessor.onFunctionEnd("SpreadSheetShiftRows");
	}
	
	public final void SpreadSheetShiftRows(ExcelInfo excelvar,
			int from) {
		RequestMonitorEventProcessor.onFunctionStart("SpreadSheetShiftRows");
		// Shifts by one unit when none is given; SpreadSheetShiftColumns does the same.
		Excel.shiftRows(excelvar,from,1);
		RequestMonitorEventProcessor.onFunctionEnd("SpreadSheetShiftRows");
	}
	
	public final void SpreadSheetShiftRows(ExcelInfo excelvar,int from, int to,int unit) {
		RequestMonitorEventProcessor.onFunctionStart("SpreadSheetShiftRows");
		Excel.shiftRows(excelvar,from,to,unit);
		RequestMonitorEventProcessor.onFunctionEnd("SpreadSheetShiftRows");
	}
	
	//Shift Colums
	public final void SpreadSheetShiftColumns(ExcelInfo excelvar, int from){
		RequestMonitorEventProcessor.onFunctionStart("SpreadSheetShiftColumns");
		Excel.shiftColumns(excelvar, from,1);
		RequestMonitorEventProcessor.onFunctionEnd("SpreadSheetShiftColumns");
	}
	
	public final void SpreadSheetShiftColumns(ExcelInfo excelvar, int from, int unit){
		RequestMonitorEventProcessor.onFunctionStart("SpreadSheetShiftColumns");
		Excel.shiftColumns(excelvar, from ,unit);
		RequestMonitorEventProcessor.onFunctionEnd("SpreadSheetShiftColumns");
	}
	
	public final void SpreadSheetShiftColumns(ExcelInfo excelvar, int from, int to,int unit){
		RequestMonitorEventProcessor.onFunctionStart("SpreadSheetShiftColumns");
		Excel.shiftColumns(excelvar,from,to,unit);
		RequestMonitorEventProcessor.onFunctionEnd("SpreadSheetShiftColumns");
	}
	
	//Adding Split Pane
	public final void SpreadSheetAddSplitPane(ExcelInfo info, int col,
			int row, int leftcol, int toprow) {
		// The position defaults to 'upper_left'.
		SpreadSheetAddSplitPane(info, col, row, leftcol, toprow,"upper_left");
	}
	
	public final void SpreadSheetAddSplitPane(ExcelInfo info, int col,
			int row, int leftcol, int toprow, String position) {
		RequestMonitorEventProcessor.onFunctionStart("SpreadSheetAddFreezePane");
		Excel.addSplitPane(info, col, row, leftcol, toprow,position);
		RequestMonitorEventProcessor.onFunctionEnd("SpreadSheetAddFreezePane");
	}
	
	//add Freeze Panes
	public final void SpreadSheetAddFreezePane(ExcelInfo excelvar,
			int xpos, int ypos, int leftcol, int top) {
		RequestMonitorEventProcessor.onFunctionStart("SpreadSheetAddFreezePane");
		Excel.addFreezePane(excelvar, xpos, ypos, leftcol, top);
		RequestMonitorEventProcessor.onFunctionEnd("SpreadSheetAddFreezePane");
	}

	public final void SpreadSheetAddFreezePane(ExcelInfo excelvar,
			int xpos, int ypos) {
		RequestMonitorEventProcessor.onFunctionStart("SpreadSheetAddFreezePane");
		// The two-argument form reuses xpos and ypos as leftcol and top.
		Excel.addFreezePane(excelvar, xpos, ypos, xpos, ypos);
		RequestMonitorEventProcessor.onFunctionEnd("SpreadSheetAddFreezePane");
	}


	//Format Rows
	public final void SpreadSheetFormatRow(ExcelInfo excelvar,
			Struct format, int row) {
		RequestMonitorEventProcessor.onFunctionStart("SpreadSheetFormatRow");
		Excel.formatRow(excelvar, format, row);
		RequestMonitorEventProcessor.onFunctionEnd("SpreadSheetFormatRow");
	}

	public final void SpreadSheetFormatRows(ExcelInfo excelvar,
			Struct format, String row) {
		RequestMonitorEventProcessor.onFunctionStart("SpreadSheetFormatRows");
		Excel.formatRows(excelvar, format, row);
		RequestMonitorEventProcessor.onFunctionEnd("SpreadSheetFormatRows");
	}

	//Format Column
	public final void SpreadSheetFormatColumn(ExcelInfo excelvar,
			Struct format, int column) {
		RequestMonitorEventProcessor.onFunctionStart("SpreadSheetFormatColumn");
		Excel.formatColumn(excelvar, format, column);
		RequestMonitorEventProcessor.onFunctionEnd("SpreadSheetFormatColumn");
	}

	public final void SpreadSheetFormatColumns(ExcelInfo excelvar,
			Struct format, String columns) {
		RequestMonitorEventProcessor.onFunctionStart("SpreadSheetFormatColumns");
		Excel.formatColumns(excelvar, format, columns);
		RequestMonitorEventProcessor.onFunctionEnd("SpreadSheetFormatColumns");
	}

	//Format Cell
	public final void SpreadSheetFormatCell(ExcelInfo excelvar,
			Struct format, int row, int column) {
		RequestMonitorEventProcessor.onFunctionStart("SpreadSheetFormatCell");
		Excel.formatCell(excelvar, format, row, column);
		RequestMonitorEventProcessor.onFunctionEnd("SpreadSheetFormatCell");
	}

	//Format Cell Range
	public final void SpreadSheetFormatCellRange(ExcelInfo excelvar,
			Struct format, int startrow, int startcolumn, int endrow,
			int endcolumn) {
		RequestMonitorEventProcessor.onFunctionStart("SpreadSheetFormatCellRange");
		Excel.formatCellRange(excelvar, format, startrow, startcolumn,
				endrow, endcolumn);
		RequestMonitorEventProcessor.onFunctionEnd("SpreadSheetFormatCellRange");
	}

	//Get Cell Value RowNum,ColumnNum
	public final String SpreadSheetGetCellValue(ExcelInfo excelvar,
			int rowNum, int colNum) {
		RequestMonitorEventProcessor.onFunctionStart("SpreadSheetGetCellValue");
		String cellVal = Excel.getCellValue(excelvar, rowNum, colNum);
		RequestMonitorEventProcessor.onFunctionEnd("SpreadSheetGetCellValue");
		return cellVal;
	}

	//Set Cell Value RowNum,ColumnNum
	public final void SpreadSheetSetCellValue(ExcelInfo excelvar,
			String value, int row, int column) {
		// A null format type is passed.
		SpreadSheetSetCellValue(excelvar, value, row, column,null);
	}

	public final void SpreadSheetSetCellValue(ExcelInfo excelvar,
			String value, int row, int column,String formatType) {
		RequestMonitorEventProcessor.onFunctionStart("SpreadSheetSetCellValue");
		Excel.setCellValue(excelvar, value, row, column,formatType);
		RequestMonitorEventProcessor.onFunctionEnd("SpreadSheetSetCellValue");
	}

	//Get Cell Comment RowNum,ColumnNum
	public final Struct SpreadSheetGetCellComment(ExcelInfo excelvar,
			int rowNum, int colNum) {
		RequestMonitorEventProcessor.onFunctionStart("SpreadSheetGetCellValue");
		Struct cellVal = Excel.getCellComment(excelvar, rowNum, colNum);
		RequestMonitorEventProcessor.onFunctionEnd("SpreadSheetGetCellValue");
		return cellVal;
	}
	
	//Get Cell Comment
	public final ArrayList<Struct> SpreadSheetGetCellComment(ExcelInfo excelvar) {
		RequestMonitorEventProcessor.onFunctionStart("SpreadSheetGetCellValue");
		ArrayList<Struct> cellVal = Excel.getCellComment(excelvar);
		RequestMonitorEventProcessor.onFunctionEnd("SpreadSheetGetCellValue");
		return cellVal;
	}

	//Set Cell Comment RowNum,ColumnNum
	public final void SpreadSheetSetCellComment(ExcelInfo excelvar, Struct commentStruct,int row, int column) {
		RequestMonitorEventProcessor.onFunctionStart("SpreadSheetSetCellComment");
		(new Excel()).setCellComment(excelvar, commentStruct, row, column);
		RequestMonitorEventProcessor.onFunctionEnd("SpreadSheetSetCellComment");
	}

	//Get Cell formula RowNum,ColumnNum
	public final String SpreadSheetGetCellFormula(ExcelInfo excelvar,
			int rowNum, int colNum) {
		RequestMonitorEventProcessor.onFunctionStart("SpreadSheetGetCellFormula");
		String formula = (new Excel()).getCellFormula(excelvar, rowNum, colNum);
		RequestMonitorEventProcessor.onFunctionEnd("SpreadSheetGetCellFormula");
		return formula;
	}

	//Get all Cell formulas
	public final ArrayList<Struct> SpreadSheetGetCellFormula(ExcelInfo excelvar) 
	{
		RequestMonitorEventProcessor.onFunctionStart("SpreadSheetGetCellFormula");
		ArrayList<Struct> formulas = (new Excel()).getCellFormula(excelvar);
		RequestMonitorEventProcessor.onFunctionEnd("SpreadSheetGetCellFormula");
		return formulas;
	}

	//Set Formula RowNum,ColumnNum
	public final void SpreadSheetSetCellFormula(ExcelInfo excelvar, String formula, int row, int column) {
		RequestMonitorEventProcessor.onFunctionStart("SpreadSheetSetCellFormula");
		(new Excel()).setCellFormula(excelvar, formula, row, column);
		RequestMonitorEventProcessor.onFunctionEnd("SpreadSheetSetCellFormula");
	}

	//Delete Row
	public final void SpreadSheetDeleteRow(ExcelInfo excelVar,int rowNum){
		RequestMonitorEventProcessor.onFunctionStart("SpreadSheetDeleteRow");
		(new Excel()).deleteRow(excelVar,rowNum);
		RequestMonitorEventProcessor.onFunctionEnd("SpreadSheetDeleteRow");
	}
	
	//Delete Rows
	public final void SpreadSheetDeleteRows(ExcelInfo excelVar,String rowNumRange){
		RequestMonitorEventProcessor.onFunctionStart("SpreadSheetDeleteRows");
		(new Excel()).deleteRows(excelVar,rowNumRange);
		RequestMonitorEventProcessor.onFunctionEnd("SpreadSheetDeleteRows");
	}
	
	//Delete Column
	public final void SpreadSheetDeleteColumn(ExcelInfo excelVar,int column){
		RequestMonitorEventProcessor.onFunctionStart("SpreadSheetDeleteColumn");
		(new Excel()).deleteColumn(excelVar,column);
		RequestMonitorEventProcessor.onFunctionEnd("SpreadSheetDeleteColumn");
	}
	
	//Delete Columns
	public final void SpreadSheetDeleteColumns(ExcelInfo excelVar,String columnRange){
		RequestMonitorEventProcessor.onFunctionStart("SpreadSheetDeleteColumns");
		(new Excel()).deleteColumns(excelVar,columnRange);
		RequestMonitorEventProcessor.onFunctionEnd("SpreadSheetDeleteColumns");
	}

	//Merge Cell
	public final void SpreadSheetMergeCells(ExcelInfo excelVar , int startRow, int endRow , int startCol , int endCol){
		RequestMonitorEventProcessor.onFunctionStart("SpreadSheetMergeCells");
		(new Excel()).mergeCells(excelVar, startRow, endRow, startCol, endCol);
		RequestMonitorEventProcessor.onFunctionEnd("SpreadSheetMergeCells");
	}

	//Set Header
	public final void SpreadSheetSetHeader(ExcelInfo excelvar,
			String leftHeader, String centerHeader, String rightHeader) {
		RequestMonitorEventProcessor.onFunctionStart("SpreadSheetSetHeader");
		Excel.setHeader(excelvar, leftHeader, centerHeader, rightHeader);
		RequestMonitorEventProcessor.onFunctionEnd("SpreadSheetSetHeader");
	}

	//Set Footer
	public final void SpreadSheetSetFooter(ExcelInfo excelvar,
			String leftFooter, String centerFooter, String rightFooter) {
		RequestMonitorEventProcessor.onFunctionStart("SpreadSheetSetFooter");
		Excel.setFooter(excelvar, leftFooter, centerFooter, rightFooter);
		RequestMonitorEventProcessor.onFunctionEnd("SpreadSheetSetFooter");
	}

	//Add Image
	public final void SpreadSheetAddImage(ExcelInfo excelvar,
			String imagePath, String anchor) {
		RequestMonitorEventProcessor.onFunctionStart("SpreadSheetAddImage");
		Excel.addImage(excelvar, imagePath, anchor);
		RequestMonitorEventProcessor.onFunctionEnd("SpreadSheetAddImage");
	}

	public final void SpreadSheetAddImage(ExcelInfo excelvar,
			byte[] imageData, String imageType, String anchor) {
		RequestMonitorEventProcessor.onFunctionStart("SpreadSheetAddImage");
		Excel.addImage(excelvar, imageData, imageType, anchor);
		RequestMonitorEventProcessor.onFunctionEnd("SpreadSheetAddImage");
	}

	// Spreadsheet SetColumnWidth
	public final void SpreadSheetSetColumnWidth(ExcelInfo excelvar, int column,
			int width) {
		RequestMonitorEventProcessor.onFunctionStart("SpreadSheetSetColumnWidth");
		excelvar.addIgnoreColumnsForAutoResize(column);
		Excel.setColumnWidth(excelvar, column, width);
		RequestMonitorEventProcessor.onFunctionEnd("SpreadSheetSetColumnWidth");
	}

	// Spreadsheet set row height
	public final void SpreadSheetSetRowHeight(ExcelInfo excelvar, int rowNum,
			int height) {
		RequestMonitorEventProcessor.onFunctionStart("SpreadSheetSetRowHeight");
		Excel.setRowHeight(excelvar, rowNum, height);
		RequestMonitorEventProcessor.onFunctionEnd("SpreadSheetSetRowHeight");
	}

	public final int SpreadsheetGetColumnCount(ExcelInfo excelvar, Object sheet) {
		RequestMonitorEventProcessor.onFunctionStart("SpreadsheetGetColumnCount");
		int columnCount = excelvar.getColumnCount(sheet);
		RequestMonitorEventProcessor.onFunctionEnd("SpreadsheetGetColumnCount");
		return columnCount;
	}

	// returns the spreadsheet as a byte array
	public final byte[] SpreadSheetReadBinary(ExcelInfo excelvar) {
		// Returns the workbook bytes from Excel.readBinary; ToBinary uses this for spreadsheets.
		return (Excel.readBinary(excelvar));
	}

	// Returns a javascript link that loads the url into the enclosing container, or the url itself outside one
	public final String AjaxLink(String url) {
		// Outside an Ajax container the url comes back unchanged. Inside one the result is
		// 'javascript:ColdFusion.navigate(' followed by the url and container id, each wrapped by
		// HtmlAssembler.singleQuote, and ');'.
		HtmlAssembler htmlAssembler = HtmlAssembler.getInstance(pageContext, false);
		String containerId = htmlAssembler.getContainerId();
		if (containerId == null) {
			return url;
		}
		StringBuffer linkbuffer = new StringBuffer();
		linkbuffer.append("javascript:").append("ColdFusion.navigate(").append(HtmlAssembler.singleQuote(url))
				.append(',').append(" ").append(HtmlAssembler.singleQuote(containerId)).append(");");
		return linkbuffer.toString();
	}

	// Registers the function to run on page load and writes the script to the head
	public final void AjaxOnLoad(String functionName) {
		HtmlAssembler htmlAssembler = HtmlAssembler.getInstance(pageContext, false);
		// The onload registration is wrapped in an open and close of the script tag, then the
		// assembled head is written to the page output.
		htmlAssembler.openScriptTag();
		htmlAssembler.setEventOnLoad(functionName, true);
		htmlAssembler.closeScriptTag();
		htmlAssembler.writeHead(pageContext.getOut());
	}

	public final void VerifyClient() {
		AjaxUtils.verifyClient();
	}

	//Converts a DotNet object to its CF form; other objects are returned as they are
	public static Object DotNetToCFType(Object obj){
		 
		// A Java proxy is unwrapped first; values the .NET service does not recognize are returned
		// as they are.
		if (obj instanceof JavaProxy){
			obj=((JavaProxy)obj).getObject();
		}
		if (!ServiceFactory.getDotNetService().isDotNetObject(obj)) {
			return obj;
		}
		/*
		 * Using this to set context loader. The only possible way one can
		 * get it is using obj's class loader.
		 */
		ClassLoader oldLoader = Thread.currentThread().getContextClassLoader();
		// The context class loader is switched to the object's own loader for the translation and
		// restored in finally, even if the translation throws.
		try {
			Thread.currentThread().setContextClassLoader(
					obj.getClass().getClassLoader());
			return CFDotNetTranslator.dotnetToCF(obj);
		} finally {
			Thread.currentThread().setContextClassLoader(oldLoader);
		}
	
	}
	
	//returns the serialized object in case if file path is not passed.
	public final byte[] ObjectSave(Object instance, String path) {
		// The path is verified and resolved with getFileFullPath's third argument set to true.
		FileUtils.verifyFile(path);
		String outputPath = Utils.getFileFullPath(path, pageContext, true);
		return  FileUtils.writeObjectToFile(outputPath, instance);
	}
	
	public final byte[] ObjectSave(Object instance) {
		return  FileUtils.writeObjectToFile(null, instance);
	}

	 public final Object ObjectLoad(Object object) throws IOException
	 {
		return FileUtils.loadInstance(object, pageContext);
	 }
	
	// ORM functions forward unchanged to ORMUtils; the overloads differ only in which optional
	// arguments they pass.
	public final Object EntityNew(String entityName) {
		return ORMUtils.entityNew(entityName);
	}
	
	public final Object EntityNew(String entityName,Map properties) {
		return ORMUtils.entityNew(entityName,properties);
	}
	
	public final Object EntityNew(String entityName,Map properties, boolean ignoreUnknownProperties) {
		return ORMUtils.entityNew(entityName, properties, ignoreUnknownProperties);
	}
	
	public final Object EntityLoadByPK(String entityName, Object idValue) {
		return ORMUtils.entityLoadByPK(entityName, idValue);
	}
	
	public final List EntityLoad(String entityName) {
		return ORMUtils.entityLoad(entityName);
	}
	
	public final List EntityLoad(String entityName, Object filterCriteria) {
		return ORMUtils.entityLoad(entityName,filterCriteria);
	}
	
	public final Object EntityLoad(String entityName,Object filterCriteria,Object uniqueOrOrderBy) {
		return ORMUtils.entityLoad(entityName,filterCriteria,uniqueOrOrderBy);
	}
	
	public final List EntityLoad(String entityName,Map filter,String order,Map options) {
		return ORMUtils.entityLoad(entityName,filter,order,options);
	}
	
	public final List EntityLoadByExample(Object exampleEntity) {
		return ORMUtils.entityLoadByExample(exampleEntity);
	}
	
	public final Object EntityLoadByExample(Object exampleEntity,boolean unique) {
		return ORMUtils.entityLoadByExample(exampleEntity,unique);
	}
	
	public final Object EntityLoadByExample(Object exampleEntity,boolean unique, String matchOptions) {
	return ORMUtils.entityLoadByExample(exampleEntity,unique, matchOptions);
	}

	public final void EntityReload(Object entity) {
	  ORMUtils.entityReload(entity);
	}
	
	public final void EntitySave(Object entity) {
		// The merge flag for detached entities defaults to false.
		ORMUtils.entitySave(entity,false);
	}
	
	public final void EntitySave(Object entity, boolean useTransactionMergeForDetached) {
		ORMUtils.entitySave(entity,useTransactionMergeForDetached);
	}
	
	public final void EntityDelete(Object entity) {
		ORMUtils.entityDelete(entity);
	}
	
	public final Object EntityMerge(Object entity) {
		return ORMUtils.entityMerge(entity);
	}
	
	public final QueryTable EntityToQuery(Object entity){
		return ORMUtils.entityToQuery(entity);
	}
	
	public final QueryTable EntityToQuery(Object entity,String relation){
		return ORMUtils.entityToQuery(entity,relation);
	}
	
	public final boolean ObjectEquals(Object intuitObject,Object basisObject) {
		// CFComparable values compare deeply, with a fresh IdentityHashMap for each call; other
		// values use equals.
		if (intuitObject instanceof CFComparable) {
			return ((CFComparable)intuitObject).objectEquals(
				basisObject, new IdentityHashMap<>());
		}
	    return intuitObject.equals(basisObject);	
	}

	public final Object QueryExecute(String sql) {
		return QueryUtils.executeQuery(sql);
	}
	
	public final Object QueryExecute(String sql, Object params) {
		return QueryUtils.executeQuery(sql,params);
	}

	public final Object QueryExecute(String sql, Object params, Map options) {
		return QueryUtils.executeQuery(sql, params, options);
	}
	
	public final Object ORMExecuteQuery(String hql) {
		return ORMUtils.executeQuery(hql);
	}

	public final Object ORMExecuteQuery(String hql, Object params) {
		return ORMUtils.executeQuery(hql, params);
	}
	
	public final Object ORMExecuteQuery(String hql, Object params, Object unique) {
		return ORMUtils.executeQuery(hql, params, unique);
	}
	
	public final Object ORMExecuteQuery(String hql, Object params, boolean unique, Map options) {
		return ORMUtils.executeQuery(hql, params, unique, options);
	}
	
	public final void ORMEvictEntity(String entityName) {
		ORMUtils.evictEntity(entityName);
	}
	
	public final void ORMEvictEntity(String entityName, Object params) {
		ORMUtils.evictEntity(entityName, params);
	}
	
	public final void ORMEvictCollection(String entityName, String collection) {
		ORMUtils.evictCollection(entityName, collection);
	}
	
	public final void ORMEvictCollection(String entityName, String collection, Object params) {
		ORMUtils.evictCollection(entityName, collection, params);
	}

	public final void ORMEvictQueries() {
		ORMUtils.evictQueries();
	}
	
	public final void ORMEvictQueries(String cacheName) {
		ORMUtils.evictQueries(cacheName);
	}

	public final void ORMEvictQueries(String cacheName, String dataSource) {
		ORMUtils.evictQueries(cacheName,dataSource);
	}
	
	public final Object ORMGetSession() {
		return ORMUtils.getSession();
	}
	
	public final Object ORMGetSession(String dataSource) {
		return ORMUtils.getSession(dataSource);
	}
	
	public final void ORMCloseSession() {
		ORMUtils.closeSession();
	}
	
	public final void ORMCloseAllSessions() {
		ORMUtils.closeAllSessions();
	}
	
	public final void ORMCloseSession(String dataSource) {
		ORMUtils.closeSession(dataSource);
	}
	
	public final void ORMFlush() {
		ORMUtils.flushSession();
	}
	
	public final void ORMFlushAll() {
		ORMUtils.flushAllSessions();
	}
	
	public final void ORMFlush(String dataSource) {
		ORMUtils.flushSession(dataSource);
	}

	public final void ORMClearSession() {
		ORMUtils.clearSession();
	}
	
	public final void ORMClearSession(String dataSource) {
		ORMUtils.clearSession(dataSource);
	}
	
	public final Object ORMGetSessionFactory() {
		return ORMUtils.getSessionFactory();
	}
	
	public final Object ORMGetSessionFactory(String dataSource) {
		return ORMUtils.getSessionFactory(dataSource);
	}
	
	public final void ORMReload() {
		ORMUtils.reloadORM();
	}
	
	public final void ORMIndex() {
		ORMUtils.ORMIndex();
	}
	
	public final void ORMIndex(Object collectionOrCFC) {
		ORMUtils.ORMIndex(collectionOrCFC);
	}
	
	public final void ORMIndexPurge() {
		ORMUtils.ORMIndexPurge();
	}

	public final void ORMIndexPurge(String entityName) {
		ORMUtils.ORMIndexPurge(entityName);
	}
	
	public final Object ORMSearch(String query, String entityName) {
		return ORMUtils.ORMSearch(query, entityName);
	}

    public final Object ORMSearch(String luceneQuery, String entityName, Object primaryKeys) {
        return ORMUtils.ORMSearch(luceneQuery, entityName, primaryKeys);
    }

    public final Object ORMSearch(String queryString, String entityName, Object ids, Map params) {
        return ORMUtils.ORMSearch(queryString, entityName, ids, params);
    }

    public static Object ORMSearchOffline(String luceneQuery, String entityName, Object optionalData) {
        return ORMUtils.ORMSearchOffline(luceneQuery, entityName, optionalData);
    }

    public final Object ORMSearchOffline(String luceneQuery, String entityName, Object optionalData, Object ids) {
        return ORMUtils.ORMSearchOffline(luceneQuery, entityName, optionalData, ids);
    }

    public static Object ORMSearchOffline(String luceneQuery, String entityName, Object optionalData, Object ids, Map options) {
        return ORMUtils.ORMSearchOffline(luceneQuery, entityName, optionalData, ids, options);
    }

    public void WSSendMessage(Object obj) {
        RequestMonitorEventProcessor.onFunctionStart("WSSendMessage");
        // Sends to the websocket client id recorded on the current request context.
        WebSocketUtil.sendMessage(FusionContext.getCurrent().getWsClientId(), obj);
        RequestMonitorEventProcessor.onFunctionEnd("WSSendMessage");
    }

    public void WSPublish(String channel, Object obj) {
        RequestMonitorEventProcessor.onFunctionStart("WSPublish");
        // Channels are scoped to the current application's name.
        WebSocketUtil.publishMessage(FusionContext.getCurrent().getApplicationName(), channel, obj);
        RequestMonitorEventProcessor.onFunctionEnd("WSPublish");
    }

    public void WSPublish(String channel, Object obj, Object clustered) {
        RequestMonitorEventProcessor.onFunctionStart("WSPublish");
        // A Struct third argument is a filter, with clustered left out of that call; any other
        // value is cast to a boolean clustered flag with a null filter.
        if (clustered instanceof Struct) {
            WebSocketUtil.publishMessage(FusionContext.getCurrent().getApplicationName(), channel, obj, (Struct) clustered);
        } else {
            WebSocketUtil.publishMessage(FusionContext.getCurrent().getApplicationName(), channel, obj, null, Cast._boolean(clustered));
        }
        RequestMonitorEventProcessor.onFunctionEnd("WSPublish");
    }

    public void WSPublish(String channel, Object message, Struct filter, boolean clustered) {
        RequestMonitorEventProcessor.onFunctionStart("WSPublish");
        WebSocketUtil.publishMessage(FusionContext.getCurrent().getApplicationName(), channel, message, filter, clustered);
        RequestMonitorEventProcessor.onFunctionEnd("WSPublish");
    }

    public List WSGetAllChannels() {
        RequestMonitorEventProcessor.onFunctionStart("WSGetAllChannels");
        List channels = WebSocketUtil.getAllChannels(FusionContext.getCurrent().getApplicationName());
        RequestMonitorEventProcessor.onFunctionEnd("WSGetAllChannels");
        return channels;
    }

    public List WSGetAllChannels(String id) {
        RequestMonitorEventProcessor.onFunctionStart("WSGetAllChannels");
        List subscriptions = WebSocketUtil.getAllChannels(FusionContext.getCurrent().getApplicationName(), id);
        RequestMonitorEventProcessor.onFunctionEnd("WSGetAllChannels");
        return subscriptions;
    }

    public List WSGetAllChannels(String id, boolean clustered) {
        RequestMonitorEventProcessor.onFunctionStart("WSGetAllChannels");
        List subscriptions = WebSocketUtil.getAllChannels(FusionContext.getCurrent().getApplicationName(), id, clustered);
        RequestMonitorEventProcessor.onFunctionEnd("WSGetAllChannels");
        return subscriptions;
    }

    public List WSGetSubscribers(String channel) {
        RequestMonitorEventProcessor.onFunctionStart("WSGetSubscribers");
        List subscriptions = WebSocketUtil.getClients(FusionContext.getCurrent().getApplicationName(), channel);
        RequestMonitorEventProcessor.onFunctionEnd("WSGetSubscribers");
        return subscriptions;
    }

    public List WSGetSubscribers(String channel, boolean clustered) {
        RequestMonitorEventProcessor.onFunctionStart("WSGetSubscribers");
        List subscriptions = WebSocketUtil.getAllClients(FusionContext.getCurrent().getApplicationName(), channel, clustered);
        RequestMonitorEventProcessor.onFunctionEnd("WSGetSubscribers");
        return subscriptions;
    }

    public static Throwable GetException(Object ex){
      // Null in, null out. A Java proxy is unwrapped, and the exception comes from
      // ExceptionCache.pop, cast to Throwable.
      if(ex==null)
        return null;
      if(ex instanceof coldfusion.runtime.java.JavaProxy)
        ex = ((coldfusion.runtime.java.JavaProxy)ex).getObject();
      return (ex != null)? (Throwable)coldfusion.runtime.java.ExceptionCache.pop(ex): null;
    }

    // Wraps the IOException from re-reading the FORM scope in SetEncoding; charset names the
    // encoding that failed.
    public static class FormParsingIOException extends ExpressionException {

        public String charset = null;

        public FormParsingIOException(String encoding, Throwable e) {
            super(e);
            charset = encoding;
        }

    }

    // Compile once here and pass the returned handle to evaluateCondition as often as needed; the
    // handle must be the EvaluateFunction produced here, or the cast fails.
    public static Object prepareCondition(String str)
    {
        return ExprClassLoader.compileStatement(str);
    }

    public final boolean evaluateCondition(Object handle)
    {
        return Cast._boolean (((EvaluateFunction)handle).evaluate(this,null));
    }

    public final Object GetFunctionCalledName() {
        // An empty string when no method name was recorded on the request context.
        FusionContext requestContext = FusionContext.getCurrent();
        String name = requestContext.methodCalledName;

        if(name!=null)
            return name;
        else
            return "";
    }

    public final void CachePut(String id, Object data, Object idletime, Object livetime, String region) {
        CachePut(id, data, idletime, livetime, region, false); // does not rethrow connectivity exceptions
    }

    public final void CachePut(String id, Object data, Object idletime, Object livetime, String region, boolean rethrowConnectivityException) {
        // The id, value, idle and live times and region go to addToObjectCache. The shorter forms
        // pass '' for missing times and null for the region.
        getSecurityService().checkPermission(coldfusion.security.SecurityManager.CACHE_PUT);
        RequestMonitorEventProcessor.onFunctionStart("CachePut");
        CacheTagHelper.addToObjectCache(id, data, region, idletime, livetime, rethrowConnectivityException);
        RequestMonitorEventProcessor.onFunctionEnd("CachePut");
    }

    public final void CachePut(String id, Object data, Object idletime, Object livetime) {
        CachePut(id, data, idletime, livetime, null);
    }

    public final void CachePut(String id, Object data, Object idletime) {
        CachePut(id, data, idletime, "", null);
    }

    public final void CachePut(String id, Object data) {
        CachePut(id, data, "", "", null);
    }

    public final boolean CacheIdExists(Object id) {

        return CacheIdExists(id, null);
    }

    public final boolean CacheIdExists(Object id, String region) {
        getSecurityService().checkPermission(coldfusion.security.SecurityManager.CACHE_EXISTS);
        RequestMonitorEventProcessor.onFunctionStart("CacheIdExists");
        boolean exists = CacheTagHelper.cacheExists(id, region);
        RequestMonitorEventProcessor.onFunctionEnd("CacheIdExists");
        return exists;
    }


    public final Object CacheGet(Object id) {

        return CacheGet(id, null);
    }

    public final Object CacheGet(Object id, String region) {

        getSecurityService().checkPermission(coldfusion.security.SecurityManager.CACHE_GET);
        RequestMonitorEventProcessor.onFunctionStart("CacheGet");
        Object cacheItem = CacheTagHelper.getFromCache(id, "OBJECT", "CACHEGET function", region, true);

        // A cached query is returned with its metadata attached through QueryTag; other items are
        // returned as stored.
        if ((cacheItem != null) && (cacheItem instanceof CachedQuery)) {
            CachedQuery cachedQuery = (CachedQuery) cacheItem;
            // Initialize the result before attaching the query metadata.
            Query q = cachedQuery.getResult();
            q = QueryTag.addMetadataToQueryResult(cachedQuery);

            return q;
        }

        RequestMonitorEventProcessor.onFunctionEnd("CacheGet");

        return cacheItem;
    }

    public final String getFromTemplateCache(String id, String region) {
        // Template cache entries come back either as strings or as page info whose ungzipped body
        // is decoded with the response encoding (the server default when unset). An IOException
        // leaves the result null, as does a missing entry.
        RequestMonitorEventProcessor.onFunctionStart("GetFromTemplateCache");
        Object cacheItem = CacheTagHelper.getFromCache(id, "TEMPLATE", "GETFROMTEMPLATECACHE function", region, false);
        String cachedOutput = null;

        if (cacheItem != null) {
            if (cacheItem instanceof String) {
                return (String) cacheItem;
            } else {
                try {
                    String enc = pageContext.getResponse().getCharacterEncoding();

                    if (enc == null) {
                        enc = RuntimeServiceImpl.getDefaultCharset();
                    }

                    cachedOutput = new String(((EHcachePageInfo) cacheItem).getUngzippedBody(), enc);
                } catch (IOException ex) {
                }
            }
        }

        RequestMonitorEventProcessor.onFunctionEnd("GetFromTemplateCache");

        return cachedOutput;
    }

    public final String getFromTemplateCache(String id) {
        return getFromTemplateCache(id, null);
    }

    public final Map CacheGetMetadata(Object id) {

        // The metadata type defaults to 'OBJECT'.
        return CacheGetMetadata(id, "OBJECT", null);
    }

    public final Map CacheGetMetadata(Object id, String type, String region) {

        getSecurityService().checkPermission(coldfusion.security.SecurityManager.CACHE_GET_METADATA);
        RequestMonitorEventProcessor.onFunctionStart("CacheGetMetadata");
        Map metadata = CacheTagHelper.getCacheMetadata(id, region, type);
        RequestMonitorEventProcessor.onFunctionEnd("CacheGetMetadata");
        return metadata;
    }

    public final Map CacheGetMetadata(Object id, String type) {

        return CacheGetMetadata(id, type, null);
    }

    public final List CacheGetAllIds(String region) {

        // getStatement defaults to true.
        return CacheGetAllIds(region, true);
    }

    public final List CacheGetAllIds(String region, boolean getStatement) {

        getSecurityService().checkPermission(coldfusion.security.SecurityManager.CACHE_GET_ALL_IDS);
        RequestMonitorEventProcessor.onFunctionStart("CacheGetAllIds");
        List ids = CacheTagHelper.getAllCacheIds("OBJECT", region, getStatement);
        RequestMonitorEventProcessor.onFunctionEnd("CacheGetAllIds");
        return ids;
    }

    public final List CacheGetAllIds() {

        return CacheGetAllIds(null);
    }

    public final List getAllTemplateCacheIds(String region) {

        RequestMonitorEventProcessor.onFunctionStart("getAllTemplateCacheIds");
        List ids = CacheTagHelper.getAllCacheIds("TEMPLATE", region, true);
        RequestMonitorEventProcessor.onFunctionEnd("getAllTemplateCacheIds");
        return ids;
    }

    public final List getAllTemplateCacheIds() {
        return getAllTemplateCacheIds(null);
    }

    public final void CacheRemove(Object id) {

        CacheRemove(id, false, null);
    }


    public final void CacheRemove(Object id, boolean trimMatchedCriteria) {
        CacheRemove(id, trimMatchedCriteria, null);
    }

    public final void CacheRemoveAll() {

        // The no-argument form passes 'OBJECT' as the region name; clearCache is always called
        // with the OBJECT cache type.
        CacheRemoveAll("OBJECT");
    }

    public final void CacheRemoveAll(String region) {

        getSecurityService().checkPermission(coldfusion.security.SecurityManager.CACHE_REMOVE_ALL);
        RequestMonitorEventProcessor.onFunctionStart("CacheRemoveAll");
        CacheTagHelper.clearCache(region, "OBJECT");
        RequestMonitorEventProcessor.onFunctionEnd("CacheRemoveAll");
    }

    public final void CacheRemove(Object id, boolean trimMatchedCriteria, String region) {
        // resolveId defaults to true, and the shorter forms pass trimMatchedCriteria false and a
        // null region.
        CacheRemove(id, trimMatchedCriteria, region, true);

    }

    public final void CacheRemove(Object id, boolean trimMatchedCriteria, String region, boolean resolveId) {
        getSecurityService().checkPermission(coldfusion.security.SecurityManager.CACHE_REMOVE);
        RequestMonitorEventProcessor.onFunctionStart("CacheRemove");
        CacheTagHelper.deleteFromObjectCache(id, trimMatchedCriteria, "CACHEREMOVE function", region, resolveId);
        RequestMonitorEventProcessor.onFunctionEnd("CacheRemove");
    }

    public final void CacheRegionNew(String id) {
        CacheRegionNew(id, null, true);
    }

    public final void CacheRegionNew(String id, Struct prop) {
        CacheRegionNew(id, prop, true);
    }

    public final void CacheRegionNew(String id, Struct prop, boolean raiseException) {
        getSecurityService().checkPermission(coldfusion.security.SecurityManager.CACHE_REGION_NEW);
        RequestMonitorEventProcessor.onFunctionStart("CacheRegionNew");
        GenericCache cacheObj = GenericCacheFactory.getCache();

        // With raiseException an existing id throws CacheAlreadyExistsException; without it
        // createCache runs regardless.
        if (raiseException && cacheObj.cacheExists(id))
            throw new CacheExceptions.CacheAlreadyExistsException(id);

        cacheObj.createCache(id, "OBJECT", null, prop);
        RequestMonitorEventProcessor.onFunctionEnd("CacheRegionNew");
    }

    public final void CacheRegionRemove(String id) {

        getSecurityService().checkPermission(coldfusion.security.SecurityManager.CACHE_REGION_REMOVE);
        RequestMonitorEventProcessor.onFunctionStart("CacheRegionRemove");
        GenericCache cacheObj = GenericCacheFactory.getCache();
        cacheObj.removeCache(id);
        RequestMonitorEventProcessor.onFunctionEnd("CacheRegionRemove");
    }

    public final void RemoveCachedQuery(String name, String dsn) {
        RemoveCachedQuery(name, dsn, null);
    }

    public final void RemoveCachedQuery(String name, String dsn, Array inputParams) {
        // The region defaults to 'QUERY'. With no data source service, nothing is removed.
        RemoveCachedQuery(name, dsn, inputParams, "QUERY");
    }

    public final void RemoveCachedQuery(String name, String dsn, Array inputParams, String MFQ_region) {
        getSecurityService().checkPermission(coldfusion.security.SecurityManager.REMOVE_CACHED_QUERY);
        RequestMonitorEventProcessor.onFunctionStart("RemoveCachedQuery");
        DataSourceService dss = ServiceFactory.getDataSourceService();

        if (dss != null)
            dss.removeCachedQuery(name, dsn, inputParams, MFQ_region);
        RequestMonitorEventProcessor.onFunctionEnd("RemoveCachedQuery");
    }

    public final boolean CacheRegionExists(String id) {
        getSecurityService().checkPermission(coldfusion.security.SecurityManager.CACHE_REGION_EXISTS);
        RequestMonitorEventProcessor.onFunctionStart("CacheRegionExists");
        GenericCache cacheObj = GenericCacheFactory.getCache();
        boolean cacheExistFlag = cacheObj.cacheExists(id);
        RequestMonitorEventProcessor.onFunctionEnd("CacheRegionExists");
        return cacheExistFlag;
    }

    public final void CacheSetProperties(Struct map) {
        CacheSetProperties(map, null);
    }

    public final void CacheSetProperties(Struct map, String cacheType) {
        getSecurityService().checkPermission(coldfusion.security.SecurityManager.CACHE_SET_PROPERTIES);
        RequestMonitorEventProcessor.onFunctionStart("CacheSetProperties");
        CacheTagHelper.setCacheProperties(map, cacheType);
        RequestMonitorEventProcessor.onFunctionEnd("CacheSetProperties");
    }

    public final Map CacheGetProperties(String regionName) {
        getSecurityService().checkPermission(coldfusion.security.SecurityManager.CACHE_GET_PROPERTIES);
        RequestMonitorEventProcessor.onFunctionStart("CacheGetProperties");
        Map properties = new Struct();     //empty struct
        List propList = CacheTagHelper.getCacheProperties(regionName);

        // Only the first entry of the property list is returned; an empty list gives an empty
        // struct.
        if (propList.size() > 0)
            properties = (Map) propList.get(0);
        RequestMonitorEventProcessor.onFunctionEnd("CacheGetProperties");
        return properties;
    }

    public final List CacheGetProperties() {
        getSecurityService().checkPermission(coldfusion.security.SecurityManager.CACHE_GET_PROPERTIES);
        RequestMonitorEventProcessor.onFunctionStart("CacheGetProperties");
        // Without a region, the whole list for 'OBJECT' is returned.
        List propList = CacheTagHelper.getCacheProperties("OBJECT");
        RequestMonitorEventProcessor.onFunctionEnd("CacheGetProperties");
        return propList;
    }

    public final Object CacheGetSession(String ID, boolean includeTemplateCacheID) {

        getSecurityService().checkPermission(coldfusion.security.SecurityManager.CACHE_GET_SESSION);
        RequestMonitorEventProcessor.onFunctionStart("CacheGetSession");
        Object retValue = CacheTagHelper.getCacheSession(ID, includeTemplateCacheID);
        RequestMonitorEventProcessor.onFunctionEnd("CacheGetSession");
        return retValue;
    }

    public final Object CacheGetSession(String ID) {

        // includeTemplateCacheID defaults to false.
        return CacheGetSession(ID, false);
    }

    public static String DecodeForHTML(String parm) {
        return ESAPIUtils.decodeForHTML(parm);
    }

    public static String DecodeFromURL(String parm) {
        return ESAPIUtils.decodeFromURL(parm);
    }

    public static String EncodeForXML(String parm) {
        // The encoding functions pass false for bAggressive unless the caller sets it.
        return ESAPIUtils.encodeForXML(parm, false);
    }

    public static String EncodeForXML(String parm, boolean bAggressive) {
        return ESAPIUtils.encodeForXML(parm, bAggressive);
    }

    public static String EncodeForXMLAttribute(String parm) {
        return ESAPIUtils.encodeForXMLAttribute(parm, false);
    }

    public static String EncodeForXMLAttribute(String parm, boolean bAggressive) {
        return ESAPIUtils.encodeForXMLAttribute(parm, bAggressive);
    }

    public static String EncodeForXPath(String parm) {
        return ESAPIUtils.encodeForXPath(parm, false);
    }

    public static String EncodeForXPath(String parm, boolean bAggressive) {
        return ESAPIUtils.encodeForXPath(parm, bAggressive);
    }


    public static String EncodeForHTML(String parm) {
        return ESAPIUtils.encodeForHTML(parm, false);
    }

    public static String EncodeForHTML(String parm, boolean bAggressive) {
        return ESAPIUtils.encodeForHTML(parm, bAggressive);
    }

    public static String EncodeForHTMLAttribute(String parm) {
        return ESAPIUtils.encodeForHTMLAttribute(parm, false);
    }

    public static String EncodeForHTMLAttribute(String parm, boolean bAggressive) {
        return ESAPIUtils.encodeForHTMLAttribute(parm, bAggressive);
    }

    public static String EncodeForCSS(String parm) {
        return ESAPIUtils.encodeForCSS(parm, false);
    }

    public static String EncodeForCSS(String parm, boolean bAggressive) {
        return ESAPIUtils.encodeForCSS(parm, bAggressive);
    }

    public static String EncodeForURL(String parm) throws ESAPIUtils.EncodingUtilException {
        return ESAPIUtils.encodeForURL(parm, false);
    }

    public static String EncodeForURL(String parm, boolean bAggressive) throws ESAPIUtils.EncodingUtilException {
        return ESAPIUtils.encodeForURL(parm, bAggressive);
    }

    public static String EncodeForJavaScript(String parm) {
        return ESAPIUtils.encodeForJavaScript(parm, false);
    }

    public static String EncodeForJavaScript(String parm, boolean bAggressive) {
        return ESAPIUtils.encodeForJavaScript(parm, bAggressive);
    }

    public static String EncodeForDN(String parm) {
        return ESAPIUtils.encodeForDN(parm, false);
    }

    public static String EncodeForDN(String parm, boolean bAggressive) {
        return ESAPIUtils.encodeForDN(parm, bAggressive);
    }

    public static String EncodeForLDAP(String parm) {
        return ESAPIUtils.encodeForLDAP(parm, false);
    }

    public static String EncodeForLDAP(String parm, boolean bAggressive) {
        return ESAPIUtils.encodeForLDAP(parm, bAggressive);
    }


    public static String Canonicalize(String parm, boolean restrictMultiple, boolean restrictMixed) {
        // bStrict defaults to false.
        return ESAPIUtils.canonicalize(parm, restrictMultiple, restrictMixed, false);
    }

    public static String Canonicalize(String parm, boolean restrictMultiple, boolean restrictMixed, boolean bStrict) {
        return ESAPIUtils.canonicalize(parm, restrictMultiple, restrictMixed, bStrict);
    }

    public static boolean IsSafeHTML(String input) {
        // A null policy file leaves the policy choice to ESAPIUtils.
        return ESAPIUtils.isSafeHTML(input, null);
    }

    public static boolean IsSafeHTML(String input, String policyFileName) {
        return ESAPIUtils.isSafeHTML(input, policyFileName);
    }

	public final void TransactionCommit() {
		RequestMonitorEventProcessor.onFunctionStart("transactionCommit");
		// Transaction functions act through TransactionTag.callScriptMethod. The rollback and
		// savepoint forms pass the savepoint name, null for a full rollback.
		TransactionTag.callScriptMethod("COMMIT", null);
		RequestMonitorEventProcessor.onFunctionEnd("transactionCommit");
	}

	public final void TransactionRollback() {
		RequestMonitorEventProcessor.onFunctionStart("transactionRollback");
		TransactionTag.callScriptMethod("ROLLBACK", null);
		RequestMonitorEventProcessor.onFunctionEnd("transactionRollback");
	}

	public final void TransactionRollback(String savepoint) {
		RequestMonitorEventProcessor.onFunctionStart("transactionRollback(savepoint)");
		TransactionTag.callScriptMethod("ROLLBACK", savepoint);
		RequestMonitorEventProcessor.onFunctionEnd("transactionRollback(savepoint)");
	}

	public final void TransactionSetSavepoint(String savepoint) {
		RequestMonitorEventProcessor.onFunctionStart("transactionSetSavepoint");
		TransactionTag.callScriptMethod("SETSAVEPOINT", savepoint);
		RequestMonitorEventProcessor.onFunctionEnd("transactionSetSavepoint");
	}

	/**
	 * Stop a thread
	 *
	 * @param threadname
	 */
	public final void ThreadTerminate(String threadname) {
		RequestMonitorEventProcessor.onFunctionStart("threadTerminate");
		ThreadTag.threadTerminate(threadname);
		RequestMonitorEventProcessor.onFunctionEnd("threadTerminate");
	}

	/**
	 * To wait for threads with scope to terminate.
	 */
	public final void ThreadJoin() {
		RequestMonitorEventProcessor.onFunctionStart("threadJoin");
		// Passes a null name and a zero timeout to ThreadTag.threadJoin.
		ThreadTag.threadJoin(null, 0);
		RequestMonitorEventProcessor.onFunctionEnd("threadJoin");
	}

	/**
	 * To wait for all threads with variable scope to terminate.
	 * 
	 * @param threadname
	 */
	public final void ThreadJoin(String threadname) {
		RequestMonitorEventProcessor.onFunctionStart("threadJoin");
		ThreadTag.threadJoin(threadname, 0);
		RequestMonitorEventProcessor.onFunctionEnd("threadJoin");
	}

	/**
	 * To wait for specified number of milliseconds for threads to terminate.
	 * 
	 * @param threadname
	 * @param timeout
	 */
	public final void ThreadJoin(String threadname, long timeout) {
		RequestMonitorEventProcessor.onFunctionStart("threadJoin");
		ThreadTag.threadJoin(threadname, timeout);
		RequestMonitorEventProcessor.onFunctionEnd("threadJoin");
	}

	/**
	 * Stop current application
	 */
	public final void ApplicationStop() {
		FusionContext context = FusionContext.getCurrent();
		// Stops the application named on the current request context.
		ApplicationScopeTracker.stopApplication(context.getApplicationName());
	}

	/**
	 * Rotate session
	 */
	public void SessionRotate() {
		SecurityUtils.sessionRotate();
	}

	/**
	 * Invalidate session
	 */
	public final void SessionInvalidate() {
		SecurityUtils.sessionInvalidate();
	}

	/**
	 * Get session meta data
	 */
	public Struct SessionGetMetadata() {
		return SecurityUtils.getSessionMetadata();
	}

	/**
	 * Generate CSRF token
	 */
	public String CSRFGenerateToken() {
		// Default key '' and forceNew false.
		return CSRFGenerateToken("",false);
	}

	public String CSRFGenerateToken(String key) {
		return CSRFGenerateToken(key, false);
	}

	public String CSRFGenerateToken(String key,boolean forceNew) {
		return SecurityUtils.generateCSRFToken(key, forceNew);
	}

	public boolean CSRFVerifyToken(String token) {
		// Default key ''.
		return CSRFVerifyToken(token, "");
	}

	public boolean CSRFVerifyToken(String token, String key) {
		return SecurityUtils.verifyCSRFToken(token, key);
	}

	/**
	 * Get safe HTML 
	 * 
	 * @param input
	 */
	public static String GetSafeHTML(String input) {
        return ESAPIUtils.getSafeHTML(input, null, false);
	}

	/**
	 * Get safe HTML
	 * 
	 * @param input
	 * @param policyFile
	 */
	public static String GetSafeHTML(String input, String policyFile) {
		return ESAPIUtils.getSafeHTML(input, policyFile, false);
	}

	public static String GetSafeHTML(String input, String policyFile, boolean throwOnError) {
		// throwOnError defaults to false in the shorter forms.
		return ESAPIUtils.getSafeHTML(input, policyFile, throwOnError);
	}
	
	/**
	 * Encode For
	 * 
	 * @param type
	 * @param input
	 */
	public static String EncodeFor(Object type, String input) {		
		return ESAPIUtils.encodeFor(type, input);
	}
	
	/**
	 * Set ACL for a resource
	 * @param url
	 * @param acl
	 */
	public void StoreSetACL(String url, Object acl) {
		StoreService.setAccessControlList(url, acl);
	}
	
	/**
	 * Get ACL for a resource
	 * @param url
	 */
	public Object StoreGetACL(String url) {
		return StoreService.getAccessControlList(url);
	}
	
	/**
	 * Append entries to ACL
	 * @param url
	 * @param acl
	 */
	public void StoreAddACL(String url, Object acl) {
		StoreService.addAccessControlList(url, acl);
	}
	
	/**
	 * set meta data for a resource
	 * 
	 * @param url
	 * @param metadata
	 */
	public void StoreSetMetadata(String url,Map metadata) {		
		StoreService.setMetadata(url, metadata);
	}
	
	/**
	 * get meta data for a resource
	 * 
	 * @param url
	 */
	public Map StoreGetMetadata(String url) {
		return StoreService.getMetadata(url);
	}

	public Object invoke(Object componentPathOrInstance, String methodName) throws Throwable {
		// With no parameters, null is passed, and the full form turns it into an empty positional
		// array.
		return invoke(componentPathOrInstance, methodName, null);
	}

	public Object invoke(Object componentPathOrInstance, String methodName, Object parameters) throws Throwable {
		RequestMonitorEventProcessor.onFunctionStart("Invoke");
		Object proxy = null;
		Object result = null;
		boolean invokeUDF = false;

		// A null or empty component means methodName is a function on this page: it is fetched
		// from the page attributes and invoked as a UDF with this page passed in.
		if (componentPathOrInstance == null || "".equals(componentPathOrInstance)) {
			// no component given: look the method up as a UDF on the page
			proxy = pageContext.getAttribute(methodName);
			invokeUDF = true;
		} else {
			if (componentPathOrInstance instanceof String) {
				proxy = ComponentProxyFactory.getProxy((String) componentPathOrInstance, pageContext, importList, null);
			} else {
				proxy = componentPathOrInstance;
			}
		}

		// Null becomes an empty array and a List becomes an array, while a Map stays as named
		// arguments. Any other type, such as a String, matches neither branch below, and the call
		// returns null without invoking anything.
		if (parameters == null) {
			parameters = new Object[0];

		} else if (parameters instanceof java.util.List) {
			List paramList = (List) parameters;
			parameters = paramList.toArray();
		}
		if (parameters instanceof Map) {
			if (invokeUDF) {
				result = _invokeUDF(proxy, methodName, this, (Map) parameters);
			} else {
				result = _invoke(proxy, methodName, (Map) parameters);
			}
		} else if (parameters instanceof Object[]) {
			if (invokeUDF) {
				result = _invokeUDF(proxy, methodName, this, (Object[]) parameters);
			} else {
				result = _invoke(proxy, methodName, (Object[]) parameters);
			}
		}
		RequestMonitorEventProcessor.onFunctionEnd("Invoke");
		return result;
	}

	/**
	 * Create object of a component proxy.
	 * 
	 * @param cfc
	 * @param constructorParams
	 * @return
	 * @throws ClassNotFoundException
	 * @throws Throwable
	 */
	public Object _createObject(String cfc, Object[] constructorParams) throws ClassNotFoundException, Throwable {

		// Both _createObject forms funnel into ___createObjectInternal, which tells named from
		// positional arguments by type.
		return ___createObjectInternal(cfc, (Object) constructorParams);

	}

	public Object _createObject(String cfc, java.util.Map constructorParams) throws ClassNotFoundException, Throwable {

		return ___createObjectInternal(cfc, (Object) constructorParams);
	}

	// Steps: build the proxy and set its import list, find the init method (metadata 'initmethod',
	// else INIT when that key holds a UDF), initialize properties, then call init with named or
	// positional arguments. Without an init method, non-null arguments go to
	// invokeAutoConstructor. A non-null init result replaces the proxy as the return value.
	public Object ___createObjectInternal(String cfc, Object constructorParams) throws ClassNotFoundException, Throwable {
		TemplateProxy tp = (TemplateProxy) ComponentProxyFactory.getProxy(cfc, pageContext, importList, null);
		tp.setImportList(importList);

		Map metadata = (Map) tp.getMetadata();
		String initmethod = (String) (metadata.get("initmethod"));
		Object returnObj = null;

		if (initmethod == null && tp.get("INIT") instanceof UDFMethod) {
			initmethod = "INIT";
		}
		tp.initProperties();

		if (null != initmethod) {
			if (constructorParams instanceof Map) {
				returnObj = tp.invoke(initmethod, (Map) constructorParams, pageContext);
			} else {
				returnObj = tp.invoke(initmethod, (Object[]) constructorParams, pageContext);
			}
		} else {
			if (null != constructorParams) {
				tp.invokeAutoConstructor(constructorParams, pageContext);
			}
		}

		if (returnObj != null)
			return returnObj;
		return tp;
	}

	/**
	 * Returns the application meta data of the current application
	 * 
	 * @return struct
	 */
	public Struct GetApplicationMetadata() {

		// A missing app helper or missing metadata yields an empty struct.
		RequestMonitorEventProcessor.onFunctionStart("GetApplicationMetaData");
		FusionContext fctx = FusionContext.getCurrent();
		AppHelper ahelper = fctx.getAppHelper();
		Struct appmeta = null;
		if (ahelper != null) {
			appmeta = ahelper.getApplicationMetaData();
		}
		if (appmeta == null) {
			appmeta = new Struct();
		}
		RequestMonitorEventProcessor.onFunctionEnd("GetApplicationMetaData");
		return appmeta;
	}

	/**
	 * Returns an array containing the structures of Cold Fusion call stacks in the current thread. This is the cfstack BIF equivalent of current thread
	 * 
	 * @return cfStack structure array
	 * 
	 */
	public List CallStackGet() {

		RequestMonitorEventProcessor.onFunctionStart("CallStackGet");

		// StackTraceUtils converts the current thread's Java stack into CFML frame structs.
		List mystack = StackTraceUtils.java2cfStack(Thread.currentThread().getStackTrace());

		RequestMonitorEventProcessor.onFunctionEnd("CallStackGet");

		return mystack;
	}

	/**
	 * Dumps the Cold Fusion call stack to the specified target, which can be the browser window or a file.
	 * 
	 * @throws IOException
	 * 
	 */
	public void CallStackDump() throws IOException {

		CallStackDump("browser");
	}

	/**
	 * Dumps the Cold Fusion call stack to the specified target, which can be the browser window or a file.
	 * 
	 * @param output
	 * @throws IOException
	 * 
	 */
	public void CallStackDump(String output) throws IOException {

		// Targets: 'browser' writes the stack inside pre tags with cfoutput switched on, 'console'
		// prints to standard output, and any other value is a file path that is verified,
		// resolved, then appended through FileAppend. FileAppend checks FILE_WRITE and verifies
		// and resolves the already-resolved path again.
		RequestMonitorEventProcessor.onFunctionStart("CallStackDump");

		String out = output.trim();
		String result = "";

		List mystack = StackTraceUtils.java2cfStringStack(Thread.currentThread().getStackTrace());
		for (int i = 0; i < mystack.size(); i++) {
			// Each frame line ends with '\n'.
			result = result.concat((String) mystack.get(i)).concat("\n");
		}

		if (out.equalsIgnoreCase("browser")) {
			JspWriter outWriter = pageContext.getOut();
			if (outWriter instanceof coldfusion.runtime.CFOutput) {
				((coldfusion.runtime.CFOutput) outWriter).cfoutput(true);
			}
			outWriter.print("<pre>");
			outWriter.print(result);
			outWriter.print("</pre>");
			if (outWriter instanceof coldfusion.runtime.CFOutput) {
				((coldfusion.runtime.CFOutput) outWriter).cfoutput(false);
			}
		} else if (out.equalsIgnoreCase("console")) {
			System.out.println(result);
		} else {
			FileUtils.verifyFile(out);

			out = Utils.getFileFullPath(out, pageContext);

			this.FileAppend(out, result, null);
		}

		RequestMonitorEventProcessor.onFunctionEnd("CallStackDump");

	}

	/**
	 * Returns CPU utilization, as a percentage
	 * @return Float - CPU utilization as a percentage
	 */
	public float GetCpuUsage() {
		// The default sampling window is 1000 ms; the permission is checked here and again in the
		// overload.
		getSecurityService().checkPermission(coldfusion.security.SecurityManager.GET_CPUUSAGE_DEFAULT);

		return GetCpuUsage(1000);
	}

	/**
	 * Returns CPU utilization, as a percentage
	 * @param inMilliSeconds - time in milliseconds to monitor CPU Usage
	 * @return Float - CPU utilization as a percentage
	 */
	public float GetCpuUsage(long inMilliSeconds) {
		getSecurityService().checkPermission(coldfusion.security.SecurityManager.GET_CPUUSAGE_DEFAULT);

		RequestMonitorEventProcessor.onFunctionStart("GetCpuUsage");

		// Takes two CPU-time snapshots inMilliSeconds apart and returns the busy fraction as a
		// percentage, so a fraction of 0.25 returns 25.0. An interrupted sleep is ignored, which
		// shortens the window. Platforms without CPU times throw PlatformNotSupportedException.
		JavaSysMon sysMon = new JavaSysMon();
		CpuTimes cputimes = sysMon.cpuTimes();
		if (cputimes == null) {
			throw new PlatformNotSupportedException("GetCpuUsage");
		}
		
		long userMillis = cputimes.getUserMillis();
		long systemMillis = cputimes.getSystemMillis();
		long idleMillis = cputimes.getIdleMillis();

		CpuTimes previous = new CpuTimes(userMillis, systemMillis, idleMillis);
		
		try {
			Thread.sleep(inMilliSeconds);
		} catch (InterruptedException e) {
			// ignore
		}
		Float cpu = sysMon.cpuTimes().getCpuUsage(previous);

		RequestMonitorEventProcessor.onFunctionEnd("GetCpuUsage");

		// Multiply by 100 to get the percentage
		return 100 * cpu;
	}

	/**
	 * Return System Free Memory
	 * @return Long - System free memory in bytes
	 */
	public static long GetSystemFreeMemory() {
		// Static, so it can run without a page; unsupported platforms throw
		// PlatformNotSupportedException before any value is read.
		getSecurityService().checkPermission(coldfusion.security.SecurityManager.GET_SYSTEMFREEMEMORY);

		RequestMonitorEventProcessor.onFunctionStart("GetSystemFreeMemory");

		JavaSysMon sysMon = new JavaSysMon();
		MemoryStats physical =  sysMon.physical();
		if (physical == null) {
			throw new PlatformNotSupportedException("GetSystemFreeMemory");
		}
		
		long mem = physical.getFreeBytes();

		RequestMonitorEventProcessor.onFunctionEnd("GetSystemFreeMemory");

		return mem;
	}

	/**
	 * Return System Total Memory
	 * @return Long - System total memory in bytes
	 */
	public static long GetSystemTotalMemory() {
		// Same as GetSystemFreeMemory, returning total physical bytes.
		getSecurityService().checkPermission(coldfusion.security.SecurityManager.GET_SYSTEMTOTALMEMORY);

		RequestMonitorEventProcessor.onFunctionStart("GetSystemTotalMemory");

		JavaSysMon sysMon = new JavaSysMon();
		MemoryStats physical = sysMon.physical();
		if (physical == null) {
			throw new PlatformNotSupportedException("GetSystemTotalMemory");
		}

		long mem = physical.getTotalBytes();

		RequestMonitorEventProcessor.onFunctionEnd("GetSystemTotalMemory");

		return mem;
	}

	// methodname names the function that found no platform support.
	public static class PlatformNotSupportedException extends ExpressionException {
		public String methodname = null;

		public PlatformNotSupportedException(String method) {
			methodname = method;
		}
	}

	/**
	 * Unregisters the REST application at the given path.
	 * 
	 * @param path
	 * @throws Exception
	 */
	public void RestDeleteApplication(String path) throws Exception {
		RequestMonitorEventProcessor.onFunctionStart("RestDeleteApplication");

		JaxRsService service = ServiceFactory.getJaxRsService();
		service.unregisterApplication(path);

		RequestMonitorEventProcessor.onFunctionEnd("RestDeleteApplication");
	}

	/**
	 * Registers the REST application at the given path.
	 * 
	 * @param path
	 * @throws Exception
	 */
	public void RestInitApplication(String path) throws Exception {
		// The service mapping defaults to ''.
		RestInitApplication(path, "");
	}

	/**
	 * Registers the REST application at the given path under a service mapping.
	 * 
	 * @param path
	 * @param servicemapping
	 * @throws Exception
	 */
	public void RestInitApplication(String path, String servicemapping) throws Exception {
		// The mapping is also wrapped in an options struct under 'ServiceMapping'.
		Struct options = new Struct();
		options.put("ServiceMapping", servicemapping);
		RestInitApplication(path, servicemapping, options);
	}

	/**
	 * Registers the REST application at the given path with the given options.
	 * 
	 * @param path
	 * @param servicemapping
	 * @param options
	 * @throws Exception
	 */
	public void RestInitApplication(String path, String servicemapping, Map options) throws Exception {
		RequestMonitorEventProcessor.onFunctionStart("RestInitApplication");

		// A null mapping becomes ''.
		if (servicemapping == null) {
			servicemapping = "";
		}

		// set default value false
		boolean useHost = false;
        // useHost and isDefault are read as strings and cast to booleans, both defaulting to
        // false.
        String useHostStr = (String) options.get("useHost");
         if (null != useHostStr) {
            useHost = Cast._boolean(useHostStr);
        }

        // an explicit host wins; otherwise take it from the request when useHost is set
        String host = (String) options.get("host");
        if (null != host && host.trim().length() > 0) {
            host = host.trim();
        } else if (useHost) {
            HttpServletRequest request = FusionContext.getCurrent().getRequest();
            host = getHostFromRequestURL(request);
        }

        // set default false value
        boolean isDefApp = false;
        String isDefAppStr = (String) options.get("isDefault");
        if (null != isDefAppStr) {
            isDefApp = Cast._boolean(isDefAppStr);
        }

		JaxRsService service = ServiceFactory.getJaxRsService();
		// The path is passed as both of the first two arguments; the remaining flags are labelled
		// inline.
		service.updateApplication(path, path, servicemapping, false /* cookieless */, isDefApp /* isdefault */, true /* addapp */, host);

		RequestMonitorEventProcessor.onFunctionEnd("RestInitApplication");

	}
	
	private String getHostFromRequestURL(HttpServletRequest request) {
		StringBuffer requestURI = request.getRequestURL();
		String pathAfterProtocol = requestURI.substring(requestURI.indexOf("//") + 2);
		return pathAfterProtocol.substring(0, pathAfterProtocol.indexOf("/"));
	}


	/**
	 * Sets the custom REST response; it must contain a numeric STATUS entry.
	 * 
	 * @param customResponse
	 */
	public void RestSetResponse(Map customResponse) {
		// Keys that are strings are trimmed and upper-cased and compared with STATUS. Its value
		// must cast to int, else InvalidHTTPStatusException. With no STATUS key,
		// HTTPStatusNotSpecifiedException is thrown; on success the whole map is stored on the
		// request context.
		RequestMonitorEventProcessor.onFunctionStart("RestSetResponse");

		Set keySet = customResponse.keySet();
		Iterator iterator = keySet.iterator();
		boolean keyFound = false;
		while (iterator.hasNext()) {
			Object object = iterator.next();
			if (object instanceof String) {
				String key = (String) object;
				if ("STATUS".equals(key.trim().toUpperCase())) {
					Object status = customResponse.get(object);
					try {
						Cast._int(status);
						keyFound = true;
					} catch (Cast.NumberConversionException e) {
						throw new InvalidHTTPStatusException(status);
					}
				}
			}
		}

		if (!keyFound) {
			throw new HTTPStatusNotSpecifiedException();
		}

		FusionContext current = FusionContext.getCurrent();
		current.setRestCustomResponse(customResponse);

		RequestMonitorEventProcessor.onFunctionEnd("RestSetResponse");
	}

	// statusCode keeps the rejected value for the error message.
	public static class InvalidHTTPStatusException extends ExpressionException {
		private static final long serialVersionUID = 1L;
		public Object statusCode;

		public InvalidHTTPStatusException(Object status) {
			this.statusCode = status;
		}
	}

	public static class HTTPStatusNotSpecifiedException extends ExpressionException {
		private static final long serialVersionUID = 1L;
	}
	
	/**
	 * 
	 * @param objToBeSerialized
	 * @return String
	 * @throws SerializationException
	 */
	public String SerializeXml(Object objToBeSerialized) throws SerializationException {
		// Custom serializer use defaults to true.
		return SerializeXml(objToBeSerialized, true);
	}
	
	public String SerializeXml(Object objToBeSerialized, boolean useCustomSerializer) throws SerializationException {
		RequestMonitorEventProcessor.onFunctionStart("serializeXml");
		String str = XMLizerUtils.serializeXML(objToBeSerialized, useCustomSerializer);
		RequestMonitorEventProcessor.onFunctionEnd("serializeXml");
		return str;
	}

	/**
	 * 
	 * @param strToDeserialize
	 * @return Object
	 */
	public Object DeserializeXML(String strToDeserialize) {
		return DeserializeXML(strToDeserialize, true);
	}
	
	public Object DeserializeXML(String strToDeserialize, boolean useCustomSerializer) {
		RequestMonitorEventProcessor.onFunctionStart("deserializeXML");
		Object obj = XMLizerUtils.deserializeXML(Object.class, strToDeserialize, useCustomSerializer);
		RequestMonitorEventProcessor.onFunctionEnd("deserializeXML");
		return obj;
	}
	
	/**
	 * 
	 * @param objToBeSerialized
	 * @param type
	 * @return String
	 * @throws SerializationException
	 */
	public String Serialize(Object objToBeSerialized, String type) throws SerializationException {
		return Serialize(objToBeSerialized, type, true);
	}
	
	// XML and JSON match trimmed and case-insensitively, and JSON turns on secure mode when the
	// request context has it set. Other types go to the custom serializer only when allowed: a
	// type it cannot handle throws TypeNotSupportedException, errors while serializing leave the
	// result null, and a missing serializer proxy gives null. With custom serializers off, other
	// types throw.
	public String Serialize(Object objToBeSerialized, String type, boolean useCustomSerializer) throws SerializationException {
		RequestMonitorEventProcessor.onFunctionStart("serialize");
		String result = null;
		
		if (null != type && type.trim().equalsIgnoreCase("XML")) {
			result = XMLizerUtils.serializeXML(objToBeSerialized, useCustomSerializer);			
		} else if (null != type && type.trim().equalsIgnoreCase("JSON")) {
			boolean isSecure = false;
			FusionContext fc = FusionContext.getCurrent();
			if(fc != null && fc.isSecureJSON()){
				isSecure = true;
			}
			result = JSONUtils.serializeJSON(objToBeSerialized, Boolean.valueOf(false), isSecure, useCustomSerializer);
		} else if(useCustomSerializer == true){
			SerializerProxyWrapper serializerProxy = JSONUtils.getSerializerProxy(); 
			if(null != serializerProxy){
				boolean canSerialize = false; 
				try {
					canSerialize = serializerProxy.canSerialize(type);
					if(canSerialize){
						result = serializerProxy.serialize(objToBeSerialized, type);
					}
				} catch (Throwable e) {
					// ignored
				}							
				if(false == canSerialize){
					throw new TypeNotSupportedException(type);
				}				
			}
		} else{
			throw new TypeNotSupportedException(type);
		}

		RequestMonitorEventProcessor.onFunctionEnd("serialize");
		
		return result;
	}

	/**
	 * 
	 * @param StringToBeDeserialized
	 * @param type
	 * @param useCustomSerializer
	 * @return Object
	 * @throws SerializationException
	 */
	public Object Deserialize(String StringToBeDeserialized, String type, boolean useCustomSerializer) throws SerializationException {
		// Mirrors Serialize: JSON deserializes with strictTypes false, and other types follow the
		// same custom-serializer rules.
		RequestMonitorEventProcessor.onFunctionStart("deserialize");
		Object result = null;
		
		if (null != type && type.trim().equalsIgnoreCase("XML")) {
			result = XMLizerUtils.deserializeXML(Object.class, StringToBeDeserialized, useCustomSerializer);
		} else if (null != type && type.trim().equalsIgnoreCase("JSON")) {
			result = JSONUtils.deserializeJSON(StringToBeDeserialized, false, useCustomSerializer);
		} else {			
			if(useCustomSerializer == true){
				SerializerProxyWrapper serializerProxy = JSONUtils.getSerializerProxy(); 
				if(null != serializerProxy){
					boolean canDeserialize = false; 
					try {
						canDeserialize = serializerProxy.canDeSerialize(type);
						if(canDeserialize){
							result = serializerProxy.deserialize(StringToBeDeserialized, type, null);
						}
					} catch (Throwable e) {
						// ignored
					}
					
					if(false == canDeserialize){
						throw new TypeNotSupportedException(type);
					}				
				}
			}else{
				throw new TypeNotSupportedException(type);				
			}
		}
		
		RequestMonitorEventProcessor.onFunctionEnd("deserialize");
		
		return result;
	}

	/**
	 * Verifies if the provided access token is valid or expired
	 * 
	 * @param token
	 * @param application
	 * @return boolean
	 */
	public static boolean IsValidOauthAccesstoken(String token, String application) {
		// OauthTag checks the token against the named application.
		RequestMonitorEventProcessor.onFunctionStart("IsValidOauthAccesstoken");

		boolean b = OauthTag.isValidOauthAccesstoken(token, application);
		
		RequestMonitorEventProcessor.onFunctionEnd("IsValidOauthAccesstoken");

		return b;
	}
	
	/**
	 * Invalidates the provided access token
	 * 
	 * @param token
	 * @param application
	 * @return boolean
	 */
    public static boolean InvalidateOauthAccesstoken(String token, String application) {
        RequestMonitorEventProcessor.onFunctionStart("InvalidateOauthAccesstoken");

        boolean b = OauthTag.invalidateOauthAccesstoken(token, application);

        RequestMonitorEventProcessor.onFunctionEnd("InvalidateOauthAccesstoken");

        return b;
    }

	// type holds the unsupported type name for the error message.
	public static class TypeNotSupportedException extends ExpressionException {
		public String type = null;

		public TypeNotSupportedException(String type) {
			this.type = type;
		}
	}
}
