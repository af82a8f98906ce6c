/*
 * Rewrites a mapping DOM in place. Every class-like element whose name is "cfc:" plus a component
 * name loses that name and gets an entity-name and a leading tuplizer child that selects
 * CFCTuplizer in dynamic-map mode. Every relation element whose class is "cfc:" plus a name gets
 * that component's entity-name instead. Component names without a dot take the package attribute
 * of the root element. Entity names come from the given map, else from the component's last name
 * segment.
 */
package coldfusion.orm.hibernate;

import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Readies a mapping document for the engine: a class named "cfc:" and a CFC name becomes an
 * entity of that CFC, made and read by CFCTuplizer, and a relation to "cfc:" and a CFC name names
 * that CFC's entity.
 */
public class MappingTransformer {

    private static final String[] CLASSES = { "class", "subclass", "joined-subclass", "union-subclass" };
    private static final String[] RELATIONS = { "many-to-one", "one-to-many", "one-to-one", "many-to-many", "key-many-to-one" };

    private final Document doc;
    private final Map<String, String> cfcNameVsEntityName;

    public MappingTransformer(Document doc, Map<String, String> cfcNameVsEntityName) {
        this.doc = doc;
        this.cfcNameVsEntityName = cfcNameVsEntityName;
    }

    public void transform() {
        // getAttribute returns an empty string when the root has no package, and cfcName treats
        // that as no package.
        String pakkage = doc.getDocumentElement().getAttribute("package");
        for (String tag : CLASSES) {
            NodeList nodes = doc.getElementsByTagName(tag);
            for (int i = 0; i < nodes.getLength(); i++) {
                Element cls = (Element) nodes.item(i);
                String cfcName = cfcName(cls.getAttribute("name"), pakkage);
                if (cfcName == null) continue;
                cls.removeAttribute("name");
                // An entity-name already written on the class element is kept; relation elements
                // below always get the derived one.
                if (cls.getAttribute("entity-name").length() == 0) {
                    cls.setAttribute("entity-name", entityName(cfcName));
                }
                Element tuplizer = doc.createElement("tuplizer");
                tuplizer.setAttribute("entity-mode", "dynamic-map");
                tuplizer.setAttribute("class", CFCTuplizer.class.getName());
                // Tuplizer elements are not among the walked tag names, so inserting them leaves
                // the live node lists being iterated unchanged.
                cls.insertBefore(tuplizer, cls.getFirstChild());
            }
        }
        for (String tag : RELATIONS) {
            NodeList nodes = doc.getElementsByTagName(tag);
            for (int i = 0; i < nodes.getLength(); i++) {
                Element rel = (Element) nodes.item(i);
                String cfcName = cfcName(rel.getAttribute("class"), pakkage);
                if (cfcName == null) continue;
                rel.removeAttribute("class");
                rel.setAttribute("entity-name", entityName(cfcName));
            }
        }
    }

    private static String cfcName(String name, String pakkage) {
        // Names not starting with "cfc:", including a missing attribute read as "", are left
        // untouched.
        if (!name.startsWith("cfc:")) return null;
        String cfcName = name.substring(4);
        // Only undotted names take the package: with package "models", "cfc:Order" gives
        // "models.Order" while "cfc:sales.Order" stays "sales.Order".
        if (pakkage != null && pakkage.length() > 0 && cfcName.indexOf('.') < 0) {
            cfcName = pakkage + '.' + cfcName;
        }
        return cfcName;
    }

    private String entityName(String cfcName) {
        String entityName = cfcNameVsEntityName.get(cfcName);
        // Without a map entry the last segment is used, so "models.Order" gives "Order".
        return entityName != null ? entityName : cfcName.substring(cfcName.lastIndexOf('.') + 1);
    }
}
