package coldfusion.pdf;

import coldfusion.runtime.Array;
import coldfusion.runtime.Struct;

import java.io.IOException;
import java.io.StringReader;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.Text;
import org.jdom.input.SAXBuilder;

/**
 * Turns XFA form data XML into nested Structs. Each element becomes a one-key map from its name to
 * its text or to a merged map of its children.
 */
public class XFAXMLtoCFStruct
{
    /**
     * The XML may contain the node <br /> which would affect data conversion to struct. When such an empty node is found it is
     * returned as the markup string "<Br/>" unless the system property coldfusion.pdfform.acceptbrasnode is set.
     */
    private static final String BR = "Br";

    /**
     * Cuts the data section out of the full XFA packet before parsing. It takes the text after the
     * last "<xfa:data" start tag up to the first "</xfa:data>". If there is no such end tag, it
     * takes the text up to and including "</dd:dataDescription>". Returns an empty HashMap when
     * neither end tag is present.
     */
    public static Map parseXMLtoCF(final String xml)
    {
        Object returnMap = null;
        String xfaXML = xml;
        boolean fromDataDescription = false;

        int i = xfaXML.lastIndexOf("<xfa:data");

        // Case 1)
        // Sample: <xfa:data xfa:dataNode="dataGroup"> </xfa:data>XML data </xfa:data>
        // In this case we start looking to the next indexOf("</xfa:data>"); Now this is XML data within xfa:data
        if (i != -1)
        {
            // 9 is the length of "<xfa:data", so the search finds the first '>' after the tag
            // name. If no '>' follows, j is -1 and substring(0) keeps the whole string.
            int j = xfaXML.indexOf(">", i + 9);
            xfaXML = xfaXML.substring(j + 1);
            i = xfaXML.indexOf("</xfa:data>");

            // Case 2)
            // Sample: <xfa:data xfa:dataNode="dataGroup"> <dd:DataDescription xmlns:dd="..." /> XML data<!-- ...for
            // dditems. --> </dd:DataDescription> </xfa:data>
            // This is also possible. we have to extract "<dd:DataDescription " then build XML from that element
            if (i == -1)
            {
                // indexOf is case-sensitive, so only the exact spelling "dd:dataDescription" is
                // found.
                i = xfaXML.lastIndexOf("<dd:dataDescription");
                if (i != -1)
                {
                    i = xfaXML.indexOf("</dd:dataDescription>");
                }
                if (i == -1)
                {
                    return new HashMap();
                }

                i += 21; // Means add "</dd:dataDescription>".length() to get both start and end of that XML table

                // Makes the parse below skip the description wrapper element and convert only its
                // first child element.
                fromDataDescription = true;
            }

            xfaXML = xfaXML.substring(0, i).trim();
        }

        // Cut the XML down to the first root data node, e.g. <reportData>, up to its matching end tag.
        // The XFA data XML actually contains the child nodes that when converted into struct become map of keys
        final int dataNodeStartLeftBracket = xfaXML.indexOf("<");
        // The root name ends at the first '>' or at an earlier space. For example, <reportData
        // xmlns="x"> gives the name "reportData".
        int dataNodeStartRightBracket = xfaXML.indexOf(">");

        int dataNodeNameSpaceStartIndex = xfaXML.indexOf(" ");
        if (dataNodeNameSpaceStartIndex != -1 && (dataNodeNameSpaceStartIndex < dataNodeStartRightBracket))
        {
            dataNodeStartRightBracket = dataNodeNameSpaceStartIndex;
        }
        // A '/' just before the bracket means a self-closing root such as <reportData/>, which is
        // parsed as it stands.
        if (dataNodeStartRightBracket != -1 && (xfaXML.charAt(dataNodeStartRightBracket - 1) == '/'))
        {
            // data node could be <reportData/> empty value
        }
        else
        {
            // This also throws when there is no '>' at all, since -1 is below any '<' that was
            // found.
            if (dataNodeStartRightBracket < dataNodeStartLeftBracket)
            {
                throw new XFDFXMLtoCFStruct.InvalidDataXMLException();
            }
            final String rootDataNodeName = xfaXML.substring(dataNodeStartLeftBracket + 1, dataNodeStartRightBracket);
            // indexOf returns the first end tag with exactly this name.
            final int dataNodeEndLeftBracket = xfaXML.indexOf("</" + rootDataNodeName + ">");
            if (dataNodeEndLeftBracket != -1)
            {
                // The added 3 covers "</" and ">". A 10-character name whose end tag starts at 40
                // gives an end index of 53. When no end tag is found, the string is left uncut.
                xfaXML = xfaXML.substring(dataNodeStartLeftBracket,
                        dataNodeEndLeftBracket + rootDataNodeName.length() + 3);
            }
        }
        final StringReader stringStream = new StringReader(xfaXML);
        final SAXBuilder builder = new SAXBuilder();
        // These three features keep the parser from resolving external entities or loading an
        // external DTD.
        builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
        builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        builder.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        Document doc;
        try
        {
            doc = builder.build(stringStream);

            // Its either case we have to start visiting the root of XML data
            if (fromDataDescription)
            {
                // getChildren lists elements only. Any sibling after the first child is not
                // converted.
                List children = doc.getRootElement().getChildren();

                if (children == null || children.size() == 0)
                {
                    returnMap = new HashMap();
                }
                else
                {
                    returnMap = visitNodes(children.get(0));
                }
            }
            else
            {
                returnMap = visitNodes(doc.getRootElement());
            }
        }
        catch (JDOMException e)
        {
            // Malformed data is reported with the same exception type as the XFDF parser.
            throw new XFDFXMLtoCFStruct.InvalidDataXMLException();
        }
        catch (IOException ioex)
        {
            throw new PDFFormException(ioex);
        }

        return (Map) returnMap;
    }

    /**
     * An Element gives a Struct keyed by its name, and a Text gives its text. A Document gives the
     * result for its first content node. Anything else gives "". A content-less Br element may
     * instead give the markup string itself.
     */
    public static Object visitNodes(Object node)
    {
        if (node instanceof Element)
        {
            Struct nodeValueMap = new Struct(5);

            final Element element = (Element) node;
            final List children = element.getContent();
            final Iterator iterator = children.iterator();

            Object child = null;
            final Array translatedChildrenList = new Array(1);
            int i = 0;

            while (iterator.hasNext())
            {
                child = iterator.next();
                Object transformeChild = visitNodes(child);
                // Empty maps and empty strings are dropped, so they never reach the parent's
                // merge.
                if(transformeChild != null && transformeChild instanceof Map && ((Map)transformeChild).size() != 0) {
                    translatedChildrenList.add(transformeChild);
                } else if(transformeChild instanceof String && transformeChild != null && !"".equals(transformeChild)){
                    translatedChildrenList.add(transformeChild);
                }

                // i counts every content node, including whitespace text and comments.
                // <a>\n<b>1</b>\n</a> has three, so it takes the multi-child branch.
                i++;
            }

            // in case there are multiple child nodes then we take all individual node and make a single map object
            if (i > 1)
            {
                // convertToMap only reads Map entries, so text lying between child elements does
                // not reach the result.
                final Map allChildren = convertToMap(translatedChildrenList);
                nodeValueMap.put(element.getName(), allChildren);
            }
            else if (i == 1)
            {
                // A single child that was dropped above leaves this Struct empty. The parent then
                // drops it in turn.
                if (translatedChildrenList.size() != 0)
                {
                    final Object firstElement = translatedChildrenList.get(0);
                    nodeValueMap.put(element.getName(), firstElement);
                }
            }
            else if (i == 0)
            {
                final String name = element.getName();
                // The match ignores case, and the returned markup keeps the element's own
                // spelling, e.g. "<br/>".
                if (BR.equalsIgnoreCase(name))
                {
                    // Boolean.getBoolean is true only when the system property is set to "true",
                    // ignoring case.
                    if (!Boolean.getBoolean("coldfusion.pdfform.acceptbrasnode"))
                    {
                        return "<" + name + "/>";
                    }
                    else
                    {
                        nodeValueMap.put(element.getName(), "");
                    }
                }
                else
                // when child node does not specify value for the tag
                {
                    nodeValueMap.put(element.getName(), "");
                }
            }

            return nodeValueMap;

        }
        else if (node instanceof Document)
        {
            final Document doc = (Document) node;
            final List children = doc.getContent();
            Iterator iterator = children.iterator();
            if (iterator.hasNext())
            {
                Object child = iterator.next();
                return visitNodes(child);
            }
        }
        else if (node instanceof Text)
        {
            final Text t = (Text) node;
            return t.getText();
        }

        return "";
    }

    /**
     * Sorts the list in place by each map's first key so that repeated names sit next to each
     * other. It then folds them into one Struct. Collections.sort is stable, so repeats keep their
     * document order. For example, [{b:1},{a:2},{b:3}] becomes {a:2, b:[1,3]}.
     */
    private static Map convertToMap(List elements)
    {
        final Map transformed = new Struct();
        // The caller must pass an Array. It is the same object being sorted, so the loop sees the
        // sorted order.
        final Array array = (Array) elements;
        Collections.sort(elements, new Comparator() {
            public int compare(Object o1, Object o2)
            {
                if (o1 instanceof Map && o2 instanceof Map)
                {
                    String k1 = null;
                    Iterator i1 = ((Map)o1).keySet().iterator();
                    if (i1.hasNext()) {
                        k1 = (String) i1.next();
                    }
                    String k2 = null;
                    Iterator i2 = ((Map)o2).keySet().iterator();
                    if (i2.hasNext()) {
                        k2 = (String) i2.next();
                    }
                    if(k1!=null && k2!=null){
                        return k1.compareTo(k2);
                    }
                }
                else if (o1 instanceof Map)
                {
                    return -1;
                }
                else if (o2 instanceof Map)
                {
                    return 1;
                }
                return 0;
            }

        });
        String previouskey = null;
        String k1 = null;
        Object value = null;
        for (final Iterator iter = array.iterator(); iter.hasNext();)
        {
            final Object element = iter.next();
            if (element instanceof Map)
            {
                Iterator i1  = ((Map)element).keySet().iterator();
                if (i1.hasNext()) {
                    k1 = (String) i1.next();
                }
                if(k1==null){
                    continue;
                }
                
                value = ((Map)element).get(k1);
                // we have to handle the case when there are nodes with repeated names as shown below
                /*
                 <subform axsdl:occur="2">
                 <twoOptionBox>0000000</twoOptionBox>
                 <twoOptionBox>0000000</twoOptionBox>
                 </subform>
                */
                if (k1.equals(previouskey))
                {
                    // The second occurrence wraps the stored value and the new one in an Array.
                    // Later occurrences append to that Array.
                    Object oldValue = transformed.get(k1);
                    if ((oldValue != null) && (oldValue instanceof List))
                    {
                        ((List) oldValue).add(value);
                    }
                    else {
                        List valueList = new Array();
                        valueList.add(oldValue);
                        valueList.add(value);
                        transformed.remove(k1);
                        transformed.put(k1, valueList);
                    }
                }
                else
                {
                    transformed.put(k1, value);
                }
                previouskey = k1;
            }
        }

        return transformed;
    }
}
