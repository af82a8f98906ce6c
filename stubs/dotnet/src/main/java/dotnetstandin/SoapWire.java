package dotnetstandin;

import com.jalvivik.jnbcore.JNBArrayWrapper;
import com.jalvivik.jnbcore.JNBDispatchMap;
import com.jalvivik.jnbcore.JNBDotNetObjID;
import com.jalvivik.jnbcore.JNBVoidResult;
import com.jalvivik.jnbcore.formatters.soap.SOAPDeserializer;
import com.jalvivik.jnbcore.formatters.soap.SOAPFormatter;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The SOAP format of the .NET side of the stand-in (part of the DotNetSideStandIn stand-in). The
 * arguments are read with the bridge's own SOAPDeserializer and replies written with its
 * SOAPFormatter; the SOAP classes the deserializer needs are package-private, so they are made
 * through reflection.
 */
final class SoapWire {
	static final class Reply {
		byte[] body;
		boolean fault;
	}

	private static final String ENCODING = "http://schemas.xmlsoap.org/soap/encoding/";
	private final DotNetSideStandIn side;
	/** The callback arguments of the request, under the ids below 0 that stand for them. */
	private final Map<Long, DotNetSideStandIn.CallbackRef> callbacks = new HashMap<>();

	SoapWire(DotNetSideStandIn side) {
		this.side = side;
	}

	Reply handle(byte[] request) throws Exception {
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		dbf.setNamespaceAware(true);
		Document doc = dbf.newDocumentBuilder().parse(DotNetSideStandIn.bytes(request));
		// the Java side leaves the encoding style out of its envelope; the SOAP classes ask for it
		doc.getDocumentElement().setAttribute("SOAP-ENV:encodingStyle", ENCODING);
		Class<?> envelopeClass = Class.forName("com.jalvivik.jnbcore.formatters.soap.SOAPEnvelopeElement");
		Class<?> bodyClass = Class.forName("com.jalvivik.jnbcore.formatters.soap.SOAPBodyElement");
		Object envelope = accessible(envelopeClass.getDeclaredConstructor(Document.class)).newInstance(doc);
		Object body = accessible(bodyClass.getDeclaredConstructor(envelopeClass)).newInstance(envelope);
		SOAPDeserializer deserializer = accessible(SOAPDeserializer.class.getConstructor(Document.class, bodyClass))
			.newInstance(doc, body);
		readCallbacks(doc);
		Hashtable idMap = new Hashtable();
		collectIds(doc.getDocumentElement(), idMap);

		Element call = (Element) accessible(bodyClass.getDeclaredMethod("getFirstNonTextChild")).invoke(body);
		String method = call.getLocalName();
		Map<String, Object> args = new HashMap<>();
		for (Node n = call.getFirstChild(); n != null; n = n.getNextSibling())
			if (n.getNodeType() == Node.ELEMENT_NODE)
				args.put(((Element) n).getTagName(), fromWire(deserializer.deserialize((Element) n, idMap)));

		SOAPFormatter formatter = new SOAPFormatter();
		Field calledMethod = SOAPFormatter.class.getDeclaredField("calledMethod");
		calledMethod.setAccessible(true);
		calledMethod.set(formatter, method);
		Reply reply = new Reply();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			Object result = side.dispatch(JNBDispatchMap.getMethodID(method), args);
			formatter.serializeResult(out, 0, 0, toWire(result), true);
		} catch (Throwable t) {
			reply.fault = true;
			Document fault;
			if (t instanceof StandInTypes.NetException) {
				fault = formatter.generateSOAPFault(new InvocationTargetException(t));
				String[] text = DotNetSideStandIn.describe(t);
				setText(fault, "objID", String.valueOf(side.idOf(t)));
				setText(fault, "innerClassName", StandInTypes.netName(t.getClass()));
				setText(fault, "Message", text[0]);
				setText(fault, "innerStackTrace", text[1]);
			} else
				fault = formatter.generateSOAPFault(t);
			out.reset();
			TransformerFactory.newInstance().newTransformer().transform(new DOMSource(fault), new StreamResult(out));
		}
		// a .NET reply declares the encoding style on its envelope
		reply.body = new String(out.toByteArray(), StandardCharsets.UTF_8)
			.replaceFirst("<SOAP-ENV:Envelope ", "<SOAP-ENV:Envelope SOAP-ENV:encodingStyle=\"" + ENCODING + "\" ")
			.getBytes(StandardCharsets.UTF_8);
		return reply;
	}

	private static <T extends java.lang.reflect.AccessibleObject> T accessible(T o) {
		o.setAccessible(true);
		return o;
	}

	private static void collectIds(Element e, Hashtable map) {
		if (e.hasAttribute("id"))
			map.put(e.getAttribute("id"), e);
		for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling())
			if (n.getNodeType() == Node.ELEMENT_NODE)
				collectIds((Element) n, map);
	}

	/**
	 * The bridge's deserializer reads no JNBDotNetCallback (Java never receives one): each becomes
	 * an object reference with an id below 0, which fromWire turns into the callback, as BinaryWire
	 * reads a callback argument.
	 */
	private void readCallbacks(Document doc) {
		NodeList found = doc.getElementsByTagNameNS("*", "JNBDotNetCallback");
		for (int i = found.getLength() - 1; i >= 0; i--) {
			Element callback = (Element) found.item(i);
			long id = -1 - callbacks.size();
			callbacks.put(id, new DotNetSideStandIn.CallbackRef(Boolean.parseBoolean(text(callback, "isSync")),
				Long.parseLong(text(callback, "callbackID"))));
			Element ref = doc.createElementNS(callback.getNamespaceURI(), "a1:JNBDotNetObjID");
			ref.setAttribute("id", callback.getAttribute("id"));
			ref.appendChild(doc.createElement("dotNetObjID")).setTextContent(String.valueOf(id));
			ref.appendChild(doc.createElement("actualClassName")).setTextContent(text(callback, "theInterface"));
			callback.getParentNode().replaceChild(ref, callback);
		}
	}

	private static String text(Element e, String tag) {
		return e.getElementsByTagName(tag).item(0).getTextContent();
	}

	private static void setText(Document doc, String tag, String text) {
		doc.getElementsByTagName(tag).item(0).setTextContent(text);
	}

	/** Object ids become the hosted objects, wrapped arrays plain arrays. */
	private Object fromWire(Object v) {
		if (v instanceof JNBDotNetObjID) {
			long id = ((JNBDotNetObjID) v).getObjID();
			return id < 0 ? callbacks.get(id) : side.objectFor(id);
		}
		if (v instanceof JNBArrayWrapper)
			v = ((JNBArrayWrapper) v).getArray();
		if (v instanceof Object[]) {
			Object[] a = (Object[]) v;
			for (int i = 0; i < a.length; i++)
				a[i] = fromWire(a[i]);
		}
		return v;
	}

	/** Hosted objects go back as their ids. */
	private Object toWire(Object v) {
		if (v == DotNetSideStandIn.VOID)
			return new JNBVoidResult();
		if (v == null || v instanceof String || v instanceof Number || v instanceof Boolean || v instanceof Character
				|| (v.getClass().isArray() && v.getClass().getComponentType().isPrimitive()) || v instanceof String[])
			return v;
		if (v instanceof Object[]) {
			Object[] a = new Object[((Object[]) v).length];
			for (int i = 0; i < a.length; i++)
				a[i] = toWire(Array.get(v, i));
			return a;
		}
		return new JNBDotNetObjID(side.idOf(v), StandInTypes.netName(v.getClass()));
	}
}
