/*
 * Adapts the generic web-service proxy to Axis2 generated stubs. Client settings such as
 * credentials, timeout, proxy and outgoing headers are written into the stub's ServiceClient
 * options, so they apply to the calls made after them. Stub methods are invoked reflectively, and
 * failures are turned into ServiceInvocationException. Request and response envelopes and their
 * headers are exposed as XmlNodeList, read from the stub's last operation on the client side or
 * from the thread's current MessageContext on the server side. CF structs, queries, arrays and XML
 * are converted by reflection to and from the generated delegate beans, and the input is returned
 * unchanged when a conversion fails.
 */
package coldfusion.xml.rpc;

import coldfusion.filter.FusionContext;
import coldfusion.log.CFLogs;
import coldfusion.runtime.ApplicationException;
import coldfusion.runtime.ArgumentCollection;
import coldfusion.runtime.Cast;
import coldfusion.runtime.OleDateTime;
import coldfusion.runtime.SOAPFunc;
import coldfusion.runtime.Struct;
import coldfusion.sql.QueryTable;
import coldfusion.util.FastHashtable;
import coldfusion.util.RB;
import coldfusion.util.SoftPool;
import coldfusion.xml.XmlNodeList;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.lang.reflect.Array;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Calendar;
import java.util.Iterator;
import java.util.Map;

import javax.xml.namespace.QName;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.stream.XMLStreamException;

import org.apache.axiom.om.OMAbstractFactory;
import org.apache.axiom.om.OMElement;
import org.apache.axiom.om.OMFactory;
import org.apache.axiom.om.OMNamespace;
import org.apache.axiom.soap.SOAP12Constants;
import org.apache.axiom.soap.SOAPEnvelope;
import org.apache.axiom.soap.SOAPFactory;
import org.apache.axiom.soap.SOAPHeader;
import org.apache.axiom.soap.SOAPHeaderBlock;
import org.apache.axis2.AxisFault;
import org.apache.axis2.client.Stub;
import org.apache.axis2.context.MessageContext;
import org.apache.axis2.context.OperationContext;
import org.apache.axis2.transport.http.HttpTransportProperties;
import org.apache.axis2.util.XMLUtils;
import org.apache.axis2.wsdl.WSDLConstants;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Every method here that takes a service Object, and every getService() result, is cast to the
 * Axis2 Stub, so only Stub instances may be passed in.
 */
public class Axis2ServiceProxy extends ServiceProxy {

    /**
     * Hands the stub, method parameter data and pool to ServiceProxy unchanged.
     */
    protected Axis2ServiceProxy(Stub obj, MethodParam mp, SoftPool p) {
        super(obj, mp, p);
    }

    /**
     * The credentials are stored on the stub's shared Options object, so they stay in force for
     * every later call on the same stub until they are overwritten.
     */
    public void setUserNameAndPassword(Object service, String username, String password) {
        HttpTransportProperties.Authenticator auth = new HttpTransportProperties.Authenticator();
        auth.setUsername(username);
        auth.setPassword(password);
        org.apache.axis2.client.Options options = ((org.apache.axis2.client.Stub)service)._getServiceClient().getOptions();
        options.setProperty("_NTLM_DIGEST_BASIC_AUTHENTICATION_", auth);
    }


    /**
     * Invokes the generated stub method with the already converted arguments and returns its raw
     * result; the caller converts it back to a CF value.
     */
    public Object getResult(String name, Object service, Method method,
            Object[] newargs) throws ServiceProxy.ServiceInvocationException {
        try {
            return method.invoke(service, newargs);
        } catch (InvocationTargetException ex) {
            //If it was an AxisFault, throw a ServiceInvocationException with the stack trace as data
            Throwable t = ex.getTargetException();
            // An AxisFault's stack trace, causes included, is passed on as plain text, so the
            // fault detail reaches the caller as a message string rather than as a wrapped cause.
            if (t instanceof AxisFault) {
                StringWriter strWriter = new StringWriter();
                PrintWriter writer = new PrintWriter(strWriter);
                t.printStackTrace(writer);
                throw new ServiceInvocationException(name, strWriter.toString());
            }
            // Any other exception thrown by the stub method is wrapped as the cause.
            throw new ServiceInvocationException(name, t);
        } catch (Throwable ex) {
            // Reflection failures such as a wrong argument count or an inaccessible method end up
            // here, wrapped the same way.
            throw new ServiceInvocationException(name, ex);
        }
    }

    /**
     * Sets the timeout for the webservice client.
     * The way in which this is done is specific to the web services framework.
     */
    public void setTimeOut(Object service, long timeout) {
        // The value is taken as milliseconds and stored on the shared Options, so it also applies
        // to every later call through this stub.
        org.apache.axis2.client.Options options = ((org.apache.axis2.client.Stub)service)._getServiceClient().getOptions();
        options.setTimeOutInMilliSeconds(timeout);
    }


    /**
     * Removes authentication parameters for proxy server.
     */
    public void clearProxyAuthentication(Object service) {

        org.apache.axis2.client.Options options = ((org.apache.axis2.client.Stub)service)._getServiceClient().getOptions();
        // Removes only the "PROXY" property written by setProxyAuthentication and leaves the other
        // options as they are.
        options.getProperties().remove("PROXY");
    }

    /**
     * Sets the authentication parameters for proxy server.
     */
    public void setProxyAuthentication(Object service, String proxyServer, String proxyPort, String proxyUser, String proxyPassword) {

        HttpTransportProperties.ProxyProperties properties = new HttpTransportProperties.ProxyProperties();
        properties.setProxyName(proxyServer);

        // proxyPort must be a decimal integer string, because parseInt throws
        // NumberFormatException on anything else, including null, and in that case no option is
        // changed.
        properties.setProxyPort(Integer.parseInt(proxyPort));
        // Proxy credentials are attached only for a non-empty user name, and the password is then
        // set with it even if it is null.
        if (null != proxyUser && proxyUser.length() > 0) {
            properties.setUserName(proxyUser);
            properties.setPassWord(proxyPassword);
        }
        org.apache.axis2.client.Options options = ((org.apache.axis2.client.Stub)service)._getServiceClient().getOptions();
        // Uses the same "PROXY" key that clearProxyAuthentication removes.
        options.setProperty("PROXY", properties);
    }

    /**
     * Adds a header to the stub's ServiceClient, where it is sent with the calls that follow;
     * there are three paths: XML values go in as elements, plain values without mustUnderstand go
     * in as string headers, and mustUnderstand values go in as header blocks built for the SOAP
     * version in use.
     */
    public void addSOAPRequestHeader(String headerNamespace, String headerName, Object headerValue, boolean mustUnderstand) throws Exception {
        org.apache.axis2.client.Stub webservice = (org.apache.axis2.client.Stub)this.getService();
        // In the XML path the element is sent as it is, so headerNamespace, headerName and
        // mustUnderstand are not used.
        if(headerValue instanceof XmlNodeList) {
            Node n = ((XmlNodeList)headerValue).getFirstNode();
            if(n instanceof Document) {
                // A whole document is reduced to its root element, because only elements can
                // become header blocks.
                n = ((Document)n).getDocumentElement();
            }
            // Text, attribute or other node kinds can't form a header, so they are rejected.
            if(!(n instanceof Element)) {
                throw new SOAPFunc.XmlNotAnElementException();
            }
            OMElement om = XMLUtils.toOM((Element)n);
            webservice._getServiceClient().addHeader(om);
        } else if(!mustUnderstand) {
            // The value is cast to String, so a non-string value here fails with
            // ClassCastException.
            webservice._getServiceClient().addStringHeader(new QName(headerNamespace, headerName), (String)headerValue);
        } else {
            String soapVersionURI =webservice._getServiceClient().getOptions().getSoapVersionURI();
            SOAPFactory soapFactory;
            // Only an explicit SOAP 1.2 envelope namespace selects the 1.2 factory; any other
            // value, including an unset (null) version, falls back to SOAP 1.1.
            if(SOAP12Constants.SOAP_ENVELOPE_NAMESPACE_URI.equals(soapVersionURI))
                soapFactory = OMAbstractFactory.getSOAP12Factory();
            else
                soapFactory = OMAbstractFactory.getSOAP11Factory();
            // No prefix is given, so the factory picks one for the header namespace.
            OMNamespace omNamespace = soapFactory.createOMNamespace(headerNamespace, null);
            SOAPHeaderBlock soapHeaderBlock = soapFactory.createSOAPHeaderBlock(headerName, omNamespace);
            soapHeaderBlock.setMustUnderstand(true);
            // String.valueOf lets any value be used as the text; a null value becomes the text
            // "null".
            soapHeaderBlock.setText(String.valueOf(headerValue));
            webservice._getServiceClient().addHeader(soapHeaderBlock);
        }
    }

    /**
     * Returns the SOAP request this stub sent last, re-parsed into a DOM; it only works after the
     * stub has invoked an operation, since the request is read from the last operation context.
     */
    public XmlNodeList _getSOAPRequestUsingProxy() {
      try {
        org.apache.axis2.client.Stub stub = (org.apache.axis2.client.Stub) this.getService();
        OperationContext lastOperationContext = stub._getServiceClient().getLastOperationContext();
        if(null == lastOperationContext) {
            //If the operationcontext isn't available, then the service hasn't been invoked, so we throw an error.
            throw new SOAPFunc.UnableToGetXMLException("Web service object has not been initialized");
        }
        // On the client, the OUT label is the outgoing request message, not the reply.
        MessageContext messageContext = lastOperationContext.getMessageContext(
             WSDLConstants.MESSAGE_LABEL_OUT_VALUE);
        SOAPEnvelope envelope = messageContext.getEnvelope();
        // The envelope is written to text and parsed again with the doctype-refusing factory, so
        // the result is a standalone W3C document.
        Document dom = convertToDOM(envelope);
        return new XmlNodeList(dom, true);
      } catch (AxisFault axisFault) {
        // No soap envelope available.
        throw new SOAPFunc.NoEnvelopeException(axisFault.getLocalizedMessage());
      } catch (Exception e) {
        throw new SOAPFunc.UnableToGetXMLException(e.toString());
      }
    }

    /**
     * Reads the raw response text stored on the current request's FusionContext rather than
     * anything on the stub, so it reflects the last remote call made in this request.
     */
    public XmlNodeList _getSOAPResponse() throws coldfusion.runtime.ExpressionException {
        try {
            //Get the response from the context.
            String currentSOAPResponse = (String)FusionContext.getCurrent().getCurrentSOAPResponse();
            if(null == currentSOAPResponse) {
                return null; //If there is no response (last invocation was not remote) return null
            }
            DocumentBuilderFactory factory = createDocumentBuilderFactory();
            factory.setNamespaceAware(true);
            // Parsed with the same hardened, namespace-aware factory as convertToDOM, so SOAP
            // prefixes resolve to their namespace URIs.
            Document dom = factory.newDocumentBuilder().parse(new InputSource(new StringReader(currentSOAPResponse)));
            return new XmlNodeList(dom, true);
        } catch (AxisFault axisFault) {
            // No soap envelope available.
            throw new SOAPFunc.NoEnvelopeException(axisFault.getLocalizedMessage());
        } catch (Exception e) {
            throw new SOAPFunc.UnableToGetXMLException(e.toString());
        }
    }

    /**
     * Searches the headers of the reply (the IN message of the stub's last operation) for a block
     * matching both namespace URI and local name; with asXML the block is returned as a DOM
     * wrapped in XmlNodeList, otherwise as its text.
     */
    public Object getSOAPResponseHeader(String headerNamespace, String headerName, boolean asXML) {
        Object value = null;
        try {
            org.apache.axis2.client.Stub stub = (org.apache.axis2.client.Stub)this.getService();
            // On the client side the IN label is the response that was received.
            MessageContext messageContext = stub._getServiceClient().getLastOperationContext().getMessageContext(WSDLConstants.MESSAGE_LABEL_IN_VALUE);
            SOAPEnvelope envelope = messageContext.getEnvelope();
            SOAPHeader header = envelope.getHeader();
            if(null != header) {
                Iterator<SOAPHeaderBlock> allHeaderBlocks = header.examineAllHeaderBlocks();
                // The loop does not stop at the first match, so when several blocks share the
                // namespace and name, the last one wins.
                while(allHeaderBlocks.hasNext()) {
                    SOAPHeaderBlock headerBlock = allHeaderBlocks.next();
                    if(headerNamespace.equals(headerBlock.getNamespace().getNamespaceURI())) {
                        if(headerName.equals(headerBlock.getLocalName())) {
                            if(asXML) {
                                Element dom = XMLUtils.toDOM(headerBlock);
                                value = new XmlNodeList(dom, true);
                            } else {
                                value = headerBlock.getText();
                            }
                        }
                    }
                }
            }
        } catch(Exception e) {
            // Any failure while reading the envelope is reported as the header not being readable,
            // with the underlying message.
            throw new SOAPFunc.UnableToGetHeaderException(headerNamespace, headerName, e.getLocalizedMessage());
        }
        // This check sits outside the try, so a missing header gives its own resource message and
        // is not rewrapped by the catch above.
        if(null == value) {
            throw new SOAPFunc.UnableToGetHeaderException(headerNamespace, headerName, RB.getString(this, "Axis2ServiceProxy.couldNotFindHeader"));
        }
        return value;
    }

    /**
     * Server-side form of the header lookup: it reads the request currently being served from the
     * thread's Axis2 MessageContext, so it only works while a SOAP call is being processed.
     */
    public static Object getSOAPRequestHeader(String headerNamespace, String headerName, boolean asXML) {
        Object value = null;
        MessageContext currentMessageContext = MessageContext.getCurrentMessageContext();
        if(currentMessageContext == null) {
            throw new SOAPFunc.NotInSOAPModeException("getSOAPRequestHeader");
        }
        try {
            // Here the IN label is the incoming client request of the current operation; matching
            // then follows the same last-match-wins loop as getSOAPResponseHeader.
            MessageContext messageContext = currentMessageContext.getOperationContext().getMessageContext(WSDLConstants.MESSAGE_LABEL_IN_VALUE);
            SOAPEnvelope envelope = messageContext.getEnvelope();
            SOAPHeader header = envelope.getHeader();
            if(null != header) {
                Iterator<SOAPHeaderBlock> allHeaderBlocks = header.examineAllHeaderBlocks();
                while(allHeaderBlocks.hasNext()) {
                    SOAPHeaderBlock headerBlock = allHeaderBlocks.next();
                    if(headerNamespace.equals(headerBlock.getNamespace().getNamespaceURI())) {
                        if(headerName.equals(headerBlock.getLocalName())) {
                            if(asXML) {
                                Element dom = XMLUtils.toDOM(headerBlock);
                                value = new XmlNodeList(dom, true);
                            } else {
                                value = headerBlock.getText();
                            }
                        }
                    }
                }
            }
        } catch (AxisFault axisFault) {
            // No soap envelope available.
            throw new SOAPFunc.NoEnvelopeException(axisFault.getLocalizedMessage());
        } catch (Exception e) {
            throw new SOAPFunc.UnableToGetHeaderException(headerNamespace, headerName, e.toString());
        }
        if(null == value) {
            // Static, so the resource bundle is looked up through the class instead of this.
            throw new SOAPFunc.UnableToGetHeaderException(headerNamespace, headerName, RB.getString(Axis2ServiceProxy.class, "Axis2ServiceProxy.couldNotFindHeader"));
        }
        return value;
    }

    /**
     * Server side only: the header is handed to the ResponseHeaders singleton instead of being
     * written into the outgoing envelope here, and true is returned once it is queued.
     */
    public static boolean addSOAPResponseHeader(String headerNamespace, String headerName, Object headerValue, boolean mustUnderstand) {
        MessageContext currentMessageContext = MessageContext.getCurrentMessageContext();
        if(currentMessageContext == null) {
            throw new SOAPFunc.NotInSOAPModeException("addSOAPResponseHeader");
        }
        //The header is collected in ResponseHeaders instead of being added to the response directly.
        ResponseHeaders.getInstance().addResponseHeader(headerNamespace, headerName, headerValue, mustUnderstand);
        return true;
    }
    /**
     * True only when an Axis2 MessageContext is bound to the current thread and it is server side,
     * that is, while this code runs inside an incoming SOAP call.
     */
    public static boolean _isSOAPRequest() {
        MessageContext messageContext = MessageContext.getCurrentMessageContext();
        if(null != messageContext && messageContext.isServerSide()) {
            return true;
        } else {
            //There's no way to find out if it came via SOAP unless this axis context is alive and in server mode, so comming from client-mode =false
            return false;
        }
    }

    /**
     * Returns the whole incoming request envelope of the SOAP call being served, re-parsed into a
     * DOM; outside a SOAP call it raises NotInSOAPModeException.
     */
    public static XmlNodeList _getSOAPRequest() {
        try {
            MessageContext currentMessageContext = MessageContext.getCurrentMessageContext();
            if(currentMessageContext == null) {
                throw new SOAPFunc.NotInSOAPModeException("getSOAPRequest");
            }
            MessageContext messageContext = currentMessageContext.getOperationContext().getMessageContext(WSDLConstants.MESSAGE_LABEL_IN_VALUE);
            SOAPEnvelope envelope = messageContext.getEnvelope();
            Document dom = convertToDOM(envelope);
            return new XmlNodeList(dom, true);
        } catch (AxisFault axisFault) {
            // No soap envelope available.
            throw new SOAPFunc.NoEnvelopeException(axisFault.getLocalizedMessage());
        } catch (Exception e) {
            throw new SOAPFunc.UnableToGetXMLException(e.toString());
        }
    }

    /**
     * Turns a CF map into a generated map bean, either the target's own Axis2 map class or a
     * StructDelegate loaded next to the stub; each key is set as it is and each non-null value
     * goes through convertParam first, and if reflection fails for any other reason the original
     * map is returned unconverted.
     */
    protected Object convertMap(Object obj, Class target_type, Class stubClazz) {
        // To verify that it is not a struct defined in the user side
        // with name Map, ensuring that package is of the right type.
        // If it is not of right type, attempting method involving struct conversion.
        if("org.apache.ws.namespaces.axis2.map".equals((target_type.getPackage() != null ? target_type.getPackage().getName() : ""))) {
            try {
                Object s = target_type.newInstance();
                // The entry type is taken from the array component type of the target's getEntry
                // method, so the adder can be looked up with its exact parameter type.
                Class entryClass = getEntryClass(target_type);
                Method addEntry = target_type.getMethod("addEntry", new Class[] { entryClass });
                Method setKey = entryClass.getMethod("setKey", new Class[] { Object.class });
                Method setValue = entryClass.getMethod("setValue", new Class[] { Object.class });

                Map map = (Map) obj;
                for (Iterator i = map.keySet().iterator(); i.hasNext();) {
                    Object key = i.next();
                    Object val = map.get(key);
                    Object entry = entryClass.newInstance();
                    setKey.invoke(entry, new Object[] { key });
                    if(val != null) {
                        // Each value is converted by its runtime class; when convertParam returns
                        // null (nothing to convert), the raw value is stored instead.
                        Object newval = convertParam(val, val.getClass());
                        if (newval == null)
                            setValue.invoke(entry, new Object[] { val });
                        else
                            setValue.invoke(entry, new Object[] { newval });
                    }
                    else {
                        try {
                            // A null value is passed to the setter as is, and if the setter
                            // rejects it the entry keeps its default value.
                            setValue.invoke(entry, new Object[] { null });
                        }
                        catch(Exception ignored) {
                        }
                    }
                    addEntry.invoke(s, new Object[] { entry });

                }

                return s;
            }
            catch (ApplicationException appex) {
                // Conversion errors raised as ApplicationException by nested conversions are
                // passed on to the caller, while other reflection errors are dropped.
                throw appex;
            }
            catch (Exception ex) {
            }
            return obj;
        }
        //Otherwise converting the map to a struct delegate.
        else {
            try {
                // StructDelegate is generated alongside the stub, so it must come from the stub's
                // class loader and not from this class's.
                target_type = stubClazz.getClassLoader().loadClass(
                        "coldfusion.xml.rpc.xsd.StructDelegate");

                Object s = target_type.newInstance();
                // StructDelegate names its accessors getEntries and addEntries, unlike the Axis2
                // map beans; for example {a:1, b:null} becomes a delegate with entry (a, converted
                // 1) and entry (b, null).
                Method getEntry = target_type.getMethod("getEntries");
                Class returnType = getEntry.getReturnType();
                Class entryClass = returnType.getComponentType();

                Method addEntry = target_type.getMethod("addEntries",
                        new Class[] { entryClass });
                Method setKey = entryClass.getMethod("setKey",
                        new Class[] { Object.class });
                Method setValue = entryClass.getMethod("setValue",
                        new Class[] { Object.class });

                Map map = (Map) obj;
                for (Iterator i = map.keySet().iterator(); i.hasNext();) {
                    Object key = i.next();
                    Object val = map.get(key);
                    Object entry = entryClass.newInstance();
                    setKey.invoke(entry, new Object[] { key });
                    if(val != null) {
                        Object newval = convertParam(val, val.getClass());
                        if (newval == null)
                            setValue.invoke(entry, new Object[] { val });
                        else
                            setValue.invoke(entry, new Object[] { newval });
                    }
                    else {
                        try {
                            setValue.invoke(entry, new Object[] { null });
                        }
                        catch(Exception ignored) {
                        }
                    }

                    addEntry.invoke(s, new Object[] { entry });
                }
                return s;
            }
            catch (ApplicationException appex) {
                throw appex;
            }

            catch (Exception ex) {
            }
            return obj;
        }
    }

    /**
     * Get the class of the Entry parameter of a Struct delegate class.
     * 
     * @param target_type
     *                This is the Struct delegate class.
     * @return This method will return the class of the Entry object of that
     *         struct delegate class.
     * @throws SecurityException
     * @throws NoSuchMethodException
     */
    private Class getEntryClass(Class target_type) throws SecurityException,
            NoSuchMethodException {
        // getEntry is expected to return an array of entry beans, and its component type is the
        // entry class.
        Method getEntry = target_type.getMethod("getEntry");
        Class returnType = getEntry.getReturnType();
        return returnType.getComponentType();
    }
    
    /**
     * Reverse of convertMap for result values: accepts either a bare array of entry beans or a map
     * bean with getEntry, and builds a Struct with converted values; on any failure, including a
     * null retval, the input comes back unchanged.
     */
    protected Object createStruct(Object retval) {
        try {
            if(retval.getClass().isArray()) {
                Struct s = new Struct();
                // For a bare array, the array's own component type is the entry class.
                Class entryClass = retval.getClass().getComponentType();
                createStructFromEntries(s, entryClass, retval);
                return s;
            }
            else {
                Struct s = new Struct();
                Class retType = retval.getClass();
                Class entryClass = getEntryClass(retval.getClass());
    
                Method getEntry = retType.getMethod("getEntry");
    
                Object entries = getEntry.invoke(retval);
    
                createStructFromEntries(s, entryClass, entries);
                return s;
            }
        }
        catch (Exception e) {
            return retval;
        }
    }

    /**
     * Copies each entry's key and converted value into s in array order, so a repeated key keeps
     * the later value; entries must be a non-null array, or Array.getLength throws and
     * createStruct returns its input unchanged.
     */
    private void createStructFromEntries(Struct s, Class entryClass, Object entries)
            throws NoSuchMethodException, IllegalAccessException,
            InvocationTargetException {
        Method getKey = entryClass.getMethod("getKey");
        Method getValue = entryClass.getMethod("getValue");


        int noOfEntries = Array.getLength(entries);

        for (int i = 0; i < noOfEntries; i++) {
            Object entry = Array.get(entries, i);
            Object key = getKey.invoke(entry);
            Object val = getValue.invoke(entry);
            if(val != null) {
                // Values go through convertResult by their runtime class, so nested maps, arrays
                // and XML are turned into CF types as well.
                s.put(key, convertResult(val, val.getClass()));
            }
            else {
                try {
                    // A null value is offered to the Struct as is, and if the Struct refuses it
                    // the key is simply left out.
                    s.put(key, null);
                }
                catch(Exception ignored) {
                }
            }
        }
    }

    /**
     * Converting an XmlNodeList to the matching Axis2 type.
     */
    /** The DOM node (a document gives its root element) as an OM element. */
    private static OMElement convertDOMtoOM(OMFactory fac, Node n) throws Exception {
        return XMLUtils.toOM(n instanceof Document ? ((Document) n).getDocumentElement() : (Element) n);
    }

    /**
     * Puts a CF XML value into the bean the stub expects; Object and XmlNodeList targets get a
     * DocumentDelegate from the stub's loader, OMElement targets get the bare element, and any
     * other target must be a bean with setExtraElement; obj must be an XmlNodeList, and any
     * failure returns it unchanged.
     */
    protected Object convertXml(Object obj, Class target_type, Class stubClazz) {

        OMFactory fac = OMAbstractFactory.getOMFactory();
        // Types are compared by class name, so a class loaded by a different loader still matches.
        if (Object.class.getName().equals(target_type.getName()) || XmlNodeList.class.getName().equals(target_type.getName())) {
            try {
                target_type = stubClazz.getClassLoader().loadClass(
                        "coldfusion.xml.rpc.xsd.DocumentDelegate");
                Object docDelegate = target_type.newInstance();
                Method getDocument = target_type.getMethod("getDocument");
                // The inner document bean type comes from getDocument's return type, which fixes
                // both the setDocument parameter type and the class to instantiate.
                Class returnType = getDocument.getReturnType();
                Method setDocument = target_type.getMethod("setDocument",
                        new Class[] { returnType });
                Object doc = returnType.newInstance();
                Method setExtraElement = returnType.getMethod("setExtraElement", new Class[] { OMElement.class });    
                // Only the first node of the list is sent; a document contributes its root
                // element.
                OMElement element = convertDOMtoOM(fac, ((XmlNodeList) obj).getFirstNode());
                setExtraElement.invoke(doc, new Object[] {
                        element });
                setDocument.invoke(docDelegate, new Object[] { doc });
                return docDelegate;

            }
            catch (Exception e) {
            }
            return obj;
        }
        else if (OMElement.class.getName().equals(target_type.getName())) {
           try{
                           
               return convertDOMtoOM(fac, ((XmlNodeList) obj).getFirstNode());
           }
           catch (Exception e){
               
           }
           return obj;
       }
        else {
            try {
                Object docObject = target_type.newInstance();
                // setting extra element.
                Method setExtraElement = target_type.getMethod("setExtraElement", new Class[] { OMElement.class });    
                OMElement element = convertDOMtoOM(fac, ((XmlNodeList) obj).getFirstNode());
                setExtraElement.invoke(docObject, new Object[] {
                        element });
                return docObject;

            }
            catch (Exception e) {
            }
            return obj;
        }

    }

    /**
     * Gets an XMLDocument object out of the delegate object.
     */
    protected Object createXmlNodeList(Object retval)
    {
        if ("coldfusion.xml.rpc.xsd.DocumentDelegate".equals(retval.getClass().getName()))
        {      
            try
            {
                Method getDocMethod = retval.getClass().getMethod("getDocument");
                // For a DocumentDelegate the extra element itself becomes the document root.
                Object axis2Doc = getDocMethod.invoke( retval );
                Method getExtraEltMethod = axis2Doc.getClass().getMethod("getExtraElement");
                OMElement element = (OMElement) getExtraEltMethod.invoke( axis2Doc );
                Document dom = convertToDOM(element);                
                return new XmlNodeList(dom,true);
                
            }
            catch (Exception e) {
                
            }
        } 
        else if(retval instanceof OMElement)
        {
            try
            {
                OMElement element  = (OMElement) retval;
                // For a bare OMElement or a bean, the wrapper element is dropped and its first
                // child element becomes the document root.
                Document dom = convertToDOM(element.getFirstElement());                
                return new XmlNodeList(dom,true);                
            }
            catch (Exception e) {
                
            }
        }
        else {         
            Class clazz = retval.getClass();
            try {

                Method getExtraEltMethod = clazz.getMethod("getExtraElement");
                OMElement element = (OMElement) getExtraEltMethod.invoke( retval );
                Document dom = convertToDOM(element.getFirstElement());                
                return new XmlNodeList(dom,true);

            }
            catch (Exception e) {

            }
        }
        return retval;
    }

    /**
     * Serializes the OM tree to text and parses it into a namespace-aware DOM; serializeAndConsume
     * does not cache the tree, so the element should not be read again afterwards.
     */
    private static Document convertToDOM(OMElement element)
            throws SAXException, IOException, ParserConfigurationException {
        StringWriter stringWriter = new StringWriter();
        try {
            // If serialization stops with XMLStreamException, the text written so far is still
            // parsed, and a truncated document then fails in parse with SAXException.
            element.serializeAndConsume(stringWriter);
        }
        catch (XMLStreamException xmlStreamException) {
        }
        String response = stringWriter.toString();
        DocumentBuilderFactory factory = createDocumentBuilderFactory();
        factory.setNamespaceAware(true);
        return factory.newDocumentBuilder().parse(new InputSource(new StringReader(response)));
    }

    // SOAP messages carry no DTD, so doctype declarations are refused to keep external entities out.
    private static DocumentBuilderFactory createDocumentBuilderFactory() {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        try {
            // Parsers that don't know this feature throw ParserConfigurationException, which is
            // ignored, and then only the entity setting below applies.
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        }
        catch (ParserConfigurationException ignored) {
        }
        // Entity references are kept as nodes instead of being replaced by their content.
        factory.setExpandEntityReferences(false);
        return factory;
    }

    /**
     * Builds a generated query bean, QueryBean for Object or QueryTable targets, from a
     * QueryTable: the column names go to setColumnList and each row becomes an array-of-object
     * bean in setData; field values are passed as they are, not through convertParam, and any
     * failure returns the query unchanged.
     */
    protected Object convertQuery(Class target_type, QueryTable query, Class stubClazz)
    {
        try  {
            if (target_type == Object.class || target_type == QueryTable.class) {
                target_type = stubClazz.getClassLoader().loadClass(
                        "coldfusion.xml.rpc.xsd.QueryBean");
            }       
            Object returnVal = target_type.newInstance();
            Method setColumnList = target_type.getMethod("setColumnList", new Class[] {String[].class});
            // The row bean class is the component type of the target's getData return type.
            Class arrayOfObjectClazz = getArrayOfObjectClass(target_type);
            int count = query.getRecordCount();
            
            // A one-element array is created only to get the array class, which is needed to look
            // up setData by its exact parameter type.
            Class arrayOfArrayOfObjectClass = Array.newInstance(arrayOfObjectClazz, 1).getClass();
            
            Object data = Array.newInstance(arrayOfObjectClazz, count);
            Method setData = target_type.getMethod("setData", new Class[]{arrayOfArrayOfObjectClass});
            String [] columnList = query.getColumnList();
            setColumnList.invoke(returnVal, new Object[] {columnList});
            Method setArray = arrayOfObjectClazz.getMethod("setArray", new Class[]{Object[].class} );
            for(int i = 0; i < count; i++) {
                Object row = arrayOfObjectClazz.newInstance();
                Object [] rowData = new Object[columnList.length];
                for(int j=0; j < columnList.length ; j++) {
                    // QueryTable rows and columns are 1-based, so the loop shifts both indexes;
                    // with 2 rows and 3 columns, getField(1,1) through getField(2,3) fill two
                    // Object[3] rows.
                    rowData[j] = query.getField(i+1, j+1);
                }
                setArray.invoke(row, new Object[] { rowData });
                Array.set(data, i, row);
            }
            setData.invoke( returnVal, new Object[]{data});
            return returnVal;
        }
        catch(Exception e) {
            
        }
        return query;
    }

    private Class getArrayOfObjectClass(Class target_type)
            throws SecurityException, NoSuchMethodException {
        Method getData = target_type.getMethod("getData");
        Class returnType = getData.getReturnType();
        return returnType.getComponentType();
    }

    /**
     * Rebuilds a QueryTable from a query bean; a null data array gives a table with the columns
     * and zero rows, and any failure returns retval unchanged.
     */
    protected Object createQuery(Object retval) {
        try {

            Method getColumnList = retval.getClass().getMethod("getColumnList");
            String [] collist = (String[]) getColumnList.invoke(retval);

            Method getData = retval.getClass().getMethod("getData");
            Object rawData = getData.invoke(retval);

            int length = 0;
            if(rawData != null)
                length = Array.getLength(rawData);

            // The table is sized to the row count up front, so setField only fills existing rows;
            // for example 2 data rows give rows 1 and 2.
            QueryTable table = new QueryTable(length, collist);
            for(int i=0; i < length; i++) {
                Object rawRowData = Array.get(rawData, i);
                Method getArray = rawRowData.getClass().getMethod("getArray");
                Object rowData[] = (Object []) getArray.invoke(rawRowData);
                for(int j=0; j < rowData.length; j++) {
                    // Null cells are left unset and the others are converted by their runtime
                    // class; each row is expected to have no more values than the column list has
                    // names.
                    if(rowData[j] != null)
                        table.setField(i+1, j+1, convertResult(rowData[j], rowData[j].getClass()));
                }
            }

            return table;
        }
        catch (Exception e) {
        }
        return retval;
    }

    /**
     * Like createStruct but for StructDelegate results, whose accessor is getEntries; a null
     * entries array gives an empty Struct instead of failing, and any reflection failure returns
     * retval unchanged.
     */
    public Object handleStruct( Object retval, Class rettype )
    {
        try
        {
            Struct s = new Struct();

            Method getEntry = retval.getClass().getMethod( "getEntries" );
            Class entryClass = getEntry.getReturnType().getComponentType();
            Method getKey = entryClass.getMethod( "getKey" );
            Method getValue = entryClass.getMethod( "getValue" );

            Object entries = getEntry.invoke( retval );

            if( null != entries )
            {
                int noOfEntries = Array.getLength( entries );

                for( int i = 0; i < noOfEntries; i++ )
                {
                    Object entry = Array.get( entries, i );
                    Object key = getKey.invoke( entry );
                    Object val = getValue.invoke( entry );
                    if( val != null )
                    {
                        s.put( key, convertResult( val, val.getClass() ) );
                    }
                    else
                    {
                        try
                        {
                            s.put( key, null );
                        }
                        catch( Exception ignored )
                        {
                        }
                    }
                }
            }
            return s;
        }
        catch( Exception e )
        {
        }
        return retval;
    }

    /**
     * Map conversion applies only when the value is a FastHashtable or an ArgumentCollection and
     * the target is an Axis2 map bean, Object, or any Map type; for example a FastHashtable aimed
     * at a parameter typed Object qualifies.
     */
    protected boolean isMapType(Object obj, Class target_type) {
        //coldfusion.runtime.SimpleArgumentCollection is a class extending
        //ArgumentCollection and it is used for passing non-java based subclass
        //of ArgumentCollection to the web service
        if ((obj instanceof FastHashtable || obj instanceof ArgumentCollection) &&
                 ("org.apache.ws.namespaces.axis2.map".equals((target_type.getPackage() != null ? target_type.getPackage().getName() : "")) ||
                  target_type.getName().equals(Object.class.getName()) || Map.class.isAssignableFrom(target_type)))
            return true;
        return false;
    }

    /**
     * True for a Map value aimed at a non-Map, non-Object bean, except when the bean is in the
     * Axis2 map package and its simple name starts with "Map"; for example a class named Person in
     * that package still counts, while MapEntry there does not.
     */
    protected boolean isCFComponent(Object obj, Class target_type) {
        return (obj instanceof java.util.Map) && !(Object.class.getName()).equals(target_type.getName())
        && (!Map.class.isAssignableFrom(target_type) && ((!"org.apache.ws.namespaces.axis2.map".equals((target_type.getPackage() != null ? target_type.getPackage().getName() : ""))) || !target_type.getSimpleName().startsWith("Map")));        
    }

    /**
     * Logs the endpoint address only when the web service log is enabled, and any Throwable while
     * reading it is discarded so that logging cannot disturb the call.
     */
    protected void logInfoMessage() {
        if(CFLogs.WEBSERVICE_LOG.isLoggingEnabled()) {
            try {
                org.apache.axis2.client.Stub stub = (org.apache.axis2.client.Stub) getService();
                String endPointAddress = stub._getServiceClient().getOptions().getTo().getAddress();
                CFLogs.WEBSERVICE_LOG.info(RB.getString(this, "Axis2ServiceProxy.usingAxis2", endPointAddress));
            } catch (Throwable t) { }
        }
    }

    /**
     * Copies a CF array into a typed Java array, or into an ArrayDelegate from the stub's loader
     * when the target is Object or a CF array, converting each element on the way.
     */
    protected Object convertArray(Class target_type, coldfusion.runtime.Array array, Class stubClazz) throws Exception {
        // For Object or CF array targets this component type is null, so each element is converted
        // by its own runtime class.
        Class type = target_type.getComponentType();
        Object target_array;
        if ((Object.class.getName()).equals(target_type.getName()) || (coldfusion.runtime.Array.class.getName()).equals(target_type.getName())) {
            target_array = Array.newInstance(Object.class, array.size());
        } else {
            target_array = Array.newInstance(type, array.size());

        }
        int index = 0;
        Iterator e = array.iterator();
        while (e.hasNext()) {
            Object val = e.next();
            Class newtype = type;
            // An Object or null component type gives no useful target, so the element's own class
            // is used instead.
            if ((type == null || type == Object.class) && val != null)
                newtype = val.getClass();
            Object newval;
            if (val instanceof FastHashtable || val instanceof QueryTable ||
                    val instanceof XmlNodeList || val instanceof OleDateTime) {
                // Structs, queries, XML and dates have dedicated conversions, so they skip Cast;
                // when convertParam returns null the raw element is kept.
                if ((newval = convertParam(val, newtype)) == null)
                    newval = val;
            } else {
                try {
                    // Other values are cast to the component type, for example 1 to a String for a
                    // String[] target, and convertParam is tried only when the cast fails.
                    newval = Cast._cast(val, newtype);
                } catch (Exception ex) {
                    if ((newval = convertParam(val, newtype)) == null)
                        newval = val;
                }
            }
            // Array.set throws IllegalArgumentException if the value does not fit the component
            // type, and that error passes to the caller.
            Array.set(target_array, index, newval);
            index++;
        }
        if (Object.class.getName().equals(target_type.getName()) || coldfusion.runtime.Array.class.getName().equals(target_type.getName())) {
            //If the target type is object.class or coldfusion.runtime.Array, then create an ArrayDelegate
            Class arrayDelegate = stubClazz.getClassLoader().loadClass("coldfusion.xml.rpc.xsd.ArrayDelegate");
            Object arrayDelegateInstance = arrayDelegate.newInstance();
            Method setArray = arrayDelegate.getMethod("setArray", new Object[0].getClass());
            // target_array has the static type Object, so invoke passes it as the single setArray
            // argument instead of spreading its elements.
            setArray.invoke(arrayDelegateInstance, target_array);
            return arrayDelegateInstance;
        }
        return target_array;
    }

    protected boolean isArray(Object obj, Class target_type) {
        // Applies only to a CF array aimed at an array, Object or CF array parameter.
        return (obj instanceof coldfusion.runtime.Array) && (target_type.isArray() ||
                Object.class.equals(target_type) || coldfusion.runtime.Array.class.equals(target_type));
    }

    protected boolean isDate(Object obj, Class target_type) {
        // A date qualifies when the target is Calendar or a supertype of it, Object, or
        // OleDateTime or a supertype of it.
        return ((obj instanceof OleDateTime) && (target_type.isAssignableFrom(Calendar.class) ||
            Object.class.equals(target_type) || target_type.isAssignableFrom(OleDateTime.class)));
    }

    /**
     * Unwraps an ArrayDelegate-style result through getArray and converts the array by its own
     * class; a null array gives an empty Object[], and any reflection failure returns retval
     * unchanged.
     */
    protected Object handleArray(Object retval, Class rettype) {
        try {
            Method getArray = retval.getClass().getMethod("getArray");
            Object[] array = (Object[]) getArray.invoke(retval);
            if (null != array) {
                return convertResult(array, array.getClass());
            } else {
                return Array.newInstance(Object.class, 0);
            }
        } catch (Exception e) {
        }
        return retval;
    }
}
