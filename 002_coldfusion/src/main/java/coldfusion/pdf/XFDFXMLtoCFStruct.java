/*
 * Turns XFDF form-data XML into nested ColdFusion structs keyed by field name. parseXMLtoCF parses
 * the string and hands the document to visitNodes, which recurses over elements and text and
 * builds one small struct per element. Each value element's text is re-keyed to the enclosing
 * field's name, and convertToMap flattens sibling results into one struct. Nested field elements
 * become nested structs, so the fields and xfdf wrappers vanish from the result.
 */
package coldfusion.pdf;

import coldfusion.runtime.ApplicationException;
import coldfusion.runtime.Array;
import coldfusion.runtime.Struct;

import java.io.IOException;
import java.io.StringReader;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.Text;
import org.jdom.input.SAXBuilder;

public class XFDFXMLtoCFStruct {
    private static final String FIELDS = "fields";
    private static final String XFDF = "xfdf";
    private static final String FIELD = "field";
    private static final String VALUE = "value";
    private static final String NAME = "name";

    public static Map parseXMLtoCF(final String xml) {
        final StringReader stringStream = new StringReader(xml);
        final SAXBuilder builder = new SAXBuilder();
        // External entities and external DTD loading are turned off before parsing, so the parse
        // uses only the given string.
        builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
        builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        builder.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        Document doc;
        Object returnMap = null;
        try {
            doc = builder.build(stringStream);
            returnMap = visitNodes(doc);
        } catch (JDOMException jdomex) {
            // Malformed XML is reported as invalid data rather than as a parse failure.
            throw new XFDFXMLtoCFStruct.InvalidDataXMLException();
        } catch (IOException ioex) {
            throw new PDFFormException(ioex);
        }

        return (Map) returnMap;
    }

    public static Object visitNodes(Object node) {
        if (node instanceof Element) {
            Struct nodeValueMap = new Struct(5);
            boolean valueNode = false;
            final Element element = (Element) node;
            String fieldName = null;
            if (element.getName().equalsIgnoreCase(FIELD)) {
                // Only field elements carry a name used as a struct key; for any other element
                // fieldName stays null.
                fieldName = element.getAttribute(NAME).getValue();
            }
            final List children = element.getContent();
            final Iterator iterator = children.iterator();
            Object child = null;
            final Array translatedChildrenList = new Array(1);
            int i = 0;
            while (iterator.hasNext()) {
                child = iterator.next();
                // Text inside a value element is kept even when blank, so a value made only of
                // spaces survives.
                if (child instanceof Text
                        && !VALUE.equalsIgnoreCase(element.getName())
                        && ((Text) child).getTextTrim().length() == 0) {
                    // indentation between elements is not a child value
                    continue;
                }
                // valueNode is reset for each child, so after the loop it reflects only the last
                // counted child.
                valueNode = false;
                Object transformeChild = visitNodes(child);
                if (transformeChild != null
                        && transformeChild instanceof Map
                        && ((Map) transformeChild).size() != 0) {
                    // A child map holding a value key came from a value element; its text is
                    // re-keyed to this field's name, e.g. {value:"x"} under field a becomes
                    // {a:"x"}.
                    String valueText = (String) ((Map) transformeChild)
                            .get(VALUE);
                    if (valueText != null) {
                        ((Map) transformeChild).remove(VALUE);
                        ((Map) transformeChild).put(fieldName, valueText);
                        valueNode = true;
                    }
                    translatedChildrenList.add(transformeChild);
                } else if (transformeChild instanceof String
                        && transformeChild != null
                        && !"".equals(transformeChild)) {
                    translatedChildrenList.add(transformeChild);
                }

                // i counts every child not skipped above, including ones that gave an empty
                // result, so it can exceed the list size.
                i++;
            }
            // in case there are multiple child nodes then we take all
            // individual node and make a single map object
            if (i > 1) {
                final Map allChildren = convertToMap(translatedChildrenList);
                if (FIELDS.equalsIgnoreCase(element.getName())
                        || XFDF.equalsIgnoreCase(element.getName())) {
                    // The wrappers return the merged map itself, so {a:"x"} and {b:"y"} under
                    // fields give {a:"x", b:"y"}.
                    return allChildren;
                }
                if (allChildren == null || allChildren.size() == 0) {
                    // skip empty maps. Key names are not needed
                    // so don't look for it.
                } else {
                    // A field with several children nests them under its name attribute, e.g.
                    // {p:{c:"1", d:"2"}}.
                    nodeValueMap.put(element.getAttribute(NAME).getValue(),
                            allChildren);
                }
            } else if (i == 1) {
                if (translatedChildrenList.size() != 0) {
                    final Object firstElement = translatedChildrenList.get(0);
                    if (element.getName().equalsIgnoreCase(VALUE)) {
                        nodeValueMap.put(VALUE, firstElement);
                    } else {
                        if (firstElement instanceof Map && valueNode) {
                            // A field whose only child is its value returns the re-keyed map
                            // directly instead of wrapping it again.
                            return firstElement;
                        } else if (FIELDS.equalsIgnoreCase(element.getName())
                                || XFDF.equalsIgnoreCase(element.getName())
                                || fieldName == null) {
                            return firstElement;
                        } else {
                            // A single nested field is wrapped under this field's name, e.g.
                            // {p:{c:"1"}}.
                            nodeValueMap.put(fieldName, firstElement);
                        }
                    }
                }
            } else if (i == 0) {
                // node without any content, for example
                // <field name="text1"/>, gets an empty value
                if (fieldName != null && !"".equalsIgnoreCase(fieldName)) {
                    // An empty field still appears in the result, with an empty string as its
                    // value.
                    nodeValueMap.put(fieldName, "");
                } else if (VALUE.equalsIgnoreCase(element.getName()))
                // for value node we dont have a field name
                {
                    nodeValueMap.put(VALUE, "");
                }
            }

            return nodeValueMap;

        } else if (node instanceof Document) {
            final Document doc = (Document) node;
            final List children = doc.getContent();
            Iterator iterator = children.iterator();
            if (iterator.hasNext()) {
                Object child = iterator.next();
                // Only the first content node of the document is visited.
                return visitNodes(child);
            }
        } else if (node instanceof Text) {
            final Text t = (Text) node;
            return t.getText();
        }

        // Node types other than elements, documents and text give an empty string, which callers
        // do not add to the list.
        return "";
    }

    /**
     * Maps are merged in list order, so a repeated key keeps its last value; strings in the list
     * are dropped.
     */
    private static Map convertToMap(List elements) {
        final Map resultMap = new Struct();
        for (Iterator iter = elements.iterator(); iter.hasNext();) {
            final Object element = iter.next();
            if (element instanceof Map) {
                resultMap.putAll((Map) element);
            }
        }

        return resultMap;
    }

    public static class InvalidDataXMLException extends ApplicationException {
    }
}
