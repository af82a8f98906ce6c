package com.jalvivik.jnbcore.formatters.soap;

import com.jalvivik.jnbcore.CallArgs;
import com.jalvivik.jnbcore.CallbackException;
import com.jalvivik.jnbcore.DebugConstants;
import com.jalvivik.jnbcore.InternalException;
import com.jalvivik.jnbcore.JNBDispatchMap;
import com.jalvivik.jnbcore.JNBObjID;
import com.jalvivik.jnbcore.JNBVoidResult;
import com.jalvivik.jnbcore.MessageKeys;
import com.jalvivik.jnbcore.Messages;
import com.jalvivik.jnbcore.ObjectRegistry;
import com.jalvivik.jnbcore.formatters.Formatter;
import com.jalvivik.jnbcore.formatters.SerializationException;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Templates;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

/**
 * Formatter that reads and writes SOAP messages.
 */
public class SOAPFormatter 
  implements Formatter, 
	     DebugConstants,
	     SOAPNamespaceConstants,
	     MessageKeys {

  /**
   * Shared factory configured once in the constructor; every builder this formatter uses, pooled
   * or fresh, comes from it, so the settings below apply to both parsing and document creation.
   */
  private DocumentBuilderFactory dbf;
  /**
   * Holds idle builders for parsing incoming messages; output documents are built from fresh
   * builders instead.
   */
  private DocumentBuilderPool    dbPool;
  /** 
   * Name of the method called by the last call to 
   * deserializeCall(). generateSOAPResponse() needs this to generate
   * the correct element name in the response element.
   */
  private String calledMethod = null;
  
  /** 
   * Templates object used to transform a DOM tree to a byte stream.
   */
  private static Templates templates = null;

  /** 
   * TransformerConfigurationException thrown when intializing
   * <CODE>templates</CODE>, if any.
   * 
   * @see #templates
   * @see #serializeCall
   */
  private static TransformerConfigurationException templateError = null;
  static {
    // A stylesheet that fails to compile must not stop the class from loading; the error is kept
    // here and rethrown by each serialize method.
    try {
      setupTemplates();
    } catch (TransformerConfigurationException tce) {
      templateError = tce;
    }
  }
  
  /**
   * Initialize the <CODE>templates</CODE> value. This is called only once during static initialization of SOAPFormatter. Its purpose is to allow us to catch TransformerConfigurationExceptions during static initialization without having to wrap the entire SOAPFormatter in a try block.
   */
  private static synchronized void setupTemplates() 
    throws TransformerConfigurationException {
    // Makes a repeated call a no-op once templates is set.
    if (templates != null) {
      return;
    }

    // output.xslt is loaded through this class's loader; all three serialize methods write their
    // DOM through it, so it decides the bytes sent.
    InputStream xformStream = SOAPFormatter.class.getClassLoader().
      getResourceAsStream("output.xslt");
    StreamSource stylesource = new StreamSource(xformStream);
    TransformerFactory tf = TransformerFactory.newInstance();
    templates = tf.newTemplates(stylesource);
  }

  public SOAPFormatter() {
    super();
    dbf = DocumentBuilderFactory.newInstance();
    dbf.setValidating(false);
    dbf.setIgnoringComments(true);
    dbf.setIgnoringElementContentWhitespace(true);
    dbf.setCoalescing(true);
    dbf.setExpandEntityReferences(true);
    // Namespace awareness is required: deserializeException matches children by getLocalName(),
    // which is null for nodes built without it.
    dbf.setNamespaceAware(true);
    // refuse external entities and external DTDs in incoming messages
    try {
      // All three features share one try, so if an earlier setFeature throws, the later ones are
      // skipped and the parser keeps its defaults for them.
      dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
      dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
      dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
    } catch (ParserConfigurationException e) {
      // the parser does not support these features
    }
    dbPool = new DocumentBuilderPool();
  }
  
  /**
   * Serialize a method call to a clr client.
   *
   * @param args map of key/value pairs indicating the method name and arguments.
   */
  public void serializeCall(OutputStream os, 
			    HashMap args) 
    throws SerializationException{
    try {
      // A fresh builder, not one from dbPool, so building output never takes builders away from
      // deserializeCall.
      Document newDoc  = dbf.newDocumentBuilder().newDocument();
      
      Element envelopeEl = newSoapEnvelope (newDoc, false, true);
      Element bodyEl = newDoc.createElementNS(NS_SOAP_ENV, 
						  "SOAP-ENV:Body");
      newDoc.appendChild(envelopeEl);
      envelopeEl.appendChild(bodyEl);
      
      newSoapCallElement(newDoc, bodyEl, args);
      
      try {
	if (templateError != null) {
	  // This is ok *only* as long as setupTemplates is only called
	  // *once* in static initialization, after which templateError
	  // is set if there is an XSLT problem.  If we wanted to 
	  // allow retries, we would have to initialize this value in 
	  // the constructor.
	  throw templateError;
	}
	// A new Transformer per call: a Templates object may be shared between threads, a Transformer
	// may not.
	Transformer transformer = templates.newTransformer();
	transformer.transform(new DOMSource(newDoc), new StreamResult(os));
	  
      } catch (TransformerException e){
	throw new SerializationException(Messages.getString("SOAPFORMATTER_SERIALIZECALL_1")+ 
					 " " + e, e);
      }
    } catch (ParserConfigurationException e) {
      throw new SerializationException("ParserConfigurationException: " + 
				       e.getMessage(), e);
    }
  } 

  // helper function to generate the soap element for a call.  This is
  // the element that has the actual elements for all the method
  // arguments as children.
  // 
  public Element newSoapCallElement(Document doc, Element parent, HashMap args)
    throws SOAPException {
    
    // first let's grab the methodName...
    String methodName = (String) args.get("targetMethodName");

    // and create the child element that will contain all the args:
    Element soapCallElement = 
      doc.createElementNS("http://schemas.microsoft.com/clr/nsassem/com.jalvivik.jnbcore.IJNBDotNetDispatcher/JNBShare",
			  "i2:" + methodName);
    // The call element's namespace literal equals NS_I2_DOTNET, the value bound to the i2 prefix
    // when newSoapEnvelope gets isDotNetDispatcher true.
    parent.appendChild(soapCallElement);
			  
    // Then, let's iterate over the actual arguments, serializing
    // them, and dropping the serialized versions into the appropriate,
    // new elements that we create for each argument to the call.
    String[] argNames = JNBDispatchMap.getJ2NArgName((Integer)args.get("targetMethodID"));

    String fieldName;
    Object fieldValue;
    Element argEl;
    SOAPSerializer argsSer = new SOAPSerializer(doc, parent);
    // One counter for all arguments, so each serialize call continues the numbering where the
    // previous one stopped.
    MutableInteger attributeCounter = new MutableInteger(3);
    for (int i = 0; i < argNames.length; i++) {
      fieldName = argNames[i];
      fieldValue = args.get(fieldName);
      argEl = doc.createElement(fieldName);
      soapCallElement.appendChild(argEl);
      // Only arguments named "signature" or "indexSignature" get the final flag set to true.
      argsSer.serialize(fieldValue, argEl, attributeCounter, fieldName.equals("signature") || fieldName.equals("indexSignature"));  
    }
    return soapCallElement;
  }
  
  /**
   * Serialize the result of a method call.
   *
   * @param result Object containing the result to serialize.
   */
  public void serializeResult(OutputStream os, 
			      int methodID, 
			      int flags, 
			      Object result, 
			      boolean needsFormat) 
    throws SerializationException {
    // The response element name depends on calledMethod, set by the last deserializeCall on this
    // instance, so a call must be read before its result is written.
    Document newDoc = generateSOAPResponse(result);
    try {
      if (templateError != null) {
	throw templateError;
      }
      Transformer transformer = templates.newTransformer();
      transformer.transform(new DOMSource(newDoc), new StreamResult(os));
      
    } catch (TransformerException e){
      throw new SerializationException(Messages.getString("SOAPFORMATTER_SERIALIZECALL_1")+ 
				       " " + e, e);
    }
  }

  /**
   * Serialize an exception as a SOAP fault.
   *
   * @param t Throwable containing the exception to serialize.
   */
  public void serializeException(OutputStream os, 
				 Throwable t) 
    throws SerializationException {
    Document newDoc = generateSOAPFault(t);
    try {
      if (templateError != null) {
	throw templateError;
      }
      Transformer transformer = templates.newTransformer();
      transformer.transform(new DOMSource(newDoc), new StreamResult(os));
      
    } catch (TransformerException e){
      throw new SerializationException(Messages.getString("SOAPFORMATTER_SERIALIZEEXCEPTION_1") + 
				       " " + e, e);
    }
  }

  public CallArgs deserializeCall(InputStream is) 
    throws SerializationException, 
	   InterruptedIOException, 
	   CallbackException{
    DocumentBuilder parser = null;
    try {
      parser = dbPool.getDocumentBuilder();
      Document soapDocument = parser.parse(is);
      return getCallArgs(soapDocument);
    } catch (InterruptedIOException iioe) {
      // Rethrown unwrapped so callers see the interruption itself; the IOException catch below
      // would otherwise wrap it.
      throw iioe;
    } catch (IOException ioe) {
      throw new SerializationException("IOException: " + 
				       ioe.getMessage(), ioe);
    } catch (SAXException saxe) {
      throw new SerializationException("SAXException: " + 
				       saxe.getMessage(), saxe);
    } catch (ParserConfigurationException pce) {
      throw new SerializationException("ParserConfigurationException: " + 
					       pce.getMessage(), pce);
    } finally {
      // The builder goes back to the pool on success and failure alike; it is null only if
      // getDocumentBuilder itself threw.
      if (parser != null) {
	dbPool.releaseDocumentBuilder(parser);
      }
    }
  }

  private CallArgs getCallArgs(Document soapDocument) 
    throws SerializationException, CallbackException {
    // Ids are gathered from the whole document, so an href="#id" can point to an element anywhere,
    // not just inside the call element.
    Hashtable idMap = new Hashtable();
    getIdMap(soapDocument.getDocumentElement(), idMap);
    
    SOAPEnvelopeElement soapEnvelope = 
      new SOAPEnvelopeElement(soapDocument);
    
    SOAPBodyElement soapBody =
      new SOAPBodyElement(soapEnvelope);
    
    /* start reading the soap DOM tree based on the SOAP Call element */
    SOAPCallElement soapCallElement = new SOAPCallElement(soapDocument, soapBody);

    try {
      soapCallElement.getArguments(idMap);
    } catch (InternalException ie) {
      throw new SerializationException("InternalException: " + 
				       ie.getMessage(), ie);
    }
    // Kept for generateSOAPResponse, which makes this instance stateful between reading a call and
    // writing its reply.
    calledMethod = soapCallElement.getCalledMethod();
     
    soapCallElement.setArg("targetMethodID", 
			   JNBDispatchMap.getMethodIDasInteger(calledMethod)
			   );
    soapCallElement.setArg("isThreadTrue", new Boolean(false));

    return soapCallElement;
  }

  /**
   * Populate a table with Elements that have id attributes.
   *
   * @param e the element to check.
   * @param map the table to put the results into.
   */

  private void getIdMap(Element e, Hashtable map) {
    Node next;
    Element nextEl;
    String idValue = e.getAttribute("id");
    if (idValue!=null && idValue.length() != 0) {
      // An element without an id is skipped; for a duplicate id the element met later in document
      // order replaces the earlier one.
      map.put(idValue, e);
    }
    next = e.getFirstChild();
    // Recursion depth follows the element nesting depth of the message.
    while (next != null) {
      if (next.getNodeType() == Node.ELEMENT_NODE) {
	nextEl = (Element)next;
	getIdMap(nextEl, map);
      }
      next = next.getNextSibling();
    } 
  }

  public Object deserializeResponse(InputStream is) 
    throws SerializationException, 
	   InterruptedIOException{

    Object o = null;
    DocumentBuilder parser = null;
    try {
      parser = dbPool.getDocumentBuilder();

      Document soapDocument = parser.parse(is);
      SOAPEnvelopeElement soapEnvelope = 
	new SOAPEnvelopeElement(soapDocument);

      SOAPBodyElement soapBody =
	new SOAPBodyElement(soapEnvelope);

      // The first non-text child of the body decides: a name ending in "Response" is a result,
      // anything else is read as a fault.
      Element topLevelElement = soapBody.getFirstNonTextChild();
      if (isResult(topLevelElement)) {
	o = deserializeResult(topLevelElement,
			      soapDocument, soapBody);
      } else {
	o = deserializeException(topLevelElement,
				 soapDocument, soapBody);
      }	
    } catch (InterruptedIOException iioe) {
      throw iioe;
    } catch (IOException ioe) {
      throw new SerializationException("IOException: " + 
				       ioe.getMessage(), ioe);
    } catch (SAXException saxe) {
      throw new SerializationException("SAXException: " + 
				       saxe.getMessage(), saxe);
    } catch (ParserConfigurationException pce) {
      throw new SerializationException("ParserConfigurationException: " + 
					       pce.getMessage(), pce);
    } finally {
      if (parser != null) {
	dbPool.releaseDocumentBuilder(parser);
      }
    }
    return o;
  }

  private boolean isResult(Element e) {
    // getNodeName includes the prefix, but only the suffix is checked, e.g. "i2:fooResponse"
    // matches.
    if (e.getNodeName().endsWith("Response")) {
      return true;
    } else {
      return false;
    }
  }

  private Object deserializeResult(Element responseElement, 
				   Document doc,
				   SOAPBodyElement body) 
    throws SerializationException {
    Hashtable idMap = new Hashtable();
    getIdMap(doc.getDocumentElement(), idMap);

    Element e = null;
    // Only the first element child is deserialized; a response with no element child means a void
    // result.
    Node n = responseElement.getFirstChild();
    while (n != null) {
      if (n.getNodeType() == Node.ELEMENT_NODE) {
	e = (Element)n;
	break;
      }
      n = n.getNextSibling();
    }
    if (e != null) {
      return new SOAPDeserializer(doc, body).deserialize(e, idMap);
    } else {
      return new JNBVoidResult();
    }
  }

  // Deserializes a SOAP fault: finds the <detail> child of the fault
  // (following its href reference if it has one), then deserializes
  // the <exception> element inside it.
  private Object deserializeException(Node exceptionNode, 
				      Document doc, 
				      SOAPBodyElement body) 
    throws SerializationException {
    Hashtable idMap = new Hashtable();
    getIdMap(doc.getDocumentElement(), idMap);

    Element detailElement = null, e = null;
    Node n = exceptionNode.getFirstChild();

    while (n != null) {
      // get the detail element of the fault
      if (n.getNodeType() == Node.ELEMENT_NODE && n.getLocalName().equals("detail")){
	detailElement = (Element)n;
	if (detailElement.hasAttribute("href")) {
	  String idString = detailElement.getAttribute("href");
	  // "#ref-5" becomes "ref-5"; an id without the leading '#' is used as is.
	  if (idString.charAt(0) == '#') {
	    idString = idString.substring(1);
	  }
	  detailElement = (Element) idMap.get(idString);
	}

	Node k;
	for (k = detailElement.getFirstChild(); k!=null; ) {
	  // get the exception element inside the detail
	  if (k.getNodeType() == Node.ELEMENT_NODE && k.getLocalName().equals("exception")) {
	    e = (Element)k;
	    break;
	  }
	  k = k.getNextSibling();
	}
	// k is null only when the loop ran past the last child without finding an exception element.
	if (k == null) {
	  throw new SOAPException(Messages.getString("SOAPFORMATTER_DESERIALIZEEXCEPTION_1"));
	}
	break;
      }
      n = n.getNextSibling();
    }

    if (detailElement == null) {
      throw new SOAPException(Messages.getString("SOAPFORMATTER_DESERIALIZEEXCEPTION_2"));
    }
    Object exception = new SOAPDeserializer(doc, body).deserialize(e, idMap);
    // an internal fault has no exception object, only its fault string
    return exception != null ? exception : new com.jalvivik.jnbcore.JNBInternalException(
      ((Element) exceptionNode).getElementsByTagName("faultstring").item(0).getTextContent(), null);
  }

  /**
   * Utility method to generate SOAP envelope and set up the namespace
   * attributes
   * @param doc owner document of the envelope
   */
  private static Element newSoapEnvelope(Document doc, 
					 boolean generateExceptionElement, 
					 boolean isDotNetDispatcher) {

    // Prefixes are bound by plain xmlns:* attributes; the prefixed element names created elsewhere
    // in this class rely on these declarations.
    Element envelope = doc.createElementNS(NS_SOAP_ENV, "SOAP-ENV:Envelope");
    // Namespace attributes on envelope element
    envelope.setAttribute("xmlns:SOAP-ENV", NS_SOAP_ENV);
    envelope.setAttribute("xmlns:xsi", NS_XSI);
    envelope.setAttribute("xmlns:xsd", NS_XSD);
    envelope.setAttribute("xmlns:SOAP-ENC", NS_SOAP_ENV_ENCODINGSTYLE);
    envelope.setAttribute("xmlns:clr", NS_CLR);

    // Outgoing calls bind i2 to the .NET dispatcher interface namespace; responses and faults bind
    // it to NS_I2.
    if (isDotNetDispatcher) {
      envelope.setAttribute("xmlns:i2", NS_I2_DOTNET);
    } else {
      envelope.setAttribute("xmlns:i2", NS_I2);
    }
    envelope.setAttribute("xmlns:a3", NS_A3);
    envelope.setAttribute("xmlns:a2", NS_A2);
    // For faults a1 names the formatter namespace, since the detail element is typed
    // "a1:ServerFault".
    if (generateExceptionElement) {
      envelope.setAttribute("xmlns:a1", NS_A1_EXCEPTION);
    } else {
      envelope.setAttribute("xmlns:a1", NS_A1_JNBCORE);
    }
    return envelope;
  }

  private Document generateSOAPResponse(Object response) 
    throws SerializationException {
    try {
      Document doc = dbf.newDocumentBuilder().newDocument();
      
      Element envelope = newSoapEnvelope(doc, false, false);
      Element body = doc.createElementNS(NS_SOAP_ENV, "SOAP-ENV:Body");

      doc.appendChild(envelope);
      envelope.appendChild(body);
      
      // SOAPACTION_PREFIX1 + SOAPACTION_MIDDLE spells out NS_I2, the i2 binding made by
      // newSoapEnvelope(doc, false, false).
      Element responseElement = doc.createElementNS(SOAPACTION_PREFIX1 + SOAPACTION_MIDDLE, 
						"i2:" + calledMethod +"Response");
      body.appendChild(responseElement);
      // A void result yields an empty response element with no return child, which
      // deserializeResult reads back as JNBVoidResult.
      if (!(response instanceof JNBVoidResult)) {
	Element returnElement = doc.createElement("return");
	responseElement.appendChild(returnElement);
	
	SOAPSerializer rs = new SOAPSerializer(doc, body);
	try {
	  rs.serialize(response, returnElement, new MutableInteger(4));
	}
	catch (SOAPException e) {
	  throw new SerializationException ("SOAPException: " + e.getMessage(), e);
	}
      }
      
      return doc;
      
    } catch (ParserConfigurationException e) {
      throw new SerializationException("ParserConfigurationException: " + 
					       e.getMessage(), e);
    }
  }

  /**
   * Generate a SOAP Fault document from a Throwable
   * @param t Throwable to be serialized.
   */

  public Document generateSOAPFault(Throwable t) 
    throws SerializationException {
    Throwable exception;
    String exceptionTypeName = "";
    String exceptionMessage = "";
    int faultType; // 0 for internal faults, 1 for exceptions thrown by the invoked method
    try {
      // Only exceptions thrown by the invoked method, unwrapped from InvocationTargetException,
      // become faultType 1 and get a JNBException body; all others are internal faults carrying a
      // type name and message in the detail.
      if (t instanceof InvocationTargetException) {
	exception = ((InvocationTargetException)t).getTargetException();
	exceptionMessage = Messages.getString("SOAPFORMATTER_GENERATESOAPFAULT_1");
	faultType = 1;
      } else if (t instanceof InternalException) {
	exception = t;
	exceptionTypeName = Messages.getString("SOAPFORMATTER_GENERATESOAPFAULT_2");
	exceptionMessage = exceptionTypeName + ": " + exception.getMessage();
	faultType = 0;
      } else if (t instanceof SOAPException) {
	exception = t;
	exceptionTypeName = Messages.getString("SOAPFORMATTER_GENERATESOAPFAULT_3");
	exceptionMessage = exceptionTypeName + ": "+ exception.getMessage();
	faultType = 0;
      } else {
	exception = t;
	exceptionTypeName = Messages.getString("SOAPFORMATTER_GENERATESOAPFAULT_2");
	exceptionMessage = exceptionTypeName + ": " + exception.toString();
	faultType = 0;
      }
      String innerClassName = exception.getClass().getName();
      JNBObjID exceptionID = ObjectRegistry.getObjectID(exception);
      
      StringWriter stackString = new StringWriter();
      PrintWriter pw = new PrintWriter(stackString);
      // This one trace text fills both StackTraceString and innerStackTrace below.
      exception.printStackTrace(pw);
      
      Document doc = dbf.newDocumentBuilder().newDocument();
      
      // First, let's create the fault element on the first of our two
      // trees.
      Element envelope = newSoapEnvelope(doc, true, false);
      Element body = doc.createElementNS(NS_SOAP_ENV, "SOAP-ENV:Body");
      
      doc.appendChild(envelope);
      envelope.appendChild(body);
      
      Element faultElement = doc.createElementNS(NS_SOAP_ENV, 
						 "SOAP-ENV:Fault");
      // The ref ids are fixed; the detail's exception href="#ref-5" points to the a3:JNBException
      // added later as a sibling of the fault, the same href form deserializeException resolves
      // through the id map.
      faultElement.setAttribute("id", "ref-1");
      body.appendChild(faultElement);
      
      Element el;
      el = doc.createElement("faultcode");
      el.setAttribute("id", "ref-2");
      el.appendChild(doc.createTextNode("SOAP-ENV:Server"));
      faultElement.appendChild(el);
      
      
      el = doc.createElement("faultstring");
      el.setAttribute("id", "ref-3");
      el.appendChild(doc.createTextNode(exceptionMessage));
      faultElement.appendChild(el);
      
      el = doc.createElement("detail");
      el.setAttribute("xsi:type", "a1:ServerFault");
      faultElement.appendChild(el);
      
      Element dEl; // Used for children of the detail element.
      
      dEl = doc.createElement("exceptionType");
      // exceptionTypeName stays "" for faultType 1, so the text branch is taken only for internal
      // faults.
      if (faultType == 0 && exceptionTypeName != null) {
	dEl.appendChild(doc.createTextNode(exceptionTypeName)); 
      } else {
	// xsi:null="1" marks the field as null rather than empty.
	dEl.setAttribute("xsi:null", "1");
      }
      el.appendChild(dEl);
      
      dEl = doc.createElement("message");
      if (faultType != 0) {
	dEl.setAttribute("xsi:null", "1");
      } else {
	dEl.appendChild(doc.createTextNode(exceptionMessage));
      }
      el.appendChild(dEl); 
      
      dEl = doc.createElement("stackTrace");
      dEl.setAttribute("xsi:null", "1");
      el.appendChild(dEl);
      
      dEl = doc.createElement("exception");
      if (faultType != 0) {
	dEl.setAttribute("href", "#ref-5");
	el.appendChild(dEl);
	
	// Appended to the body after the fault, so the fault stays the body's first child, which
	// deserializeResponse takes as the top-level element.
	el = doc.createElementNS(NS_A3, "a3:JNBException");
	el.setAttribute("id", "ref-5");
	body.appendChild(el);
	
	dEl = doc.createElement("objID");
	dEl.appendChild(doc.createTextNode(exceptionID.toString()));
	el.appendChild(dEl);
	
	if (innerClassName != null) {
	  dEl = doc.createElement("innerClassName");
	  dEl.setAttribute("id", "ref-6");
	  dEl.appendChild(doc.createTextNode(innerClassName));
	  el.appendChild(dEl);
	}
	
	dEl = doc.createElement("ClassName");
	dEl.setAttribute("id", "ref-7");
	dEl.appendChild(doc.createTextNode("com.jalvivik.jnbcore.JNBException"));
	el.appendChild(dEl);
	
	dEl = doc.createElement("Message");
	dEl.setAttribute("id", "ref-8");
	dEl.appendChild(doc.createTextNode("Error in the application."));
	el.appendChild(dEl);
	
	dEl = doc.createElement("InnerException");
	dEl.setAttribute("xsi:null", "1");
	el.appendChild(dEl);
	
	dEl = doc.createElement("HelpURL");
	dEl.setAttribute("xsi:null", "1");
	el.appendChild(dEl);
	
	dEl = doc.createElement("StackTraceString");
	dEl.setAttribute("id", "ref-9");
	dEl.appendChild(doc.createTextNode(stackString.toString()));
	el.appendChild(dEl);
	
	dEl = doc.createElement("innerStackTrace");
	dEl.setAttribute("id", "ref-12");
	dEl.appendChild(doc.createTextNode(stackString.toString()));
	el.appendChild(dEl);
	
	dEl = doc.createElement("RemoteStackTraceString");
	dEl.setAttribute("xsi:null", "1");
	el.appendChild(dEl);
	
	dEl = doc.createElement("RemoteStackIndex");
	dEl.appendChild(doc.createTextNode("0"));
	el.appendChild(dEl);
	
	dEl = doc.createElement("ExceptionMethod");
	dEl.setAttribute("xsi:null", "1");
	el.appendChild(dEl);
	
	dEl = doc.createElement("HResult");
	dEl.appendChild(doc.createTextNode("-2146232832"));
	el.appendChild(dEl);
	
	dEl = doc.createElement("Source");
	dEl.setAttribute("id", "ref-11");
	dEl.appendChild(doc.createTextNode("JNBShare"));
	el.appendChild(dEl);
      } else {
	dEl.setAttribute("xsi:null", "1");
	el.appendChild(dEl);
      }
      
      return doc;
    } catch (ParserConfigurationException e) {
      throw new SerializationException("ParserConfigurationException: " + 
					       e.getMessage(), e);
    }
  }	
  
  /**
   * A DocumentBuilder must not parse on two threads at once, so each parse takes one exclusively
   * and returns it; at most MAX_POOL idle builders are kept. Non-static so it can use the outer
   * dbf.
   */
  private class DocumentBuilderPool {
    private static final int MAX_POOL = 5;
    private Vector thePool;
    
    public DocumentBuilderPool() {
      super();
      thePool = new Vector();
    }
    
    public DocumentBuilder getDocumentBuilder() 
      throws ParserConfigurationException {
      synchronized (thePool) {
	if (thePool.size() != 0) {
	  return (DocumentBuilder)thePool.remove(0);
	}
      }
      // Built outside the lock, so creating a builder never blocks other threads taking or
      // returning one.
      return dbf.newDocumentBuilder();
    }
    
    public void releaseDocumentBuilder(DocumentBuilder db) {
      synchronized (thePool) {
	// A builder returned while the pool is full is dropped.
	if (thePool.size() < MAX_POOL) {
	  thePool.add(db);
	}
      }
    }
  }

}
