/*
 * Wraps a CFPropertyBinder, which loads the component's metadata, and reads the search attributes
 * from that metadata with its own attr and flag helpers, which treat blank values as absent.
 * isIndexable decides whether the component takes part in search at all. getCFCSearchMetadata
 * builds a new CFCSearchMetadata on every call, looking entity names up in the
 * HibernateConfiguration. isIndexable is false when that configuration has no entity for the
 * component.
 */
package coldfusion.orm.search.core;

import coldfusion.orm.ORMSettings;
import coldfusion.orm.hibernate.HibernateConfiguration;
import coldfusion.orm.mapping.CFPropertyBinder;
import coldfusion.orm.mapping.DefaultNamingStrategy;
import coldfusion.runtime.Cast;

import java.util.Map;

/**
 * Reads the search attributes of a persistent CFC: the component is indexed when it says
 * indexable="true" (with indexlanguage, else the application's search language, and autoindex),
 * and so are its properties that say
 * indexable="true" (with indexfieldname, indextokenize, indexstore, indexboost, indexlanguage);
 * its id properties are always in the index.
 */
public class SearchPropertyBinder {

    private final CFPropertyBinder cfc;
    private final HibernateConfiguration configuration;
    private final ORMSettings ormSettings;

    public SearchPropertyBinder(String cfcPath, ORMSettings ormSettings, HibernateConfiguration configuration) {
        // The binder only loads metadata here; it gets DefaultNamingStrategy and null for the
        // database metadata map.
        this.cfc = new CFPropertyBinder(cfcPath, null, ormSettings, DefaultNamingStrategy.INSTANCE);
        this.configuration = configuration;
        this.ormSettings = ormSettings;
    }

    private static String attr(Map m, String key) {
        Object v = m.get(key);
        String s = v == null ? null : Cast._String(v).trim();
        return s == null || s.length() == 0 ? null : s;
    }

    private static boolean flag(Map m, String key, boolean dflt) {
        String v = attr(m, key);
        return v == null ? dflt : Cast._boolean(v);
    }

    public boolean isIndexable() {
        // All three must hold: the component is persistent, it says indexable="true", and the
        // configuration has an entity name for its dotted name.
        return cfc.isPersistent() && flag(cfc.getMetadata(), "indexable", false) && configuration.getEntityName(cfc.getCFCName()) != null;
    }

    public CFCSearchMetadata getCFCSearchMetadata() {
        Map meta = cfc.getMetadata();
        CFCSearchMetadata smd = new CFCSearchMetadata();
        String cfcName = cfc.getCFCName();
        smd.setEntityName(configuration.getEntityName(cfcName));
        // The search metadata gets the short component name: "models.Order" gives "Order".
        smd.setCfcName(cfcName.substring(cfcName.lastIndexOf('.') + 1));
        String language = attr(meta, "indexlanguage");
        smd.setLanguage(language != null ? language : ormSettings.getSearchSetting().getLanguage());
        // autoindex defaults to true when the component does not set it.
        smd.setAutoIndex(flag(meta, "autoindex", true));
        Object parent = meta.get("extends");
        if (parent instanceof Map && attr((Map) parent, "fullname") != null) {
            smd.setParentEntityName(configuration.getEntityName(attr((Map) parent, "fullname")));
        }
        for (Map prop : cfc.getProperties()) {
            String fieldType = attr(prop, "fieldtype");
            // fieldtype is compared ignoring case; id properties are indexed whether or not they
            // say indexable.
            boolean id = "id".equalsIgnoreCase(fieldType);
            if (!id && !flag(prop, "indexable", false)) {
                continue;
            }
            // Non-id properties count only with no fieldtype or with fieldtype column, so an
            // indexable relation property is skipped here.
            if (!id && fieldType != null && !"column".equalsIgnoreCase(fieldType)) {
                continue;
            }
            IndexableField field = new IndexableField();
            field.setName(attr(prop, "name"));
            String indexName = attr(prop, "indexfieldname");
            field.setIndexFieldName(indexName != null ? indexName : field.getName());
            // ormtype wins over type when both are given.
            field.setType(attr(prop, "ormtype") != null ? attr(prop, "ormtype") : attr(prop, "type"));
            // A property without indexlanguage inherits the component's language, which itself
            // defaults to the application's search language.
            field.setLanguage(attr(prop, "indexlanguage") != null ? attr(prop, "indexlanguage") : smd.getLanguage());
            if (id) {
                // Key fields are never tokenized and are always stored, whatever their attributes
                // say.
                field.setIndextokenize(false);
                field.setIndexStore("yes");
                smd.addIndexableIDField(field);
            } else {
                field.setIndextokenize(flag(prop, "indextokenize", true));
                field.setIndexStore(attr(prop, "indexstore"));
                if (attr(prop, "indexboost") != null) {
                    // indexboost is parsed as a double and narrowed to float, so "1.5" gives 1.5f;
                    // without it the field keeps its default boost.
                    field.setBoost((float) Cast._double(attr(prop, "indexboost")));
                }
                smd.addIndexableField(field);
            }
        }
        return smd;
    }
}
