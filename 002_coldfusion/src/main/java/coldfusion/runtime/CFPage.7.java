package coldfusion.runtime;
import coldfusion.excel.ExcelInfo;
import coldfusion.filter.FusionContext;
import coldfusion.image.Image;
import coldfusion.image.ImageReader;
import coldfusion.image.ImageWriter;
import coldfusion.log.CFLogs;
import coldfusion.monitor.event.RequestMonitorEventProcessor;
import coldfusion.pdf.PDFDocOperation;
import coldfusion.pdf.PDFDocWrapper;
import coldfusion.runtime.java.JavaProxy;
import coldfusion.server.MetricsService;
import coldfusion.server.ServiceFactory;
import coldfusion.server.StringFormatter;
import coldfusion.tagext.lang.IncludeTag;
import coldfusion.tagext.validation.CFNumberValidator;
import coldfusion.tagext.validation.CFTypeValidationException;
import coldfusion.tagext.validation.CFTypeValidator;
import coldfusion.tagext.validation.CFTypeValidatorFactory;
import coldfusion.tagext.validation.WddxValidator;
import coldfusion.util.FastHashtable;
import coldfusion.util.IPAddressUtils;
import coldfusion.util.IniUtils;
import coldfusion.util.Utils;
import coldfusion.wddx.Base64Encoder;
import coldfusion.xml.XmlNodeList;
import coldfusion.xml.rpc.ServiceProxy;

import com.adobe.internal.pdftoolkit.core.exceptions.PDFException;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.tagext.Tag;

public abstract class CFPage extends CfJspPage
{
	public static class InvalidValidationTypeException extends ExpressionException
	{
		/**
		 * The validation type that this check expected.
		 */
		public String validType;

		InvalidValidationTypeException(String validType)
		{
			this.validType = validType;
		};
	}

	public static class InvalidInputTypeException extends NeoException
	{
	}

	public static class InvalidMetricException extends ExpressionException
	{
		/**
		 * The metric name exactly as the caller passed it, before upper-casing.
		 */
		public String metric;

		InvalidMetricException(String metric)
		{
			this.metric = metric;
		};
	}

	public static class InvalidBinaryValueException extends ExpressionException
	{

		private static final long serialVersionUID = 1L;

		/**
		 * Text of the value that could not be converted to binary.
		 */
		public String bVal;

		InvalidBinaryValueException(String bVal)
		{
			this.bVal = bVal;
		}
	}

	public final boolean IsValid(String type, String val, double min, double max)
	{
		if (!type.toUpperCase().equals("RANGE")) {
			// The type is matched case-insensitively; anything but RANGE is an error, not a false
			// result. The exception carries the expected type, not the one passed.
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
		// Both spellings reach the same check.
		return IsValid(type, val, min, max);
	}

	public final boolean IsValid(String type, String val, String pattern)
	{
		// Both REGEX and REGULAR_EXPRESSION are accepted, in any case.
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
		// Only byte arrays count; Base64 text is not treated as binary.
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

	public final Object JavaCast(String javaType, Object expression)
	{
        // Type names match case-insensitively and are tested in this order; the first match wins.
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
		// The value is read as a double and narrowed to float by the Float constructor.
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
		// Returns null whatever the expression is.
		if (javaType.equalsIgnoreCase("null"))
			return null;
		// The "[]" suffix is honoured only for a List: "int[]" becomes element type "int". An
		// array type with any other value falls through to JavaCastException.
		if (javaType.endsWith("[]") && expression instanceof List) {
			javaType = javaType.substring(0, javaType.length()-2);
			return Cast.toJavaArray(javaType, (List)expression);
		}

		throw new JavaCastException(javaType);

	}

	private static WddxValidator wddxValidator = null;
	public static boolean IsWddx(Object value)
	{
		String strValue;
		// A value that cannot become a string is reported as not WDDX rather than raising an
		// error.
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

	public final String ToBase64(Object value)
	{
		if (value instanceof String) {
			String charSet = this.pageContext.getResponse().
			                 getCharacterEncoding();
			// Strings are first encoded with the response's character encoding, so the same text
			// can give different Base64 under different response encodings.
			return Base64Encoder.encode(_Binary((String) value, charSet));
		}
		else {
			// For non-string values no charset applies.
			return Base64Encoder.encode(Cast._Binary(value));
		}
	}

	public final String ToBase64(Object value, String charSet)
	{
		if (value instanceof String) {
			return Base64Encoder.encode(_Binary((String) value, charSet));
		}
		else {
			// The explicit charSet applies only to string values.
			return Base64Encoder.encode(Cast._Binary(value));
		}
	}

	public final byte[] ToBinary(Object obj) throws IOException,
	        PDFException
	{
		if (obj instanceof byte[]) {
			return (byte[]) obj;
		}
		else if (obj instanceof PDFDocWrapper) {
			// Serializes a deep copy of the document rather than the wrapper passed in.
			PDFDocWrapper PDFDocWrapperObject = PDFDocWrapper.deepCopy(
			    (PDFDocWrapper) obj, null);
			return (byte[]) new PDFDocOperation().getSourceAsByte(
			    PDFDocWrapperObject, PDFDocWrapperObject.getPassword());
		}
		else if (obj instanceof ExcelInfo) {
			return SpreadSheetReadBinary((ExcelInfo) obj);
		}
		else {
			// Any other value is taken as Base64 text; a failure to convert or decode becomes
			// InvalidBinaryValueException holding the value's text.
			try {
				String encoded = Cast._String(obj);
				return Base64Encoder.decode(encoded);
			}
			catch (Exception iaex) {
				throw new InvalidBinaryValueException(obj.toString());
			}
		}
	}

	/**
	 * Walks outward through the enclosing tags; instancenumber counts matching ancestors, nearest
	 * first, so with tags A > B > A nesting this page, ("A", 1) yields the inner A and ("A", 2)
	 * the outer one. A value of 0 or less is decremented past zero and never matches, so it ends
	 * in BaseTagNotFoundException.
	 */
	public Map GetBaseTagData(String tagName, int instancenumber)
	{
		Tag parent = this.parent;
		while (parent != null) {
			String baseName = _templateName (parent);
			if (tagName.equalsIgnoreCase(baseName)) {
				instancenumber--;
				if (instancenumber == 0) {
					// A matching ancestor is assumed to be an IncludeTag; any other tag type fails
					// this cast with ClassCastException.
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
		return this.GetBaseTagData(tagName, 1);
	}


	public final String GetProfileString(String iniPath, String section,
	                                     String entry)
	{
		return GetProfileString(iniPath, section, entry, null);
	}

	public final String GetProfileString(String iniPath, String section,
	                                     String entry, String datafileencoding)
	{
		// Reading is gated by the same permission as writing, and it is checked before the file is
		// opened.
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

	public final FastHashtable GetProfileSections(String iniPath,
	        String datafileencoding)
	{
		getSecurityService().checkPermission(coldfusion.security.SecurityManager.SET_PROFILE_STRING);

		// Unlike GetProfileString, failures here propagate to the caller.
		IniUtils ini = new IniUtils(iniPath, datafileencoding);
		return ini.getProfileSections();
	}

	public final String SetProfileString(String iniPath, String section,
	                                     String entry, String value)
	{
		return SetProfileString(iniPath, section, entry, value, null);
	}

	public final String SetProfileString(String iniPath, String section,
	                                     String entry, String value,
	                                     String datafileencoding)
	{
		getSecurityService().checkPermission(coldfusion.security.SecurityManager.SET_PROFILE_STRING);
		try {
			IniUtils ini = new IniUtils(iniPath, datafileencoding);
			ini.setProfileString(section, entry, value);
			// Success is signalled by "", failure by the exception's message.
			return "";
		}
		catch (Exception ex) {
			return ex.getMessage();
		}
	}

	/**
	 * Strips exactly one pair of surrounding double quotes, e.g. "\"UTF-8\"" becomes "UTF-8"; null
	 * and unquoted values pass through unchanged.
	 */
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
			// For a repeated header only the value getHeader returns is kept, which is the first
			// one.
			headers.put(key, httpRequest.getHeader(key));
		}

		String contentType = removeQuotes(httpRequest.getContentType());
	    String char_encoding = removeQuotes(httpRequest.getCharacterEncoding());

		httpData.put("headers", headers);
		httpData.put("method", httpRequest.getMethod());

		// When false, the result has no "content" key at all, not even an empty one.
		if (getBodyFlag == true) {
			if (contentType == null ||
			    contentType.toLowerCase().startsWith("text/") ||
			    contentType.toLowerCase().startsWith("application/x-www-form-urlencoded") ||
			    contentType.toLowerCase().startsWith("application/xml")
			    ) {
				bBinary = false;
			}

			// The body is read only when the request reports a length; -1 (unknown) yields an
			// empty "content" instead.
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
							// With no declared charset the body is decoded with the platform
							// default charset.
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
		// a single metric.
		if (metricName.toUpperCase().equals("PERF_MONITOR")) {
			return ms.getPerfmonMetrics();
		}

		value = ms.getMetric(metricName.toUpperCase());
		// An unknown metric is an error, not a null result.
		if (value == null)
			throw new InvalidMetricException( metricName );

		return value;
	}

    public static String ToScript(Object variable, String assignTo)
    {
        // Defaults to preserving whitespace and not using the top-level scope.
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

	public static boolean IsInstanceOf(Object source, String target)
	{
		if (source instanceof TemplateProxy) {
			return ((TemplateProxy) source).isInstanceOf(target);
		}
		if (source instanceof JavaProxy) {
			Class targetClass;
			try { // "target" is a string class name
				// Names resolve through this class's loader without running static initializers;
				// any failure to load means "not an instance", never an error.
				targetClass = Class.forName(target,
				                            false,
				                            CFPage.class.getClassLoader());
			}
			catch (Throwable e) {
				return false;
			}
			JavaProxy src = (JavaProxy) source;
			// A proxy holding only a class (no instance) is checked by class assignability; one
			// holding an object is checked against that object.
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
			return targetClass.isAssignableFrom(source.getClass());


		}
	}

	public final String GetReadableImageFormats() {
		RequestMonitorEventProcessor.onFunctionStart("GetReadableImageFormats");
		String str = "";
		// Values of os.name such as "Mac OS X" match this prefix and get the macOS-specific list.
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
		return (object instanceof coldfusion.image.Image);
	}

	public final boolean IsImageFile(String path){
		RequestMonitorEventProcessor.onFunctionStart("isImageFile");
		boolean isImage = false;
		// The file is fully loaded just to test it and then discarded; any load failure means
		// false.
		try {
			new coldfusion.image.Image(path, pageContext);
			isImage = true;
		}
		catch (Exception e) {
		}
		RequestMonitorEventProcessor.onFunctionEnd("isImageFile");
		return isImage;
	}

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

	public final coldfusion.image.Image ImageNew(Object source){
		RequestMonitorEventProcessor.onFunctionStart("ImageNew");
		Image img = null;
		// Accepted sources: an Image (copied), a byte array, a path or URL string, a
		// BufferedImage, or a Java proxy wrapping a BufferedImage. Anything else, including null,
		// is InvalidInputTypeException.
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
		// With no destination the image is written with the default quality 0.75 and overwrite on.
		image.write(null, 0.75f, true, pageContext);
		RequestMonitorEventProcessor.onFunctionEnd("ImageWrite");
	}


	public final void ImageWrite(coldfusion.image.Image image, String destination){
		RequestMonitorEventProcessor.onFunctionStart("ImageWrite");
		// Relative destinations are resolved against the page before writing; overwrite is always
		// on in this overload.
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
		// A blank destination is treated as no destination.
		if(destination.trim().equals("")){
			destination = null;
		}
		// A quality of 0 selects the default 0.75, so 0 itself can never be requested.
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
		// Defaults to plain Base64 (not HTML form) and overwriting the file.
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
		// The colour type defaults to "rgb".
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
		// A blank type falls back to "rgb", matching the shorter overloads.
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

}
