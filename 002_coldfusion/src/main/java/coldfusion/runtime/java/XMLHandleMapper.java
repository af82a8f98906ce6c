/*
 * Fills the inherited methodMapping with the six XML member functions, each named by dropping the
 * Xml prefix.
 */
package coldfusion.runtime.java;

/**
 * The member functions of XML values (coldfusion.xml.XmlNodeList): each key is the CFPage function, each value
 * the member name it is called by, the function name without its "Xml" prefix
 * (XmlChildPos is childPos).
 */
public class XMLHandleMapper extends AbstractMethodHandleMapper {

    @Override
    public void defineMethodMapping() {
        methodMapping.put("XmlChildPos", "childPos");
        methodMapping.put("XmlElemNew", "elemNew");
        methodMapping.put("XmlGetNodeType", "getNodeType");
        methodMapping.put("XmlSearch", "search");
        methodMapping.put("XmlTransform", "transform");
        // The key here starts with upper-case XML, unlike the others; the value is still validate.
        methodMapping.put("XMLValidate", "validate");
    }
}
