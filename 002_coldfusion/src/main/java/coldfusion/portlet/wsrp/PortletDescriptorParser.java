/*
 * Parses the descriptor file into PortletImpl objects, one for each portlet element, collecting
 * each one's init parameters and supported locales and reading single values through the text
 * helper. The file is read again on every call to getPortlets.
 */
package coldfusion.portlet.wsrp;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Reads the portlets the producer offers from its descriptor; a missing file offers none:
 * <pre>
 * &lt;portlets&gt;
 *   &lt;portlet&gt;
 *     &lt;portlet-handle&gt;hello&lt;/portlet-handle&gt;
 *     &lt;portlet-name&gt;Hello&lt;/portlet-name&gt;
 *     &lt;portlet-class&gt;portlets.Hello&lt;/portlet-class&gt;  (the component, as createObject names it)
 *     &lt;init-param&gt;&lt;name&gt;n&lt;/name&gt;&lt;value&gt;v&lt;/value&gt;&lt;/init-param&gt;
 *     &lt;supported-locale&gt;en&lt;/supported-locale&gt;
 *   &lt;/portlet&gt;
 * &lt;/portlets&gt;
 * </pre>
 */
public class PortletDescriptorParser {
    private String xmlPath;

    public PortletDescriptorParser(String xmlPath) {
        this.xmlPath = xmlPath;
    }

    public PortletImpl[] getPortlets() {
        List portlets = new ArrayList();
        // A null path, or a path that is not a regular file, gives an empty array instead of an
        // error.
        if (xmlPath == null || !new File(xmlPath).isFile()) {
            return new PortletImpl[0];
        }
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setExpandEntityReferences(false);
            // Doctype declarations are disallowed, so a descriptor with a DOCTYPE fails to parse
            // and is reported as an IllegalArgumentException.
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            // getElementsByTagName searches all descendants, so portlet elements are found at any
            // depth.
            NodeList list = factory.newDocumentBuilder().parse(new File(xmlPath)).getElementsByTagName("portlet");
            for (int i = 0; i < list.getLength(); i++) {
                Element p = (Element) list.item(i);
                Map initParams = new HashMap();
                // Searches only this portlet's descendants, so parameters and locales are never
                // taken from another portlet.
                NodeList params = p.getElementsByTagName("init-param");
                for (int j = 0; j < params.getLength(); j++) {
                    Element param = (Element) params.item(j);
                    // A repeated name keeps its last value. A param with no name or no value
                    // stores a null key or a null value.
                    initParams.put(text(param, "name"), text(param, "value"));
                }
                NodeList locales = p.getElementsByTagName("supported-locale");
                Locale[] supported = new Locale[locales.getLength()];
                for (int j = 0; j < supported.length; j++) {
                    supported[j] = Locale.forLanguageTag(locales.item(j).getTextContent().trim());
                }
                portlets.add(new PortletImpl(text(p, "portlet-handle"), text(p, "portlet-name"),
                        text(p, "portlet-class"), initParams, supported));
            }
        } catch (Exception e) {
            // Any parse failure is rethrown with the file path put in front of the message.
            throw new IllegalArgumentException(xmlPath + ": " + e.getMessage(), e);
        }
        return (PortletImpl[]) portlets.toArray(new PortletImpl[0]);
    }

    private static String text(Element parent, String name) {
        NodeList list = parent.getElementsByTagName(name);
        // Returns the trimmed text of the first descendant with that name, or null when there is
        // none; matches at any depth count.
        return list.getLength() == 0 ? null : list.item(0).getTextContent().trim();
    }
}
