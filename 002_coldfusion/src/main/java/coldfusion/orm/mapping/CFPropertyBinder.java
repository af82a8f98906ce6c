/*
 * Loads a component's metadata once, in the constructor, through a TemplateProxy, and keeps a copy
 * of it with the component's dotted name and directory. getCFCPersistenceMetadata then builds a
 * new CFCPersistenceMetadata from the component attributes, falling back to ORMSettings for
 * schema, catalog and datasource. It hands each cfproperty map to bindProperty, which picks the
 * Field subclass by fieldtype. All attribute values are read through attr and flag, so blank
 * values count as absent everywhere, and an invalid property stops the whole build with
 * AttributeValidationException.
 */
package coldfusion.orm.mapping;

import coldfusion.filter.FusionContext;
import coldfusion.orm.ORMSettings;
import coldfusion.runtime.ApplicationException;
import coldfusion.runtime.Cast;
import coldfusion.runtime.TemplateProxy;
import coldfusion.runtime.TemplateProxyFactory;
import coldfusion.sql.DBMetaData;
import coldfusion.util.CaseInsensitiveMap;
import coldfusion.util.RuntimeWrapper;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * Reads a CFC file's metadata (its component attributes and cfproperty tags) and binds the
 * persistence attributes to the mapping fields of a CFCPersistenceMetadata: fieldtype id, column
 * (the default), one-to-many, many-to-one, one-to-one, collection, version, timestamp; a property with
 * persistent="false" is left out. Table and column names pass through the naming strategy.
 */
public class CFPropertyBinder {

    private final String cfcName;
    /**
     * A copy of the proxy's metadata taken in the constructor, so it stays usable after the proxy
     * is released.
     */
    private final Map metadata;
    private final String cfcDir;
    private final ORMSettings ormSettings;
    private final NamingStrategy namingStrategy;

    public CFPropertyBinder(String cfcPath, Map<String, DBMetaData> dbMetaDataMap, ORMSettings ormSettings, NamingStrategy namingStrategy) {
        this.ormSettings = ormSettings;
        this.namingStrategy = namingStrategy;
        File file = new File(cfcPath);
        cfcDir = file.getParent();
        FusionContext fc = FusionContext.getCurrent();
        try {
            // The current page context is passed when a FusionContext exists, else null.
            TemplateProxy proxy = TemplateProxyFactory.resolveFile(fc == null ? null : fc.pageContext, file);
            try {
                metadata = new CaseInsensitiveMap();
                metadata.putAll((Map) proxy.getMetadata());
                cfcName = proxy.getCfcFullyQualifiedName();
            } finally {
                // The proxy is released whether or not reading its metadata failed.
                proxy.release();
            }
        } catch (RuntimeException e) {
            throw e;
        } catch (Throwable t) {
            throw new RuntimeWrapper(t);
        }
    }

    public String getCFCName() {
        return cfcName;
    }

    public Map getMetadata() {
        return metadata;
    }

    /**
     * Values are turned into strings by Cast and trimmed. A missing, empty or all-blank value
     * gives null, so "  " counts as not given.
     */
    private String attr(Map m, String key) {
        Object v = m.get(key);
        String s = v == null ? null : Cast._String(v).trim();
        return s == null || s.length() == 0 ? null : s;
    }

    /**
     * An absent or blank attribute gives dflt; any other value is read by Cast._boolean.
     */
    private boolean flag(Map m, String key, boolean dflt) {
        String v = attr(m, key);
        return v == null ? dflt : Cast._boolean(v);
    }

    public boolean isPersistent() {
        // A component counts as persistent only when it says so; with no attribute the result is
        // false.
        return flag(metadata, "persistent", false);
    }

    /** The properties of the component (cfproperty), each a map of its attributes. */
    public List<Map> getProperties() {
        Object props = metadata.get("properties");
        // The metadata may hold the properties as an array or as a list. An array is wrapped as a
        // list, and anything else, including no entry, gives an empty list.
        if (props instanceof Object[]) {
            props = Arrays.asList((Object[]) props);
        }
        return props instanceof List ? (List<Map>) props : java.util.Collections.<Map>emptyList();
    }

    /** The dotted name of a component named in an attribute: a name without package is looked for next to this CFC. */
    private String resolveCFCName(String name) {
        // A name gets this CFC's package only when it has no dot, this CFC has a package, and a
        // matching .cfc file sits in this CFC's directory. In models.Order, "Customer" becomes
        // "models.Customer" when Customer.cfc lies beside Order.cfc; otherwise the name is
        // returned as written.
        if (name.indexOf('.') < 0 && cfcName.indexOf('.') > 0 && new File(cfcDir, name + ".cfc").isFile()) {
            return cfcName.substring(0, cfcName.lastIndexOf('.') + 1) + name;
        }
        return name;
    }

    private String[] columns(String list) {
        if (list == null) {
            return null;
        }
        // Each comma-separated entry is trimmed and passed through the naming strategy, so
        // "orderId, lineNo" yields the strategy's names for orderId and lineNo; a null list stays
        // null.
        String[] cols = list.split(",");
        for (int i = 0; i < cols.length; i++) {
            cols[i] = namingStrategy.getColumnName(cols[i].trim());
        }
        return cols;
    }

    public CFCPersistenceMetadata getCFCPersistenceMetadata() {
        CFCPersistenceMetadata pmd = new CFCPersistenceMetadata();
        pmd.setCfcName(cfcName);
        String entityName = attr(metadata, "entityname");
        // The entity name defaults to the last segment of the dotted CFC name ("models.Order"
        // gives "Order"). The table name defaults to the naming strategy applied to that entity
        // name, while a table attribute given in the CFC is used as written.
        pmd.setEntityName(entityName != null ? entityName : cfcName.substring(cfcName.lastIndexOf('.') + 1));
        String table = attr(metadata, "table");
        pmd.setTableName(table != null ? table : namingStrategy.getTableName(pmd.getEntityName()));
        pmd.setSchema(attr(metadata, "schema") != null ? attr(metadata, "schema") : ormSettings.getDefaultSchema());
        pmd.setCatalog(attr(metadata, "catalog") != null ? attr(metadata, "catalog") : ormSettings.getDefaultCatalog());
        String datasource = attr(metadata, "datasource");
        pmd.setDatasource(datasource != null ? datasource : ormSettings.getDataSource());
        // These component flags default to false; only lazy, below, defaults to true.
        pmd.setDynamicInsert(flag(metadata, "dynamicinsert", false));
        pmd.setDynamicUpdate(flag(metadata, "dynamicupdate", false));
        pmd.setReadOnly(flag(metadata, "readonly", false));
        pmd.setSelectBeforeUpdate(flag(metadata, "selectbeforeupdate", false));
        pmd.setLazy(flag(metadata, "lazy", true));
        pmd.setWhereString(attr(metadata, "where"));
        pmd.setSaveMapping(attr(metadata, "savemapping"));
        pmd.setDiscriminatorColumn(attr(metadata, "discriminatorcolumn"));
        pmd.setDiscriminatorValue(attr(metadata, "discriminatorvalue"));
        pmd.setJoinColumn(attr(metadata, "joincolumn"));
        pmd.setCacheStrategy(attr(metadata, "cacheuse"));
        pmd.setCacheName(attr(metadata, "cachename"));
        // batchsize is set only when it is given, so otherwise the metadata keeps its own default.
        if (attr(metadata, "batchsize") != null) {
            pmd.setBatchSize(Cast._int(attr(metadata, "batchsize")));
        }
        Object parent = metadata.get("extends");
        // A parent is recorded only when the extended component's metadata marks it persistent;
        // its fullname is taken as the parent's dotted name.
        if (parent instanceof Map && flag((Map) parent, "persistent", false)) {
            pmd.setParentCfcName(attr((Map) parent, "fullname"));
        }
        for (Map prop : getProperties()) {
            bindProperty(pmd, prop);
        }
        return pmd;
    }

    private void bindProperty(CFCPersistenceMetadata pmd, Map prop) {
        // Properties are persistent unless they say otherwise, the opposite default to the
        // component's own persistent attribute.
        if (!flag(prop, "persistent", true)) {
            return;
        }
        String name = attr(prop, "name");
        if (name == null) {
            throw new AttributeValidationException("A property of " + cfcName + " has no name.");
        }
        String fieldType = attr(prop, "fieldtype");
        // fieldtype is matched in lower case, and a missing one means column.
        fieldType = fieldType == null ? "column" : fieldType.toLowerCase();
        String column = attr(prop, "column");
        if (fieldType.equals("id")) {
            IDField id = new IDField();
            id.setName(name);
            id.setAttributes(prop);
            // An explicit column is used as written; only the default taken from the property name
            // goes through the naming strategy.
            id.setColumn(column != null ? column : namingStrategy.getColumnName(name));
            pmd.addIdField(id);
        } else if (fieldType.equals("column")) {
            PropertyField field = new PropertyField();
            field.setName(name);
            field.setAttributes(prop);
            field.setColumn(column != null ? column : namingStrategy.getColumnName(name));
            field.setTable(attr(prop, "table"));
            pmd.addPropertyField(field);
        } else if (fieldType.equals("one-to-many") || fieldType.equals("many-to-one") || fieldType.equals("one-to-one")) {
            RelationField field;
            if (fieldType.equals("many-to-one")) {
                ManyToOneField m = new ManyToOneField();
                m.setInsertable(flag(prop, "insert", true));
                m.setUpdatable(flag(prop, "update", true));
                m.setUnique(flag(prop, "unique", false));
                m.setNotNull(flag(prop, "notnull", false));
                field = m;
            } else if (fieldType.equals("one-to-one")) {
                field = new OneToOneField();
            } else {
                OneToManyField m = new OneToManyField();
                String type = attr(prop, "type");
                // Only struct or array, in any case, set the collection type; any other type value
                // is ignored.
                if (type != null && (type.equalsIgnoreCase("struct") || type.equalsIgnoreCase("array"))) {
                    m.setCollectionType(type);
                }
                m.setOrderBy(attr(prop, "orderby"));
                m.setStructKeyColumn(attr(prop, "structkeycolumn"));
                if (attr(prop, "structkeytype") != null) {
                    m.setStructKeyDataType(attr(prop, "structkeytype"));
                }
                m.setReadOnly(flag(prop, "readonly", false));
                m.setWhereString(attr(prop, "where"));
                field = m;
            }
            field.setName(name);
            field.setAttributes(prop);
            String cfc = attr(prop, "cfc");
            if (cfc == null) {
                // All three relation kinds require the cfc attribute, and its value is resolved
                // against this CFC's directory before it is stored.
                throw new AttributeValidationException("The relation " + name + " of " + cfcName + " names no cfc.");
            }
            field.setTargetComponent(resolveCFCName(cfc));
            field.setCascade(attr(prop, "cascade"));
            field.setLazy(attr(prop, "lazy"));
            field.setFetch(attr(prop, "fetch"));
            field.setMappedBy(attr(prop, "mappedby"));
            field.setInverse(flag(prop, "inverse", false));
            // Unlike the column attribute of id and column properties, fkcolumn and
            // inversejoincolumn always pass through the naming strategy.
            field.setFkColumns(columns(attr(prop, "fkcolumn")));
            field.setInverseJoinColumn(columns(attr(prop, "inversejoincolumn")));
            field.setLinkTable(attr(prop, "linktable"));
            field.setLinkTableSchema(attr(prop, "linkschema"));
            field.setLinkTableCatalog(attr(prop, "linkcatalog"));
            pmd.addRelationField(field);
        } else if (fieldType.equals("collection")) {
            CollectionField field = new CollectionField();
            field.setName(name);
            field.setAttributes(prop);
            pmd.addCollectionField(field);
        } else if (fieldType.equals("version")) {
            VersionField field = new VersionField();
            field.setName(name);
            field.setAttributes(prop);
            pmd.setVersion(field);
        } else if (fieldType.equals("timestamp")) {
            TimeStampField field = new TimeStampField();
            field.setName(name);
            field.setAttributes(prop);
            pmd.setTimestamp(field);
        } else {
            // Any fieldtype not matched above ends the whole build with this exception.
            throw new AttributeValidationException("The fieldtype " + fieldType + " of the property " + name + " of " + cfcName + " is not mapped.");
        }
    }

    /** A persistence attribute of a CFC has a value that the mapping cannot use. */
    public static class AttributeValidationException extends ApplicationException {
        public AttributeValidationException(String message) {
            this.message = message;
        }
    }
}
