/*
 * Parses a WDDX packet with SAX and rebuilds its value one element at a time. The reader looks up
 * a handler class for each element name, creates one handler object per element and keeps the open
 * ones on a stack. When an element ends, its handler finishes its value and hands itself to the
 * handler below it, which folds the value into a string, array, struct or var. The value of the
 * outermost wddxPacket becomes the result. WDDX errors raised inside the SAX callbacks travel
 * wrapped in SAXException and are unwrapped again in deserialize.
 */
package coldfusion.wddx;

import coldfusion.util.CaseInsensitiveMap;
import coldfusion.util.FastHashtable;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Reads a WDDX packet back into objects: strings, numbers (Double), booleans, null, date-times,
 * binary (byte[]), arrays (Vector) and structs. A struct whose type attribute names one of the
 * program's own struct maps or a map class of the JDK, with a public no-argument constructor, such
 * as the one it was written from, comes back as that class; any other struct as a FastHashtable.
 * A packet's DTD and external entities are not read.
 */
public class WddxDeserializer {
    /**
     * Element name to handler class name. startElement loads the class and calls its no-argument
     * constructor, and rejects any name missing here. The comment element reuses StringHandler,
     * and HeaderHandler drops whatever its children collect.
     */
    private static final Map<String, String> HANDLERS = new HashMap<String, String>();

    static {
        // Class.forName needs the binary name of a nested class, which joins it to its outer class
        // with "$".
        String p = WddxDeserializer.class.getName() + "$";
        HANDLERS.put("wddxPacket", p + "PacketHandler");
        HANDLERS.put("header", p + "HeaderHandler");
        HANDLERS.put("comment", p + "StringHandler");
        HANDLERS.put("data", p + "DataHandler");
        HANDLERS.put("string", p + "StringHandler");
        HANDLERS.put("char", p + "CharHandler");
        HANDLERS.put("number", p + "NumberHandler");
        HANDLERS.put("boolean", p + "BooleanHandler");
        HANDLERS.put("null", p + "NullHandler");
        HANDLERS.put("binary", p + "BinaryHandler");
        HANDLERS.put("array", p + "ArrayHandler");
        HANDLERS.put("struct", p + "StructHandler");
        HANDLERS.put("var", p + "VarHandler");
        HANDLERS.put("dateTime", WddxDeserializer.class.getPackage().getName() + ".DateTimeHandler");
    }

    public Object deserialize(InputSource source)
            throws WddxDeserializationException, ParserConfigurationException, SAXException, IOException {
        Reader handler = new Reader();
        SAXParserFactory factory = SAXParserFactory.newInstance();
        // These three features turn off external general entities, external parameter entities and
        // loading of an external DTD. If the JAXP parser does not recognize one of these names,
        // setFeature throws and deserialize fails before any parsing.
        factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
        factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        try {
            factory.newSAXParser().parse(source, handler);
        } catch (SAXException e) {
            // SAX callbacks may throw only SAXException, so the handlers wrap WDDX errors in it.
            // Unwrapping here lets callers catch the WDDX exception itself.
            if (e.getException() instanceof WddxDeserializationException)
                throw (WddxDeserializationException) e.getException();
            throw e;
        }
        // done is set only when the outermost element closes.
        if (!handler.done)
            throw new UnexpectedElementException("wddxPacket");
        return handler.result;
    }

    private static class Reader extends DefaultHandler {
        private final Deque<WddxElement> stack = new ArrayDeque<WddxElement>();
        private Object result;
        private boolean done;

        public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
            String className = HANDLERS.get(qName);
            // wddxPacket is accepted only when the stack is empty, and every other known element
            // only when something is open. A packet that starts with <data> has an empty stack and
            // a non-packet name, so true != false and it is rejected. A wddxPacket nested inside
            // another gives false != true and is rejected too.
            if (className == null || stack.isEmpty() != qName.equals("wddxPacket"))
                throw new SAXException(new UnexpectedElementException(qName));
            try {
                // A fresh handler is made for each element. onStartElement reads the attributes
                // before the push, so if it throws, the stack stays as it was.
                WddxElement element = (WddxElement) Class.forName(className).getDeclaredConstructor().newInstance();
                element.onStartElement(qName, attributes);
                stack.push(element);
            } catch (WddxDeserializationException e) {
                throw new SAXException(e);
            } catch (ReflectiveOperationException | LinkageError e) {
                throw new SAXException(new WddxDeserializationException(e));
            }
        }

        public void characters(char[] ch, int start, int length) throws SAXException {
            try {
                // Character data goes only to the innermost open element.
                if (!stack.isEmpty())
                    stack.peek().onCharacters(ch, start, length);
            } catch (WddxDeserializationException e) {
                throw new SAXException(e);
            }
        }

        public void endElement(String uri, String localName, String qName) throws SAXException {
            try {
                // The XML parser guarantees well-formed nesting, so the handler popped here is the
                // one for the element that is ending. onEndElement completes its value before the
                // parent reads it.
                WddxElement element = stack.pop();
                element.onEndElement();
                // An empty stack after the pop means the root just ended, and its value becomes
                // the packet's result.
                if (stack.isEmpty()) {
                    result = element.getValue();
                    done = true;
                } else {
                    stack.peek().onChildElement(element);
                }
            } catch (WddxDeserializationException e) {
                throw new SAXException(e);
            }
        }
    }

    /** An element that the packet may not hold where it stands. */
    public static class UnexpectedElementException extends WddxDeserializationException {
        /**
         * Name of the element that was rejected.
         */
        public String element;

        public UnexpectedElementException(String element) {
            this.element = element;
        }
    }

    static class PacketHandler extends WddxElement {
        public void onChildElement(WddxElement child) {
            // Only the data child contributes the packet's value. The header is ignored.
            if (child instanceof DataHandler)
                setValue(child.getValue());
        }
    }

    static class HeaderHandler extends WddxElement {
        public void onChildElement(WddxElement child) {
        }
    }

    static class DataHandler extends WddxElement {
        public void onChildElement(WddxElement child) {
            // If data holds more than one child, each child overwrites the value and the last one
            // wins.
            setValue(child.getValue());
        }
    }

    static class StringHandler extends WddxElement {
        private final StringBuilder text = new StringBuilder();

        public void onCharacters(char[] ch, int start, int length) {
            text.append(ch, start, length);
        }

        public void onChildElement(WddxElement child) throws WddxDeserializationException {
            // A child other than char is passed to the base class handling before its value is
            // appended.
            if (!(child instanceof CharHandler))
                super.onChildElement(child);
            text.append(child.getValue());
        }

        public void onEndElement() {
            setValue(text.toString());
            setType(12, "VARCHAR");
        }
    }

    static class CharHandler extends WddxElement {
        public void onStartElement(String name, Attributes attributes) throws WddxDeserializationException {
            try {
                // The code attribute is hexadecimal: code="0A" parses to 10, which is a newline
                // character. A missing or malformed attribute makes parseInt throw a
                // RuntimeException, which is reported as bad character data.
                setValue(Character.valueOf((char) Integer.parseInt(attributes.getValue("code"), 16)));
            } catch (RuntimeException e) {
                throw new BadCharacterDataException(name);
            }
        }
    }

    static class NumberHandler extends WddxElement {
        private final StringBuilder text = new StringBuilder();

        public void onCharacters(char[] ch, int start, int length) {
            text.append(ch, start, length);
        }

        public void onEndElement() throws WddxDeserializationException {
            try {
                // The text is trimmed, so surrounding whitespace is tolerated. "1e3" becomes
                // 1000.0, and anything Double.valueOf rejects becomes BadCharacterDataException.
                setValue(Double.valueOf(text.toString().trim()));
            } catch (NumberFormatException e) {
                throw new BadCharacterDataException("number");
            }
            setType(8, "DOUBLE");
        }
    }

    static class BooleanHandler extends WddxElement {
        public void onStartElement(String name, Attributes attributes) throws WddxDeserializationException {
            String v = attributes.getValue("value");
            // Only true or false, in any case, is accepted. Boolean.valueOf also ignores case, so
            // "TRUE" yields true.
            if (!"true".equalsIgnoreCase(v) && !"false".equalsIgnoreCase(v))
                throw new BadCharacterDataException(name);
            setValue(Boolean.valueOf(v));
            setType(-7, "BIT");
        }
    }

    static class NullHandler extends WddxElement {
    }

    static class BinaryHandler extends WddxElement {
        private final StringBuilder text = new StringBuilder();

        public void onCharacters(char[] ch, int start, int length) {
            text.append(ch, start, length);
        }

        public void onEndElement() throws WddxDeserializationException {
            try {
                // The collected text is trimmed before decoding. A decoding failure that surfaces
                // as IllegalArgumentException is reported as bad binary data.
                setValue(Base64Encoder.decode(text.toString().trim()));
            } catch (IllegalArgumentException e) {
                throw new BadCharacterDataException("binary");
            }
            setType(-2, "BINARY");
        }
    }

    static class ArrayHandler extends WddxElement {
        private final Vector items = new Vector();

        public void onStartElement(String name, Attributes attributes) {
            // The live Vector is published at start, so values that children add later show up in
            // it, in document order.
            setValue(items);
        }

        public void onChildElement(WddxElement child) {
            items.add(child.getValue());
        }
    }

    static class StructHandler extends WddxElement {
        private Map map;

        public void onStartElement(String name, Attributes attributes) {
            String type = attributes.getValue("type");
            if (type != null) {
                try {
                    // Passing false to forName loads the class without running its static
                    // initializer, so the class can be checked before anything else happens.
                    Class c = Class.forName(type, false, WddxDeserializer.class.getClassLoader());
                    // Only subclasses of CaseInsensitiveMap, or Map classes from the bootstrap
                    // loader (getClassLoader() is null), may be instantiated.
                    // type="java.util.TreeMap" gives a TreeMap. type="java.lang.String" is not a
                    // Map, so the struct falls back to FastHashtable.
                    if (CaseInsensitiveMap.class.isAssignableFrom(c) || (c.getClassLoader() == null && Map.class.isAssignableFrom(c)))
                        map = (Map) c.getConstructor().newInstance();
                } catch (ReflectiveOperationException | LinkageError | RuntimeException e) {
                    // A missing class, a missing public no-argument constructor or a failing
                    // constructor all lead to the FastHashtable below.
                    map = null;
                }
            }
            if (map == null)
                map = new FastHashtable();
            setValue(map);
        }

        public void onChildElement(WddxElement child) throws WddxDeserializationException {
            if (!(child instanceof VarHandler))
                super.onChildElement(child);
            // The key is the var's name attribute. For a repeated name, the map's put decides
            // which value stays.
            map.put(((VarHandler) child).name, child.getValue());
        }
    }

    static class VarHandler extends WddxElement {
        private String name;

        public void onStartElement(String name, Attributes attributes) throws WddxDeserializationException {
            // A var without a name attribute fails with the element name "var".
            this.name = attributes.getValue("name");
            if (this.name == null)
                throw new BadCharacterDataException(name);
        }

        public void onChildElement(WddxElement child) {
            // A var holds one value. If it has several children, the last one wins.
            setValue(child.getValue());
        }
    }
}
