/*
 * Reads HTTP request bodies into ColdFusion values and writes returned values back out, as a
 * JAX-RS reader and writer. Each call looks up the application's CustomSerializer setting. When a
 * component is named, it does the conversion through SerializerProxyWrapper. Otherwise built-in
 * JSON (also used for text/plain) and XML utilities do it. Values read are passed through
 * TypeConverter.convertOut and retyped to the declared array type; values written first go through
 * TypeConverter.convertIn. Conversion failures surface as CFRestException via handleException, or
 * as ParseException when a custom deserializer fails.
 */
package coldfusion.rest.provider;

import coldfusion.filter.FusionContext;
import coldfusion.log.CFLogs;
import coldfusion.log.Logger;
import coldfusion.rest.JaxRsAppEventListener;
import coldfusion.rest.method.dispatch.CFRestException;
import coldfusion.runtime.ApplicationException;
import coldfusion.runtime.ApplicationScope;
import coldfusion.runtime.ApplicationScopeTracker;
import coldfusion.runtime.Cast;
import coldfusion.runtime.JSONUtils;
import coldfusion.runtime.RuntimeServiceImpl;
import coldfusion.runtime.TemplateProxyFactory;
import coldfusion.runtime.XMLizerUtils;
import coldfusion.runtime.xml.SerializationException;
import coldfusion.xml.rpc.CFCInvocationException;
import coldfusion.xml.rpc.CFComponentSkeleton;
import coldfusion.xml.rpc.DocumentQueryBean;
import coldfusion.xml.rpc.QueryBean;
import coldfusion.xml.rpc.TypeConverter;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.lang.annotation.Annotation;
import java.lang.reflect.Array;
import java.lang.reflect.Type;
import java.util.Calendar;
import java.util.Date;
import java.util.Map;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Form;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.Response;
import javax.ws.rs.ext.MessageBodyReader;
import javax.ws.rs.ext.MessageBodyWriter;
import javax.ws.rs.ext.Provider;

import org.w3c.dom.Document;

/**
 * <p/>
 * CFObjectProvider for handling object serializing/de-serializing.
 * </p>
 */

@Provider
public class CFObjectProvider implements MessageBodyWriter<Object>, MessageBodyReader<Object> {


    /**
     * Substrings searched for, case-insensitively, in the media subtype to pick the built-in XML
     * or JSON path.
     */
    private static final String XML = "xml";
    private static final String JSON = "json";
    private static final Logger logger = CFLogs.SERVER_LOG;

    /**
     * The serializer lookup runs outside the try, so a badly named serializer propagates its
     * exception. A serializer whose canDeserialize throws is only logged, and the built-in type
     * check decides instead.
     */
    public boolean isReadable(Class<?> type, Type genericType, Annotation[] annotations, MediaType mediaType) {

        SerializerProxyWrapper serializerProxy = getSerializerProxy();
        try {
            if(null != serializerProxy && serializerProxy.canDeSerialize(mediaType.toString())) {
                return true;
            }
        } catch (Throwable throwable) {
            logger.warn(throwable);
        }
        return isClassHandled(type, mediaType);

    }

    /**
     * JSON is matched in the subtype (e.g. application/json), XML likewise (e.g.
     * application/atom+xml), and text/plain against the whole media string. All three apply the
     * same class check; any other media type is rejected.
     */
    private boolean isClassHandled(Class<?> type, MediaType mediaType) {
        if (mediaType.getSubtype().toLowerCase().indexOf(CFObjectProvider.JSON) > -1) {
            return isClassHandled(type);
        } else if (mediaType.getSubtype().toLowerCase().indexOf(CFObjectProvider.XML) > -1) {
            return isClassHandled(type);
        } else if (mediaType.toString().toLowerCase().indexOf(MediaType.TEXT_PLAIN) > -1) {
            return isClassHandled(type);
        }
        return false;
    }

    /**
     * Arrays qualify when their component type qualifies or is Object, checked recursively, so
     * Number[][] is accepted. Form is excluded from the Map case. Only the primitive byte, exact
     * Object, and the listed families pass; String, for example, does not.
     */
    private boolean isClassHandled(Class<?> type) {

        boolean result = false;

        if (type.isArray()) {
            result = isClassHandled(type.getComponentType()) || Object.class.equals(type.getComponentType());
        } else {

            result = ((Map.class.isAssignableFrom(type) && Form.class != type) || QueryBean.class.isAssignableFrom(type)
                      || DocumentQueryBean.class.isAssignableFrom(type) || CFComponentSkeleton.class.isAssignableFrom(type)
                      || Number.class.isAssignableFrom(type) || Boolean.class.isAssignableFrom(type)
                      || Calendar.class.isAssignableFrom(type) || Date.class.isAssignableFrom(type)
                      || byte.class.isAssignableFrom(type) || Object.class.equals(type)
                      || Document.class.isAssignableFrom(type));

        }

        return result;
    }

    /**
     * Charset comes from the media type's charset parameter or, failing that, the server default;
     * it is used to decode the whole body before parsing.
     */
    public Object readFrom(Class<Object> type, Type genericType, Annotation[] annotations, MediaType mediaType, MultivaluedMap<String, String> httpHeaders, InputStream entityStream) throws IOException, WebApplicationException {
        Object returnObject;
        SerializerProxyWrapper serializerProxy = getSerializerProxy();
        String charset = getCharSet(mediaType);
        if(null == serializerProxy) {

            Object result = null;
            // Handle JSON
            if (mediaType.getSubtype().toLowerCase().indexOf(CFObjectProvider.JSON) > -1 || mediaType.toString().toLowerCase().indexOf(MediaType.TEXT_PLAIN) > -1) {
                String jsonStr = getString(entityStream, charset);
                try {
                    result = JSONUtils.deserializeJSON(jsonStr, false);
                }
                catch(JSONUtils.JSONParseException je) {
                    // For an Object target, unparseable text is kept as the raw string; for any
                    // other target the parse error becomes a CFRestException.
                    if (Object.class.equals(type)) {
                    	result = jsonStr;
                    } else {
						handleException(je);
					}
                }
                // JSON numbers such as 5 arrive as Integer; a Double parameter needs 5.0.
                if (Double.class.isAssignableFrom(type) && result instanceof Integer) {
                    result = Cast._double(result);
                }
                // JSON carries dates as strings, so a Calendar target gets the string converted
                // through Cast._Date and set into a fresh Calendar.
                if (Calendar.class.isAssignableFrom(type) && result instanceof String) {
                    Calendar instance = Calendar.getInstance();
                    Date date = null;
                    try {
                        date = Cast._Date(result);
                    } catch(Cast.DateConversionException dce) {
                        handleException(dce);
                    }
                    instance.setTime(date);
                    result = instance;
                }
            }// Handle XML
            else if (mediaType.getSubtype().toLowerCase().indexOf(CFObjectProvider.XML) > -1) {
                result = XMLizerUtils.deserializeXML(type, getString(entityStream, charset), false);
                // The XML deserializer yields a QueryBean; a DocumentQueryBean target gets a new
                // bean with the same column list and data copied across.
                if (DocumentQueryBean.class.isAssignableFrom(type) && result instanceof QueryBean) {
                    DocumentQueryBean bean = new DocumentQueryBean();
                    bean.setColumnList(((QueryBean)result).getColumnList());
                    bean.setData(((QueryBean)result).getData());
                    result = bean;
                }
            }
            returnObject = result;
            
            Object temp = null;
            try {
            	// The target class's loader is handed to the converter. An array result bound for
            	// a typed array, e.g. Object[]{"a","b"} for a String[] parameter, is copied into a
            	// new String[] so the resource method receives the declared type.
            	returnObject = TypeConverter.convertOut(returnObject, type.getClassLoader());
            	if(returnObject != null && returnObject.getClass().isArray() && type.isArray() && false == type.getComponentType().equals(Object.class)) {
                	Object newInstance = Array.newInstance(type.getComponentType(), Array.getLength(returnObject));
                	returnObject = getStrongTypeArray(returnObject, type.getComponentType(), newInstance);
                }
            } catch(CFCInvocationException cie) {
            	temp = null;
            }
            returnObject = (temp == null) ? returnObject : temp;
        }
        else {
            String serializedStr = getString(entityStream, charset);
            Object deserializedData = null;

            // Keep track of currentSerializedData
            FusionContext context = FusionContext.getCurrent();
            Object oldData = context.getCurrentSerializedData();
            try {
                context.setCurrentSerializedData(serializedStr);
                // The target's fully qualified class name is passed so the component can choose
                // what to build.
                deserializedData = serializerProxy.deserialize(serializedStr, mediaType.toString(), type.getName());
            } catch (Throwable rootCause) {
                logger.error(rootCause);
                throw new ParseException(serializedStr, rootCause);
            } finally {
                context.setCurrentSerializedData(oldData);
            }

            returnObject = deserializedData;
            
            Object temp = null;
            try {
            	returnObject = TypeConverter.convertOut(returnObject, type.getClassLoader());
            } catch(CFCInvocationException cie) {
            	temp = null;
            }
            returnObject = (temp == null) ? returnObject : temp;
            
        }
        return returnObject;
    }

    /**
     * Copies each element into the typed array. Elements that are themselves arrays, bound for a
     * non-Object array component, are rebuilt recursively: Object[]{Object[]{"a"}} into String[][]
     * gives String[][]{{"a"}}. Elements are stored as they are otherwise.
     */
    private Object getStrongTypeArray(Object result, Class type, Object newInstance) {
		int length = Array.getLength(result);
		for (int i = 0; length > i; i++) {
			Object object = Array.get(result, i);
			if( object.getClass().isArray() && type.isArray() && false == type.getComponentType().equals(Object.class) ) {
				Object nestedInstance = Array.newInstance(type.getComponentType(), Array.getLength(object));
				nestedInstance= getStrongTypeArray(object, type.getComponentType(), nestedInstance);
				Array.set(newInstance, i, nestedInstance);
			} else {
				Array.set(newInstance, i, object);
			}
		}
		return newInstance;
	}

	/**
	 * Decodes the entire stream in 1024-character chunks with the given charset and closes the
	 * stream in every case; a null stream reads as an empty string.
	 */
	private String getString(InputStream is, String charSet) throws IOException {
        if (is != null) {
            Writer writer = new StringWriter();

            char[] buffer = new char[1024];
            try {
                Reader reader = new BufferedReader(new InputStreamReader(is, charSet));
                int n;
                while ((n = reader.read(buffer)) != -1) {
                    writer.write(buffer, 0, n);
                }
            } finally {
                is.close();
            }
            return writer.toString();
        } else {
            return "";
        }
    }

    /**
     * Mirrors isReadable: a custom serializer claiming the media type wins, and its failures fall
     * back to the built-in class check.
     */
    public boolean isWriteable(Class<?> type, Type genericType, Annotation[] annotations, MediaType mediaType) {

        SerializerProxyWrapper serializerProxy = getSerializerProxy();
        try {
            if (null != serializerProxy && serializerProxy.canSerialize(mediaType.toString())) {
                return true;
            }
        } catch(Throwable throwable) {
            logger.warn(throwable);
        }

        return isClassHandled(type, mediaType);
    }

    /**
     * -1 tells JAX-RS the length is not known in advance.
     */
    public long getSize(Object t, Class<?> type, Type genericType, Annotation[] annotations, MediaType mediaType) {
        return -1;
    }

    public void writeTo(Object t, Class<?> type, Type genericType, Annotation[] annotations, MediaType mediaType, MultivaluedMap<String, Object> httpHeaders, OutputStream entityStream) throws IOException, WebApplicationException {

    	Object temp = null;
    	try {
    		// Converted before either path so both serializers see the ColdFusion-side form of the
    		// value.
    		t = TypeConverter.convertIn(t);
    	} catch(CFCInvocationException cie) {
    		temp = null;
    	}
    	t = (temp == null) ? t : temp;
    	
        SerializerProxyWrapper serializerProxy = getSerializerProxy();
        String charset = getCharSet(mediaType);
        if(null == serializerProxy) {
            String result = null;
            // Handle JSON
            if (mediaType.getSubtype().toLowerCase().indexOf(CFObjectProvider.JSON) > -1 || mediaType.toString().toLowerCase().indexOf(MediaType.TEXT_PLAIN) > -1) {
                try {
                    result = JSONUtils.serializeJSON(t);
                }
                catch(Exception ex) {
                    handleException(ex);
                }
            }// Handle XML
            else if (mediaType.getSubtype().toLowerCase().indexOf(CFObjectProvider.XML) > -1) {
                try {
                    result = XMLizerUtils.serializeXML(t, true);
                }
                catch(SerializationException ex) {
                    handleException(ex);
                }
            }

            // The serialized text is encoded with the request's charset or the server default.
            PrintStream stream = new PrintStream(entityStream, false, charset);
            stream.print(result);
        }
        else {

            // While the custom serializer runs, the object being written is exposed as the current
            // serialized data; the previous value is restored afterwards whether or not
            // serialization fails.
            FusionContext context = FusionContext.getCurrent();
            String serializedData = null;
            Object oldData = context.getCurrentSerializedData();
            try {
                // Keep track of currentSerializedData
                context.setCurrentSerializedData(t);

                serializedData = serializerProxy.serialize(t, mediaType.toString());
            } catch (Throwable throwable) {
                handleException(throwable);
            } finally {
                context.setCurrentSerializedData(oldData);
            }
            PrintStream stream = new PrintStream(entityStream, false, charset);
            stream.print(serializedData);
       }

    }

    /**
     * "application/json; charset=UTF-8" yields "UTF-8"; with no charset parameter the server
     * default charset is used.
     */
    private String getCharSet(MediaType mediaType) {
        Map<String, String> params = mediaType.getParameters();

        String charset = params.get("charset");

        if(null == charset) {
            charset = RuntimeServiceImpl.getDefaultCharset();
        }
        return charset;
    }

    /**
     * Resolves the serializer anew on each call from the current application's settings. A missing
     * or blank CustomSerializer returns null, selecting the built-in path. A named component is
     * resolved in the current page context and its wrapper stored under CustomSerializerInstance.
     * Resolution failures become InvalidSerializerException.
     */
    private SerializerProxyWrapper getSerializerProxy() {
        ApplicationScope appScope = ApplicationScopeTracker.getApplicationScope(FusionContext.getCurrent().getApplicationName());
        String serializer = null;
        if(appScope != null) {
            Map appSettings = appScope.getApplicationSettingsMap();
            if(appSettings != null) {
                serializer = (String) appSettings.get("CustomSerializer");
            }
        }
        if(null != serializer && serializer.trim().length() > 0) {
            try {
                SerializerProxyWrapper serializerProxy = new SerializerProxyWrapper(TemplateProxyFactory.resolveName(serializer, FusionContext.getCurrent().pageContext));
                if(appScope != null) {
                    Map appSettings = appScope.getApplicationSettingsMap();
                    if(appSettings != null) {
                        appSettings.put("CustomSerializerInstance", serializerProxy);
                    }
                }
                return serializerProxy;
            } catch (Throwable rootCause) {
                throw new JaxRsAppEventListener.InvalidSerializerException(serializer, rootCause);
            }
        }
        return null;
    }

    /**
     * Logs the failure and always throws a CFRestException wrapping it, so callers never continue
     * past this call; CFExceptionMapper then builds the response.
     */
    private void handleException(Throwable rootCause) {
        logger.error(rootCause);
        Response.ResponseBuilder serverError = Response.serverError();
        serverError.entity(rootCause.getMessage());
        throw new CFRestException(rootCause);
    }

    /**
     * Keeps the raw body that failed to parse in serializedStr alongside the cause.
     */
    public static class ParseException extends ApplicationException {
        public final String serializedStr;
        public ParseException(String str, Throwable rootCause) {
            super(rootCause);
            this.serializedStr = str;
        }
        /**
         * Drops one trailing period from the cause's message, e.g. "Invalid input." becomes
         * "Invalid input"; a null message stays null.
         */
        public String getRootMessage() {
            String message = rootCause.getMessage();
            if (null != message && message.endsWith(".")) {
                message = message.substring(0, message.length() - 1);
            }
            return message;
        }
    }
}
