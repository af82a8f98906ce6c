/*
 * Adapts the generic service-proxy operations to Apache Axis 1 client stubs. Credentials, proxy
 * settings and timeout are stored on the stub, and operations run through reflective calls whose
 * failures become ServiceInvocationException. SOAP headers and envelopes are read in two ways:
 * instance methods use the stub's most recent Call, so a request must have been sent first, while
 * static methods use the thread's current MessageContext and so work only while an incoming SOAP
 * request is being served. The protected hooks convert ColdFusion values (Array, FastHashtable,
 * QueryTable, XmlNodeList, OleDateTime) into stub types and convert stub results back into Struct,
 * QueryTable and XmlNodeList.
 */
package coldfusion.xml.rpc;

import coldfusion.log.CFLogs;
import coldfusion.runtime.ApplicationException;
import coldfusion.runtime.ArgumentCollection;
import coldfusion.runtime.Array;
import coldfusion.runtime.Cast;
import coldfusion.runtime.ExpressionException;
import coldfusion.runtime.OleDateTime;
import coldfusion.runtime.SOAPFunc;
import coldfusion.runtime.Struct;
import coldfusion.sql.QueryTable;
import coldfusion.util.FastHashtable;
import coldfusion.util.RB;
import coldfusion.util.SoftPool;
import coldfusion.xml.XmlNodeList;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.axis.AxisFault;
import org.apache.axis.MessageContext;
import org.apache.axis.client.Call;
import org.apache.axis.client.Stub;
import org.apache.axis.message.SOAPEnvelope;
import org.apache.axis.message.SOAPHeaderElement;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class Axis1ServiceProxy extends ServiceProxy {
   protected Axis1ServiceProxy(Stub obj, MethodParam mp, SoftPool p) {
      super(obj, mp, p);
   }

   /**
    * The service argument must be an Axis 1 Stub, otherwise the cast throws ClassCastException.
    * The credentials stay on the stub and apply to the calls made through it afterwards.
    */
   public void setUserNameAndPassword(Object service, String username, String password) {
      ((Stub) service).setUsername(username);
      ((Stub) service).setPassword(password);
   }

   /**
    * Host and port are always written to the coldfusion.* stub properties. User and password are
    * written only when a non-empty user name is given, so calling this with an empty user keeps
    * any user and password set earlier.
    */
   public void setProxyAuthentication(Object service, String proxyServer,
                                      String proxyPort, String proxyUser, String proxyPassword) {
      ((Stub) service)._setProperty("coldfusion.proxyHost", proxyServer);
      ((Stub) service)._setProperty("coldfusion.proxyPort", proxyPort);
      if (proxyUser != null && proxyUser.length() > 0) {
         ((Stub) service)._setProperty("coldfusion.proxyUser", proxyUser);
         ((Stub) service)._setProperty("coldfusion.proxyPassword", proxyPassword);
      }
   }

   /**
    * Removes all four properties that setProxyAuthentication may have set, including the user and
    * password.
    */
   public void clearProxyAuthentication(Object service) {
      ((Stub) service).removeProperty("coldfusion.proxyHost");
      ((Stub) service).removeProperty("coldfusion.proxyPort");
      ((Stub) service).removeProperty("coldfusion.proxyUser");
      ((Stub) service).removeProperty("coldfusion.proxyPassword");
   }

   /**
    * The long value is narrowed to int because Stub.setTimeout takes an int.
    */
   public void setTimeOut(Object service, long timeout) {
      ((Stub) service).setTimeout((int) timeout);
   }

   /**
    * Calls the stub's operation method by reflection. Exceptions thrown by the remote call arrive
    * wrapped in InvocationTargetException and are unwrapped here before being reported under the
    * operation name.
    */
   public Object getResult(String name, Object service, Method method, Object[] newargs) throws ServiceInvocationException {
      try {
         return method.invoke(service, newargs);
      } catch (InvocationTargetException ex) {
         Throwable t = ex.getTargetException();
         if (t instanceof AxisFault) {
            // For an AxisFault the report carries the fault's dumpToString text rather than the
            // exception as a cause.
            throw new ServiceInvocationException(name, ((AxisFault)t).dumpToString());
         } else {
            throw new ServiceInvocationException(name, t);
         }
      } catch (Throwable ex) {
         // Reflection failures, such as illegal access or wrong arguments, are also reported as
         // ServiceInvocationException.
         throw new ServiceInvocationException(name, ex);
      }
   }

   /**
    * The header is set on the stub, so it goes out with the stub's later requests. An XmlNodeList
    * value is used through its first node, and any other value is sent as a namespace, name and
    * value header.
    */
   public void addSOAPRequestHeader(String headerNamespace, String headerName,
                                    Object headerValue, boolean mustUnderstand)
           throws Exception {
      Stub webservice = (Stub) getService();
      if (headerValue instanceof XmlNodeList) {
         Node n = ((XmlNodeList) headerValue).getFirstNode();
         // A whole document is unwrapped to its root element, because a header element can only be
         // built from an Element. Any other node type is rejected.
         if (n instanceof Document)
            n = ((Document) n).getDocumentElement();
         if (n instanceof Element) {
            SOAPHeaderElement headerElement = new SOAPHeaderElement((Element) n);
            headerElement.setMustUnderstand(mustUnderstand);
            webservice.setHeader(headerElement);
         } else
            throw new SOAPFunc.XmlNotAnElementException();
      } else {
         // The stub's own namespace, name and value overload is used only when mustUnderstand is
         // false. An explicit SOAPHeaderElement is built when the flag has to be set.
         if (mustUnderstand == false)
            webservice.setHeader(headerNamespace, headerName, headerValue);
         else {
            SOAPHeaderElement headerElement = new SOAPHeaderElement(headerNamespace,
                    headerName,
                    headerValue);
            headerElement.setMustUnderstand(mustUnderstand);
            webservice.setHeader(headerElement);
         }
      }
   }

   /**
    * Reads the request envelope of the last call made through the stub. Before any call _getCall
    * returns null and this method fails. An AxisFault while reading the envelope becomes
    * NoEnvelopeException, and other exceptions become UnableToGetXMLException carrying their
    * toString text.
    */
   public XmlNodeList _getSOAPRequestUsingProxy() {
      try {
         Stub stub = (Stub) getService();
         Call lastCall = stub._getCall();
         if (lastCall == null) {
            throw new SOAPFunc.UnableToGetXMLException("Web service object has not been initialized");
         }

         MessageContext ctx = lastCall.getMessageContext();
         SOAPEnvelope env = ctx.getRequestMessage().getSOAPEnvelope();

         Document doc = env.getAsDocument();
         return new XmlNodeList(doc, true);
      } catch (org.apache.axis.AxisFault axisFault) {
         throw new SOAPFunc.NoEnvelopeException(axisFault.getLocalizedMessage());
      } catch (Exception e) {
         throw new SOAPFunc.UnableToGetXMLException(e.toString());
      }
   }

   public XmlNodeList _getSOAPResponse() throws ExpressionException {
      try {
         Stub stub = (Stub) getService();
         Call lastCall = stub._getCall();
         if (lastCall == null) {
            throw new SOAPFunc.UnableToGetXMLException("Web service object has not been initialized");
         }

         // Unlike the request variant, the response is read straight from the Call rather than
         // through its MessageContext.
         SOAPEnvelope env = lastCall.getResponseMessage().getSOAPEnvelope();

         Document doc = env.getAsDocument();
         return new XmlNodeList(doc, true);
      } catch (org.apache.axis.AxisFault axisFault) {
         throw new SOAPFunc.NoEnvelopeException(axisFault.getLocalizedMessage());
      } catch (Exception e) {
         throw new SOAPFunc.UnableToGetXMLException(e.toString());
      }
   }

   /**
    * Looks the header up in the last response the stub received. A missing header gives an empty
    * string, not null.
    */
   public Object getSOAPResponseHeader(String headerNamespace, String headerName,
                                       boolean asXML) {
      Stub webservice = (Stub) getService();

      SOAPHeaderElement soapHeaderElement = webservice.getResponseHeader(headerNamespace, headerName);
      if (soapHeaderElement == null)
         return "";

      Object value;
      // With asXML the header's string form is parsed again into a ColdFusion XML object.
      // Otherwise its deserialized value is returned.
      if (asXML) {
         String HeaderXMLString = soapHeaderElement.toString();
         value = coldfusion.xml.XmlProcessor.parse(HeaderXMLString, true);
      } else {
         value = soapHeaderElement.getObjectValue();
         // When no typed value is available, the header is read as a String. A failure is reported
         // with the exception's localized message.
         if (value == null) {
            try {
               value = soapHeaderElement.getObjectValue(java.lang.String.class);
            } catch (Exception e) {
               throw new SOAPFunc.UnableToGetHeaderException(headerNamespace, headerName, e.getLocalizedMessage());
            }
         }
      }
      return value;
   }

   /**
    * Reads a header from the incoming request on the server side. It needs a current Axis
    * MessageContext and throws NotInSOAPModeException without one. The return rules match
    * getSOAPResponseHeader: an empty string when the header is missing, parsed XML when asXML is
    * set, and a String fallback otherwise.
    */
   public static Object getSOAPRequestHeader(String headerNamespace, String headerName,
                                             boolean asXML) {
      MessageContext ctx = MessageContext.getCurrentContext();
      if (ctx == null) {
         throw new SOAPFunc.NotInSOAPModeException("getSOAPRequestHeader");
      }

      SOAPHeaderElement soapHeaderElement;
      try {
         SOAPEnvelope env = ctx.getRequestMessage().getSOAPEnvelope();
         soapHeaderElement = env.getHeaderByName(headerNamespace, headerName);
      } catch (org.apache.axis.AxisFault axisFault) {
         throw new SOAPFunc.NoEnvelopeException(axisFault.getLocalizedMessage());
      }

      if (soapHeaderElement == null)
         return "";

      Object value;
      if (asXML) {
         String HeaderXMLString = soapHeaderElement.toString();
         value = coldfusion.xml.XmlProcessor.parse(HeaderXMLString, true);
      } else {
         value = soapHeaderElement.getObjectValue();
         if (value == null) {
            try {
               value = soapHeaderElement.getObjectValue(java.lang.String.class);
            } catch (Exception e) {
               throw new SOAPFunc.UnableToGetHeaderException(headerNamespace, headerName, e.toString());
            }
         }
      }
      return value;
   }

   /**
    * Adds a header to the outgoing response envelope of the request being served. Unlike the
    * client-side addSOAPRequestHeader, an explicit SOAPHeaderElement is always built, so
    * mustUnderstand is set even when false. It returns true on success.
    */
   public static boolean addSOAPResponseHeader(String headerNamespace, String headerName,
                                               Object headerValue, boolean mustUnderstand) {
      MessageContext ctx = MessageContext.getCurrentContext();
      if (ctx == null) {
         throw new SOAPFunc.NotInSOAPModeException("addSOAPResponseHeader");
      }

      SOAPEnvelope env;
      try {
         env = ctx.getResponseMessage().getSOAPEnvelope();
      } catch (AxisFault axisFault) {
         throw new SOAPFunc.NoEnvelopeException(axisFault.getLocalizedMessage());
      }

      try {
         if (headerValue instanceof XmlNodeList) {
            Node n = ((XmlNodeList) headerValue).getFirstNode();
            if (n instanceof Document)
               n = ((Document) n).getDocumentElement();
            if (n instanceof Element) {
               SOAPHeaderElement headerElement = new SOAPHeaderElement((Element) n);
               headerElement.setMustUnderstand(mustUnderstand);
               env.addHeader(headerElement);
            } else
               throw new SOAPFunc.XmlNotAnElementException();
         } else {
            SOAPHeaderElement headerElement =
                    new SOAPHeaderElement(headerNamespace, headerName, headerValue);
            headerElement.setMustUnderstand(mustUnderstand);
            env.addHeader(headerElement);
         }
         return true;
      } catch (Exception e) {
         // Exceptions raised while building or adding the header are reported as
         // UnknownErrorException with their toString text.
         throw new SOAPFunc.UnknownErrorException(e.toString());
      }
   }

   /**
    * True only when a current context exists and it is not a client context, meaning this thread
    * is serving a SOAP request rather than making an outbound call.
    */
   public static boolean _isSOAPRequest() {
      MessageContext ctx = MessageContext.getCurrentContext();
      if (ctx != null && ctx.isClient() == false) {
         return true;
      }
      return false;
   }

   /**
    * Server-side counterpart of _getSOAPRequestUsingProxy. It returns the incoming request
    * envelope of the current context as XML.
    */
   public static XmlNodeList _getSOAPRequest() {
      try {
         MessageContext ctx = MessageContext.getCurrentContext();
         if (ctx == null) {
            throw new SOAPFunc.NotInSOAPModeException("getSOAPRequest");
         }
         SOAPEnvelope env = ctx.getRequestMessage().getSOAPEnvelope();

         Document doc = env.getAsDocument();
         return new XmlNodeList(doc, true);
      } catch (AxisFault axisFault) {
         throw new SOAPFunc.NoEnvelopeException(axisFault.getLocalizedMessage());
      } catch (Exception e) {
         throw new SOAPFunc.UnableToGetXMLException(e.toString());
      }
   }

   /**
    * Converts a map argument into the map type the stub declares. A concrete target class is
    * instantiated, while the Map interface itself or a FastHashtable type gets a HashMap.
    */
   protected Object convertMap(Object obj, Class target_type, Class stubClazz) {
      try {
         Map s;
         if (target_type != Map.class && !FastHashtable.class.isAssignableFrom(target_type))
            s = (Map) target_type.newInstance();
         else
            s = new HashMap();
         Map map = (Map) obj;
         Object val;
         for (Iterator i = map.keySet().iterator(); i.hasNext();) {
            Object key = i.next();
            val = map.get(key);
            // Null entries are put where the map accepts them and silently skipped where it
            // throws.
            if (val == null) {
               try {
                  s.put(key, null);
               } catch (Exception e) {
               }
               continue;
            }
            // Each value is converted against its own runtime class. A null result from
            // convertParam means the original value is kept.
            Object newval = convertParam(val, val.getClass());
            if (newval == null)
               s.put(key, val);
            else
               s.put(key, newval);
         }
         return s;
      } catch (ApplicationException appex) {
         throw appex;
      } catch (Exception ex) {
      }
      return obj;
   }

   /**
    * Turns a map result into a Struct, converting each non-null value with convertResult. A null
    * value is stored only if the Struct accepts it, and a result that is not a Map is returned as
    * is.
    */
   protected Object createStruct(Object retval) {
      Struct s = new Struct();
      if (retval instanceof Map) {
         Map map = (Map) retval;
         Object val;
         for (Iterator i = map.keySet().iterator(); i.hasNext();) {
            Object key = i.next();
            val = map.get(key);
            if (val == null) {
               try {
                  s.put(key, null);
               } catch (Exception e) {
               }
               continue;
            }

            s.put(key, convertResult(val, val.getClass()));
         }
         return s;
      }
      return retval;
   }

   /**
    * An XmlNodeList argument reaches the stub as its first DOM node. Other values are left
    * unchanged.
    */
   protected Object convertXml(Object obj, Class target_type, Class stubClazz) {
      if (obj instanceof XmlNodeList) {
         XmlNodeList nl = (XmlNodeList) obj;
         return nl.getFirstNode();
      }
      return obj;
   }

   /**
    * A DOM Document result is wrapped as an XmlNodeList. Other results pass through.
    */
   protected Object createXmlNodeList(Object retval) {
      if (retval instanceof Document) {
         return new XmlNodeList((Document) retval, true);
      }
      return retval;
   }

   /**
    * Copies the query into a row-major array. QueryTable fields are 1-based, so for 3 rows and 2
    * columns data is 3 by 2 and data[0][0] comes from getField(1, 1).
    */
   protected Object convertQuery(Class target_type, QueryTable query, Class stubClazz) {
      String[] collist = query.getColumnList();

      int count = query.getRecordCount();
      Object[][] data = new Object[count][collist.length];
      for (int i = 0; i < count; i++) {
         for (int j = 0; j < collist.length; j++) {
            data[i][j] = query.getField(i + 1, j + 1);
         }
      }
      // Stubs may declare a DocumentQueryBean instead of a QueryBean; the target type is matched by name.
      if (target_type.getName().indexOf("DocumentQueryBean") != -1) {
         DocumentQueryBean target = new DocumentQueryBean();
         target.setColumnList(collist);
         target.setData(data);
         return target;
      } else {
         QueryBean target = new QueryBean();
         target.setColumnList(collist);
         target.setData(data);
         return target;
      }
   }

   /**
    * The result must be a QueryBean or a DocumentQueryBean, since anything else fails the cast.
    * The row count comes from data.length and each row's width from its own length.
    */
   protected Object createQuery(Object retval) {
      String[] collist;
      Object[][] data;
      if (retval instanceof QueryBean) {
         QueryBean query = (QueryBean) retval;
         collist = query.getColumnList();
         data = query.getData();
      } else {
         DocumentQueryBean query = (DocumentQueryBean) retval;
         collist = query.getColumnList();
         data = query.getData();
      }

      QueryTable table = new QueryTable(data.length, collist);
      for (int i = 0; i < data.length; i++) {
         for (int j = 0; j < data[i].length; j++) {
            // Null cells are skipped and left unset in the table. Other cells are converted by
            // their runtime class.
            if (data[i][j] != null)
               table.setField(i + 1, j + 1, convertResult(data[i][j], data[i][j].getClass()));
         }
      }
      return table;
   }

   /**
    * Axis 1 struct results are returned without further handling.
    */
   public Object handleStruct(Object retval, Class rettype) {
      return retval;
   }

   /**
    * Map conversion is chosen only for FastHashtable or ArgumentCollection values bound for a
    * Map-typed parameter.
    */
   protected boolean isMapType(Object obj, Class target_type) {
      if ((obj instanceof FastHashtable || obj instanceof ArgumentCollection)
              && Map.class.isAssignableFrom(target_type)) {
         return true;
      }
      return false;
   }

   /**
    * Any other Map bound for a non-Map parameter is treated as a component value.
    */
   protected boolean isCFComponent(Object obj, Class target_type) {
      return obj instanceof Map && !Map.class.isAssignableFrom(target_type);
   }

   /**
    * Logs the endpoint address only when web-service logging is enabled. Errors while reading it
    * are swallowed, so logging cannot break the call.
    */
   protected void logInfoMessage() {
      if (CFLogs.WEBSERVICE_LOG.isLoggingEnabled()) {
         try {
            Stub stub = (Stub) getService();
            Object endPointAddress = stub._getProperty(javax.xml.rpc.Stub.ENDPOINT_ADDRESS_PROPERTY);
            CFLogs.WEBSERVICE_LOG.info(RB.getString(this, "Axis1ServiceProxy.usingAxis1", endPointAddress));
         } catch (Throwable t) {
         }
      }
   }

   /**
    * Builds a Java array of the target component type with the same length as the ColdFusion Array
    * and converts element by element. Array.set throws if a converted value still does not fit the
    * component type.
    */
   protected Object convertArray(Class target_type, Array array, Class stubClazz) throws Exception {
      Class type = target_type.getComponentType();
      Object target_array = java.lang.reflect.Array.newInstance(type, array.size());

      int index = 0;
      Iterator e = array.iterator();
      while (e.hasNext()) {
         Object newval;
         Object val = e.next();
         Class newtype = type;
         // For an Object[] target each non-null element is converted toward its own class. For
         // example, a String element stays a String instead of being cast to Object.
         if (type == java.lang.Object.class && val != null)
            newtype = val.getClass();

         if (val instanceof FastHashtable
                 || val instanceof QueryTable
                 || val instanceof XmlNodeList) {
            // Structs, queries and xml are converted directly, without a cast first
            newval = convertParam(val, newtype);
            if (newval == null)
               newval = val;
         } else {
            // Other values are cast first. If the cast throws, convertParam is tried, and if that
            // gives null the raw value is stored.
            try {
               // First cast the value to the type we want
               newval = Cast._cast(val, newtype);
            } catch (Exception ex) {
               newval = convertParam(val, newtype);
               if (newval == null)
                  newval = val;
            }
         }
         java.lang.reflect.Array.set(target_array, index, newval);
         index++;
      }
      return target_array;
   }

   protected boolean isArray(Object obj, Class target_type) {
      return obj instanceof Array && target_type.isArray();
   }

   /**
    * Matches an OleDateTime going to Calendar or to any type Calendar can be assigned to, such as
    * Object.
    */
   protected boolean isDate(Object obj, Class target_type) {
      return obj instanceof OleDateTime && target_type.isAssignableFrom(Calendar.class);
   }

   /**
    * Axis 1 array results are returned without further handling.
    */
   protected Object handleArray(Object retval, Class rettype) {
      return retval;
   }
}
