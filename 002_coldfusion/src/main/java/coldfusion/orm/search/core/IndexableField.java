package coldfusion.orm.search.core;

import java.util.HashMap;

import org.apache.lucene.search.SortField;

/**
 * The IndexableField like value object for storing the meta data for the properties of the CFC's which are of Indexable nature. 
 * 
 */
public class IndexableField {
    /**
     * Maps property type names to sort types. Byte and short sort as INT. Lookup is
     * case-sensitive, so "Int" falls back to STRING.
     */
    private static HashMap<String, SortField.Type> sortFieldTypeMap = new HashMap<String, SortField.Type>();
    static {
        sortFieldTypeMap.put("byte", SortField.Type.INT);
        sortFieldTypeMap.put("int", SortField.Type.INT);
        sortFieldTypeMap.put("integer", SortField.Type.INT);
        sortFieldTypeMap.put("short", SortField.Type.INT);
        sortFieldTypeMap.put("double", SortField.Type.DOUBLE);
        sortFieldTypeMap.put("long", SortField.Type.LONG);
        sortFieldTypeMap.put("float", SortField.Type.FLOAT);
        sortFieldTypeMap.put("string", SortField.Type.STRING);
        sortFieldTypeMap.put("custom", SortField.Type.CUSTOM);
    }

    private String STORE_COMPRESSED = "compressed";

    private String name;

    private String indexFieldName;

    private boolean indexable = true;

    private boolean indextokenize = true;

    /**
     * The default "no" matches indexStorable being false until setIndexStore is called.
     */
    private String indexStore = "no";

    private boolean indexStorable = false;

    private boolean storeCompressed = false;

    private String language;

    /**
     * 1.0 leaves the field's score weight unchanged.
     */
    private float boost = 1.0f;

    private String type;

    /**
     * Getter for name of the property which is of searchable nature
     */
    public String getName() {
        return name;
    }

    /**
     * Setter for name of the property which is of searchable nature
     */
    public void setName(String name) {
        this.name = name;
    }

    /**
     * Getter for lucene 'field' field-name  
     */
    public String getIndexFieldName() {
        return indexFieldName;
    }

    /**
     * Setter for a property within index
     */
    public void setIndexFieldName(String indexFieldName) {
        this.indexFieldName = indexFieldName;
    }

    /**
     * Getter for whether the field property is indexable 
     */
    public boolean isIndexable() {
        return indexable;
    }

    /**
     * Getter for whether the field property is tokenized 
     */
    public boolean isIndextokenize() {
        return indextokenize;
    }

    /**
     * Setter for whether the field property is tokenized 
     */
    public void setIndextokenize(boolean indextokenize) {
        this.indextokenize = indextokenize;
    }

    /**
     * Setter for the store-type
     */
    public void setIndexStore(String indexStore) {
        this.indexStore = indexStore;
        parsesStore(indexStore);
    }

    /**
     * Method to parses the property store to set storability and compression 
     */
    private void parsesStore(String indexStore) {
        // Null clears storability. "compressed" sets both flags, and "true" or "yes" sets
        // storability. Any other value, such as "no", leaves both flags as they were.
        if (indexStore == null) {
            indexStorable = false;
        } else if (indexStore.equalsIgnoreCase(STORE_COMPRESSED)) {
            indexStorable = true;
            storeCompressed = true;
        } else if (indexStore.equalsIgnoreCase("true") || indexStore.equalsIgnoreCase("yes")) {
            indexStorable = true;
        }
    }

    /**
     * Getter to check if field is storable 
     */
    public boolean isIndexStorable() {
        return indexStorable;
    }

    /**
     * Getter for analyzer language to be used for indexable property
     */
    public String getLanguage() {
        return language;
    }

    /**
     * Setter for analyzer language to be used for indexable property
     */
    public void setLanguage(String language) {
        this.language = language;
    }

    /**
     * Getter for boost for this indexable field
     */
    public float getBoost() {
        return boost;
    }

    /**
     * Setter for boost for this indexable field
     */
    public void setBoost(float boost) {
        this.boost = boost;
    }

    /**
     * Getter for the type of the indexable field, used to pick the sort-field type
     */
    public String getType() {
        return type;
    }

    /**
     * Setter for the type of the indexable field, used to pick the sort-field type
     */
    public void setType(String type) {
        this.type = type;
    }

    /**
     * Getter for required sort-field type 
     */
    public SortField.Type getSearchableFieldType() {
        // A null or unmapped type sorts as STRING.
        if(type != null && sortFieldTypeMap.containsKey(type)) {
            return sortFieldTypeMap.get(type);
        } else {
            return SortField.Type.STRING;
        }
    }
}
