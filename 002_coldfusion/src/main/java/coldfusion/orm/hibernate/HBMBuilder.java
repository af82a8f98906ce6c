/*
 * Builds, in memory, the hbm XML for a single persistent CFC, as a DOM Document. build creates the
 * document and then writes the class attributes, the id or composite id, the plain properties, the
 * relations and any join tables, in that order. All element creation goes through child, which
 * uses the doc field, so the private helpers work only during build. Attribute values come from
 * the field attributes, with CFML type names translated through TYPES.
 */
package coldfusion.orm.hibernate;

import coldfusion.orm.mapping.CFCPersistenceMetadata;
import coldfusion.orm.mapping.CompositeID;
import coldfusion.orm.mapping.Field;
import coldfusion.orm.mapping.IDField;
import coldfusion.orm.mapping.ManyToOneField;
import coldfusion.orm.mapping.OneToManyField;
import coldfusion.orm.mapping.OneToOneField;
import coldfusion.orm.mapping.PropertyField;
import coldfusion.orm.mapping.RelationField;
import coldfusion.sql.DBMetaData;
import coldfusion.util.CaseInsensitiveMap;

import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Writes the Hibernate mapping document (hbm) of one persistent CFC from its persistence
 * metadata. Entities and related CFCs are named "cfc:" and the CFC name; MappingTransformer turns
 * them into entity names.
 */
public class HBMBuilder {

    /**
     * Maps CFML and ORM type names, ignoring case, to Hibernate type names; for example "numeric"
     * becomes "double" and "char" becomes "character". Names not in the table are passed through
     * unchanged by type().
     */
    private static final Map<String, String> TYPES = new CaseInsensitiveMap();
    static {
        TYPES.put("string", "string");
        TYPES.put("character", "character");
        TYPES.put("char", "character");
        TYPES.put("int", "integer");
        TYPES.put("integer", "integer");
        TYPES.put("short", "short");
        TYPES.put("long", "long");
        TYPES.put("big_decimal", "big_decimal");
        TYPES.put("float", "float");
        TYPES.put("double", "double");
        TYPES.put("numeric", "double");
        TYPES.put("boolean", "boolean");
        TYPES.put("yes_no", "yes_no");
        TYPES.put("true_false", "true_false");
        TYPES.put("date", "date");
        TYPES.put("time", "time");
        TYPES.put("timestamp", "timestamp");
        TYPES.put("text", "text");
        TYPES.put("binary", "binary");
        TYPES.put("blob", "blob");
        TYPES.put("clob", "clob");
        TYPES.put("serializable", "serializable");
    }

    private final CFCPersistenceMetadata cfcPmd;
    private Document doc;

    public HBMBuilder(CFCPersistenceMetadata cfcPmd, DBMetaData dbMetaData) {
        this.cfcPmd = cfcPmd;
    }

    /**
     * A new document is created on each call and replaces doc, so repeated builds do not share
     * elements.
     */
    public Document build() {
        try {
            doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
        } catch (ParserConfigurationException e) {
            throw new HibernateConfiguration.MappingGenerationException(e);
        }
        Element root = doc.createElement("hibernate-mapping");
        doc.appendChild(root);
        Element cls = doc.createElement("class");
        root.appendChild(cls);
        cls.setAttribute("name", "cfc:" + cfcPmd.getCfcName());
        cls.setAttribute("entity-name", cfcPmd.getEntityName());
        cls.setAttribute("table", cfcPmd.getTableName());
        // entities are CFC instances, never proxies of the engine's own
        cls.setAttribute("lazy", "false");
        set(cls, "schema", cfcPmd.getSchema());
        set(cls, "catalog", cfcPmd.getCatalog());
        set(cls, "where", cfcPmd.getWhereString());
        // These flags are written only when true, leaving Hibernate's defaults otherwise.
        if (cfcPmd.isDynamicInsert()) cls.setAttribute("dynamic-insert", "true");
        if (cfcPmd.isDynamicUpdate()) cls.setAttribute("dynamic-update", "true");
        if (cfcPmd.isSelectBeforeUpdate()) cls.setAttribute("select-before-update", "true");
        if (cfcPmd.isReadOnly()) cls.setAttribute("mutable", "false");
        if (cfcPmd.getBatchSize() > 0) cls.setAttribute("batch-size", String.valueOf(cfcPmd.getBatchSize()));
        if (cfcPmd.getCacheStrategy() != null) {
            Element cache = child(cls, "cache");
            cache.setAttribute("usage", cfcPmd.getCacheStrategy());
            set(cache, "region", cfcPmd.getCacheName());
        }

        // An id is required: a single IDField gives an id element, a CompositeID gives a
        // composite-id, and anything else aborts the mapping with an error naming the CFC.
        Object id = cfcPmd.getIdField();
        if (id instanceof IDField) {
            addId(cls, (IDField) id);
        } else if (id instanceof CompositeID) {
            Element cid = child(cls, "composite-id");
            for (IDField f : ((CompositeID) id).getFields()) {
                Element key = child(cid, "key-property");
                key.setAttribute("name", f.getName());
                // Composite key properties with no ormtype or type default to "string".
                key.setAttribute("type", type(f, "string"));
                key.setAttribute("column", f.getColumn());
            }
            for (ManyToOneField f : ((CompositeID) id).getManyToOneFields()) {
                Element key = child(cid, "key-many-to-one");
                key.setAttribute("name", f.getName());
                key.setAttribute("class", "cfc:" + f.getTargetComponent());
                columns(key, f.getFkColumns());
            }
        } else {
            throw new HibernateConfiguration.MappingGenerationException(
                    new IllegalStateException("The persistent CFC " + cfcPmd.getCfcName() + " has no property of fieldtype id."));
        }
        for (PropertyField f : cfcPmd.getPropertyFields()) {
            addProperty(cls, f);
        }
        // Relation fields may be absent (null), while property fields are iterated without a null
        // check.
        if (cfcPmd.getRelationFields() != null) {
            for (RelationField f : cfcPmd.getRelationFields()) {
                addRelation(cls, f);
            }
        }
        // Each secondary table gets a join element whose key repeats the entity's id columns, so
        // the joined rows are linked by primary key.
        Map<String, List<Field>> joined = cfcPmd.getJoinedFields();
        if (joined != null) {
            for (String table : joined.keySet()) {
                Element join = child(cls, "join");
                join.setAttribute("table", table);
                Element key = child(join, "key");
                if (id instanceof IDField) {
                    key.setAttribute("column", ((IDField) id).getColumn());
                } else {
                    for (IDField f : ((CompositeID) id).getFields()) columns(key, new String[] {f.getColumn()});
                    for (ManyToOneField f : ((CompositeID) id).getManyToOneFields()) columns(key, f.getFkColumns());
                }
                for (Field f : joined.get(table)) {
                    // Any joined field that is not a PropertyField is treated as a RelationField.
                    if (f instanceof PropertyField) addProperty(join, (PropertyField) f);
                    else addRelation(join, (RelationField) f);
                }
            }
        }
        return doc;
    }

    private void addId(Element cls, IDField f) {
        Element idEl = child(cls, "id");
        idEl.setAttribute("name", f.getName());
        // A generator other than assigned, uuid or guid, for example "increment", makes the
        // default type "integer"; with no generator, or with one of those three, the default is
        // "string". An explicit ormtype or type still wins.
        String generator = f.getAttribute("generator");
        boolean numericGenerator = generator != null && !generator.equalsIgnoreCase("assigned") && !generator.equalsIgnoreCase("uuid")
                && !generator.equalsIgnoreCase("guid");
        idEl.setAttribute("type", type(f, numericGenerator ? "integer" : "string"));
        Element col = child(idEl, "column");
        col.setAttribute("name", f.getColumn());
        set(col, "length", f.getAttribute("length"));
        set(col, "sql-type", f.getAttribute("sqltype"));
        Element gen = child(idEl, "generator");
        // A missing generator means "assigned"; other names are lowercased, so "Native" becomes
        // "native".
        gen.setAttribute("class", generator == null ? "assigned" : generator.toLowerCase());
        // The sequence attribute becomes a param named "sequence" of the generator.
        if (f.getAttribute("sequence") != null) {
            Element param = child(gen, "param");
            param.setAttribute("name", "sequence");
            param.setTextContent(f.getAttribute("sequence"));
        }
    }

    private void addProperty(Element parent, PropertyField f) {
        Element prop = child(parent, "property");
        prop.setAttribute("name", f.getName());
        prop.setAttribute("type", type(f, "string"));
        // A formula property is computed, so it gets no column element and none of the column
        // attributes.
        if (f.getAttribute("formula") != null) {
            prop.setAttribute("formula", f.getAttribute("formula"));
        } else {
            Element col = child(prop, "column");
            col.setAttribute("name", f.getColumn());
            set(col, "length", f.getAttribute("length"));
            set(col, "precision", f.getAttribute("precision"));
            set(col, "scale", f.getAttribute("scale"));
            set(col, "sql-type", f.getAttribute("sqltype"));
            set(col, "default", f.getAttribute("dbdefault"));
            if (flag(f, "notnull")) col.setAttribute("not-null", "true");
            if (flag(f, "unique")) col.setAttribute("unique", "true");
        }
        // insert and update are written only when given, as "true" or "false" from CFML boolean
        // parsing.
        if (f.getAttribute("insert") != null) prop.setAttribute("insert", String.valueOf(flag(f, "insert")));
        if (f.getAttribute("update") != null) prop.setAttribute("update", String.valueOf(flag(f, "update")));
    }

    private void addRelation(Element parent, RelationField f) {
        String target = "cfc:" + f.getTargetComponent();
        if (f instanceof ManyToOneField) {
            ManyToOneField m = (ManyToOneField) f;
            Element el = child(parent, "many-to-one");
            el.setAttribute("name", f.getName());
            el.setAttribute("class", target);
            el.setAttribute("lazy", "false");
            set(el, "cascade", f.getCascade());
            set(el, "fetch", f.getFetch());
            set(el, "property-ref", f.getMappedBy());
            if (!m.isInsertable()) el.setAttribute("insert", "false");
            if (!m.isUpdatable()) el.setAttribute("update", "false");
            if (m.isUnique()) el.setAttribute("unique", "true");
            if (m.isNotNull()) el.setAttribute("not-null", "true");
            columns(el, f.getFkColumns());
        } else if (f instanceof OneToManyField) {
            OneToManyField m = (OneToManyField) f;
            // A collection of type "struct" maps to a map keyed by the struct key column; any
            // other type maps to a bag.
            boolean struct = "struct".equals(m.getCollectionType());
            Element el = child(parent, struct ? "map" : "bag");
            el.setAttribute("name", f.getName());
            set(el, "cascade", f.getCascade());
            set(el, "lazy", f.getLazy());
            set(el, "fetch", f.getFetch());
            set(el, "order-by", m.getOrderBy());
            set(el, "where", m.getWhereString());
            if (f.isInverse()) el.setAttribute("inverse", "true");
            if (m.isReadOnly()) el.setAttribute("mutable", "false");
            Element key = child(el, "key");
            columns(key, f.getFkColumns());
            if (struct) {
                Element mapKey = child(el, "map-key");
                mapKey.setAttribute("column", m.getStructKeyColumn());
                // The key type goes through TYPES when listed and is written as given otherwise.
                mapKey.setAttribute("type", TYPES.containsKey(m.getStructKeyDataType()) ? TYPES.get(m.getStructKeyDataType()) : m.getStructKeyDataType());
            }
            Element oneToMany = child(el, "one-to-many");
            oneToMany.setAttribute("class", target);
        } else if (f instanceof OneToOneField) {
            Element el;
            // A one-to-one with foreign key columns is written as a unique many-to-one on those
            // columns; without them it becomes a one-to-one on the shared key, optionally with
            // property-ref.
            if (f.getFkColumns() != null) {
                el = child(parent, "many-to-one");
                el.setAttribute("unique", "true");
                columns(el, f.getFkColumns());
            } else {
                el = child(parent, "one-to-one");
                set(el, "property-ref", f.getMappedBy());
            }
            el.setAttribute("name", f.getName());
            el.setAttribute("class", target);
            el.setAttribute("lazy", "false");
            set(el, "cascade", f.getCascade());
            set(el, "fetch", f.getFetch());
        }
    }

    private void columns(Element el, String[] cols) {
        // With null columns nothing is added, leaving Hibernate's default column naming.
        if (cols == null) return;
        for (String c : cols) {
            Element col = child(el, "column");
            col.setAttribute("name", c);
        }
    }

    /** The mapped type: ormtype, else type (a CFML type), else the default. */
    private static String type(Field f, String dflt) {
        // For example, ormtype absent and type "numeric" gives "double", while type "any" or no
        // type gives dflt.
        String t = f.getAttribute("ormtype");
        if (t == null) t = f.getAttribute("type");
        if (t == null || t.equalsIgnoreCase("any")) return dflt;
        String mapped = TYPES.get(t);
        return mapped != null ? mapped : t;
    }

    private static boolean flag(Field f, String key) {
        // An absent attribute counts as false; a present one is parsed as a CFML boolean, so "yes"
        // is true.
        String v = f.getAttribute(key);
        return v != null && coldfusion.runtime.Cast._boolean(v);
    }

    /**
     * Depends on doc, so it may be called only after build has created the document.
     */
    private Element child(Element parent, String name) {
        Element el = doc.createElement(name);
        parent.appendChild(el);
        return el;
    }

    /**
     * Null values are skipped, so optional attributes appear only when set.
     */
    private static void set(Element el, String attr, String value) {
        if (value != null) el.setAttribute(attr, value);
    }
}
