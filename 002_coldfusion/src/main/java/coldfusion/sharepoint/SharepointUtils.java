/*
 * Works against stub classes of the service through reflection. The operation is the first public
 * method whose name matches the action, ignoring case, and its parameter names come from the
 * class's debug info, falling back to positions "1".."n". verifyParams rejects unknown or extra
 * keys, and modifyParamValues relies on that having passed, since it indexes the parameter types
 * by the matched name. A SharepointUtils built around a response node turns it into a nested
 * struct with toStruct. cleanUpStruct then strips the bookkeeping keys from the struct and every
 * struct nested inside it.
 */
package coldfusion.sharepoint;

import coldfusion.runtime.Array;
import coldfusion.runtime.Struct;
import coldfusion.tagext.net.sharepoint.SharepointExceptions;
import coldfusion.xml.XmlNodeList;
import coldfusion.xml.XmlProcessor;
import coldfusion.xml.rpc.ServiceProxy;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.axis.message.MessageElement;
import org.apache.axis.utils.bytecode.ParamReader;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * Checks the parameters of a SharePoint action against the operation of the service stub, turns
 * XML parameters into the element wrappers the stub takes, and turns a response element into a
 * struct: its attributes as keys, its text under #text (CDATA under #cdata-section), and its
 * child elements as arrays of structs under their names.
 */
public class SharepointUtils {

    /**
     * Only set by the node constructor, and constructResultStruct needs it to be non-null.
     */
    private Node node;

    public SharepointUtils() {
    }

    public SharepointUtils(Node node) {
        this.node = node;
    }

    /** Every given parameter must be one of the operation's, and no more than it takes. */
    public void verifyParams(Object service, String action, Map params) {
        // Operation names are matched ignoring case. With overloads, whichever match getMethods
        // lists first is used.
        Method m = operation(service, action);
        if (m == null) {
            SharepointExceptions.throwUnsupportedActionException(action);
        }
        String[] names = paramNames(m);
        int given = params == null ? 0 : params.size();
        // The count is checked before the names. For example, three keys given for a two-parameter
        // operation are reported as excess even if every name is valid.
        if (given > names.length) {
            SharepointExceptions.throwExcessParamsException(action);
        }
        if (params != null) {
            for (Iterator it = params.keySet().iterator(); it.hasNext();) {
                // Keys are compared as strings, ignoring case. Under the positional fallback, the
                // valid keys are "1", "2" and so on.
                if (indexOf(names, String.valueOf(it.next())) < 0) {
                    SharepointExceptions.throwInvalidParamsException(names, action);
                }
            }
        }
    }

    /**
     * The parameters by the operation's names; XML text or XML objects given for a parameter
     * whose type wraps any XML content become that wrapper.
     */
    public Map<String, Object> modifyParamValues(String action, ServiceProxy proxy, Map params) {
        Map<String, Object> result = new HashMap<String, Object>();
        if (params == null) {
            return result;
        }
        Method m = operation(proxy.getService(), action);
        String[] names = paramNames(m);
        // verifyParams must have passed first; an unknown key gives index -1, and types[-1]
        // throws.
        Class[] types = m.getParameterTypes();
        for (Iterator it = params.entrySet().iterator(); it.hasNext();) {
            Map.Entry e = (Map.Entry) it.next();
            int i = indexOf(names, String.valueOf(e.getKey()));
            Object value = e.getValue();
            Method setAny = anySetter(types[i]);
            // Only parameter types that have set_any(MessageElement[]) are converted, and values
            // that already have that type are passed through unchanged.
            if (setAny != null && value != null && !types[i].isInstance(value)) {
                try {
                    Element el = element(value);
                    // For example, the text "<Query><Where/></Query>" is parsed into its root
                    // element, a new wrapper is built through its no-arg constructor, and that
                    // element is set as its only content.
                    Object wrapper = types[i].newInstance();
                    setAny.invoke(wrapper, new Object[] { new MessageElement[] { new MessageElement(el) } });
                    value = wrapper;
                } catch (Exception ex) {
                    // Failures in parsing, instantiation or invocation are all reported against
                    // the parameter's name and its expected type.
                    SharepointExceptions.throwInvalidInputTypeException(names[i], types[i].getName(), ex);
                }
            }
            // Results are keyed by the operation's spelling, so a given "listname" is stored as
            // "listName".
            result.put(names[i], value);
        }
        return result;
    }

    private static Element element(Object value) throws Exception {
        if (value instanceof XmlNodeList) {
            Node n = ((XmlNodeList) value).getFirstNode();
            // A Document is unwrapped to its root element. Any other non-element node fails the
            // cast, which is reported by the caller's catch.
            return n instanceof Document ? ((Document) n).getDocumentElement() : (Element) n;
        }
        if (value instanceof Node) {
            Node n = (Node) value;
            return n instanceof Document ? ((Document) n).getDocumentElement() : (Element) n;
        }
        String xml = String.valueOf(value);
        // Text that is not XML is rejected before any parsing is attempted.
        if (!XmlProcessor.IsXML(xml)) {
            throw new IllegalArgumentException(xml);
        }
        DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
        // Namespace-aware parsing keeps the namespaces of the element handed to MessageElement.
        f.setNamespaceAware(true);
        // External general and parameter entities, external DTD loading, XInclude and entity
        // expansion are all switched off, so parsing reads only the given text.
        f.setFeature("http://xml.org/sax/features/external-general-entities", false);
        f.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        f.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        f.setXIncludeAware(false);
        f.setExpandEntityReferences(false);
        return f.newDocumentBuilder().parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8))).getDocumentElement();
    }

    private static Method anySetter(Class type) {
        try {
            // getMethod finds only public methods, and NoSuchMethodException becomes null, meaning
            // no conversion.
            return type.getMethod("set_any", new Class[] { MessageElement[].class });
        } catch (NoSuchMethodException e) {
            return null;
        }
    }

    private static Method operation(Object service, String action) {
        Method[] methods = service.getClass().getMethods();
        for (int i = 0; i < methods.length; i++) {
            if (methods[i].getName().equalsIgnoreCase(action)) {
                return methods[i];
            }
        }
        return null;
    }

    private static String[] paramNames(Method m) {
        try {
            // ParamReader reads names from the class's bytecode, and a null result also falls
            // through to positional names.
            String[] names = new ParamReader(m.getDeclaringClass()).getParameterNames(m);
            if (names != null) {
                return names;
            }
        } catch (Exception e) {
            // no debug information: the parameters are known by position only
        }
        String[] names = new String[m.getParameterTypes().length];
        // Positions start at 1, so a three-parameter operation takes the keys "1", "2" and "3".
        for (int i = 0; i < names.length; i++) {
            names[i] = String.valueOf(i + 1);
        }
        return names;
    }

    private static int indexOf(String[] names, String name) {
        for (int i = 0; i < names.length; i++) {
            // Comparison ignores case. -1 means the name is absent, which callers treat as
            // invalid.
            if (names[i].equalsIgnoreCase(name)) {
                return i;
            }
        }
        return -1;
    }

    /** The node as a struct; the node name is kept under _CF_STRUCT_NAME. */
    public Struct constructResultStruct() {
        return toStruct(node);
    }

    private static Struct toStruct(Node n) {
        Struct s = new Struct();
        // The local name is preferred and is null for nodes from a DOM that is not
        // namespace-aware, in which case the full node name is used.
        s.put(SharepointConstants.KEY_NODE_NAME, n.getLocalName() != null ? n.getLocalName() : n.getNodeName());
        NamedNodeMap attrs = n.getAttributes();
        for (int i = 0; attrs != null && i < attrs.getLength(); i++) {
            Node a = attrs.item(i);
            // Skips both plain "xmlns" and prefixed "xmlns:x" declarations.
            if (!a.getNodeName().startsWith("xmlns")) {
                s.put(a.getLocalName() != null ? a.getLocalName() : a.getNodeName(), a.getNodeValue());
            }
        }
        StringBuilder text = new StringBuilder();
        StringBuilder cdata = new StringBuilder();
        for (Node c = n.getFirstChild(); c != null; c = c.getNextSibling()) {
            if (c.getNodeType() == Node.ELEMENT_NODE) {
                String name = c.getLocalName() != null ? c.getLocalName() : c.getNodeName();
                Object list = s.get(name);
                // A child element with the same name as an attribute replaces that attribute with
                // a new Array. Later siblings of the same name are appended to it.
                if (!(list instanceof Array)) {
                    list = new Array();
                    s.put(name, list);
                }
                ((Array) list).add(toStruct(c));
            } else if (c.getNodeType() == Node.CDATA_SECTION_NODE) {
                cdata.append(c.getNodeValue());
            } else if (c.getNodeType() == Node.TEXT_NODE) {
                // Text from every direct text child is joined, so "<a>x<b/>y</a>" gives "xy".
                // Comments and processing instructions are ignored.
                text.append(c.getNodeValue());
            }
        }
        // Text is trimmed and left out when it is only whitespace, while CDATA is kept exactly as
        // written.
        if (text.toString().trim().length() > 0) {
            s.put(SharepointConstants.KEY_TEXT, text.toString().trim());
        }
        if (cdata.length() > 0) {
            s.put(SharepointConstants.KEY_CDATA, cdata.toString());
        }
        return s;
    }

    /** Removes the node names kept while the struct was read, in it and every nested struct. */
    public void cleanUpStruct(Map s) {
        // A null struct is tolerated, which lets the recursion pass null values straight through.
        if (s == null) {
            return;
        }
        s.remove(SharepointConstants.KEY_NODE_NAME);
        s.remove(SharepointConstants.kEY_PARENT);
        s.remove(SharepointConstants.KEY_HASHCODE);
        // The recursion changes only nested maps and never this map's own entries, so iterating
        // its values stays valid.
        for (Iterator it = s.values().iterator(); it.hasNext();) {
            Object v = it.next();
            if (v instanceof Map) {
                cleanUpStruct((Map) v);
            } else if (v instanceof List) {
                // Lists are walked through a copy, and only the Map elements inside them are
                // cleaned.
                for (Iterator li = new ArrayList((List) v).iterator(); li.hasNext();) {
                    Object e = li.next();
                    if (e instanceof Map) {
                        cleanUpStruct((Map) e);
                    }
                }
            }
        }
    }
}
