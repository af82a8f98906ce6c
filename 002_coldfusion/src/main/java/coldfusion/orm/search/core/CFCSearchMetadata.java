package coldfusion.orm.search.core;

import coldfusion.orm.search.ORMSearchManager;
import coldfusion.util.CaseInsensitiveMap;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 *
 * Acts as container for indexable searchable field information. Also acts as container 
 * for relation fields
 * 
 */
public class CFCSearchMetadata {
    private String entityName;
       
    private String cfcName;
    
    private String ParentEntityName;
   
    private String language;
    
    private boolean autoIndex = true;

    /**
     * One case-insensitive map holds plain, ID and relation fields together, keyed by index field
     * name, so a later field with the same name replaces the earlier one here while both stay in
     * their lists.
     */
    private Map<String, IndexableField> nameVsIndexableFields = new CaseInsensitiveMap();

    private List<IndexableField> indexableFields = new ArrayList<IndexableField>();

    private List<IndexableField> indexableIDFields = new ArrayList<IndexableField>();
    
    /**
     * Stays null until the first relation field is added, so its getter returns null, not an empty
     * list, for an entity without relations.
     */
    private List<IndexableRelationField> indexableRelationFields;

    private static String DOT = ".";

    /**
     * Getter for name of the entity corresponding to CFC
     */
    public String getEntityName() {
        return entityName;
    }

    /**
     * Setter for name of entity corresponding to CFC
     */
    public void setEntityName(String entityName) {
        this.entityName = entityName;
    }

    /**
     * 
     * Getter for CFC name 
     *
     */
    public String getCfcName() {
        return cfcName;
    }
    
    /**
     * Setter for CFC name
     */
    public void setCfcName(String cfcName) {
        this.cfcName = cfcName;
    }

    /**
     * Getter for name of parent entity
     */
    public String getParentEntityName() {
        return ParentEntityName;
    }
    
    /**
     * Setter for name of parent entity
     */
    public void setParentEntityName(String parentEntityName) {
        ParentEntityName = parentEntityName;
    }
    
    /**
     *  Getter for analyzer language specific to the entity
     */
    public String getLanguage() {
        return language;
    }

    /**
     * Setter for analyzer language for the entity
     */
    public void setLanguage(String language) {
        this.language = language;
    }

    /**
     * Getter for auto-index
     * 
     */
    public boolean isAutoIndex() {
    	return autoIndex;
    }
    
    /**
     * Setter for auto-index
     * 
     */
    public void setAutoIndex(boolean autoIndex) {
    	this.autoIndex = autoIndex;
    }
    
    /**
     * Method to add indexable property
     */
    public void addIndexableField(IndexableField field) {
        indexableFields.add(field);
        nameVsIndexableFields.put(field.getIndexFieldName(), field);
    }

    /**
     * Method to add the id field info 
     */
    public void addIndexableIDField(IndexableField idField) {
        indexableIDFields.add(idField);
        nameVsIndexableFields.put(idField.getIndexFieldName(), idField);
    }
    
    /**
     * Method to add the IndexableRelationField.
     */
    public void addIndexableRelationField(IndexableRelationField relationField) {
        if(indexableRelationFields == null) {
            indexableRelationFields = new ArrayList<IndexableRelationField>();
        }
        indexableRelationFields.add(relationField);
        nameVsIndexableFields.put(relationField.getIndexFieldName(), relationField);
    }

    /**
     * Method to obtain the list of Indexable field 
     * 
     */
    public List<IndexableField> getIndexableFields() {
        return indexableFields;
    }

    /**
     * Method to obtain the list of ID fields (Indexable)
     * 
     */
    public List<IndexableField> getIndexableIDFields() {
        return indexableIDFields;
    }

    /**
     * Method to obtain the list of Indexable relation fields  (Indexable) 
     * 
     */
    public List<IndexableRelationField> getIndexableRelationFields() {
        return indexableRelationFields;
    }

    /**
     * Method to obtain particular indexable field data by field-name    
     */
    public IndexableField getIndexableField(String fieldName) {
        return nameVsIndexableFields.get(fieldName);
    }

    /**
     * Method to check if a particular field is indexable
     */
    public boolean isFieldIndexable(String fieldName) {
        boolean contains = nameVsIndexableFields.containsKey(fieldName);
        // A dotted name such as "author.name" with no exact match falls back to the part before
        // the first dot. A leading dot never matches, because indexOf must be above zero. The part
        // after the dot is not checked here.
        if (!contains && fieldName.indexOf(DOT) > 0) {
            String relationFieldName = fieldName.substring(0, fieldName.indexOf(DOT));
            return nameVsIndexableFields.containsKey(relationFieldName);
        }
        return contains;
    }

    /**
     * Method to check if field is store-able
     */
    public boolean isFieldStorable(String fieldName) {
        IndexableField field = nameVsIndexableFields.get(fieldName);
        boolean storable = field != null && field.isIndexStorable();
        // A dotted name with no exact match is resolved through the relation's target component.
        // For example, "author.address.city" is checked as "address.city" against the target's
        // metadata, recursively. There is no fallback for a target without metadata: it is not
        // storable.
        if (field == null && fieldName.indexOf(DOT) > 0) {
            String relationFieldName = fieldName.substring(0, fieldName.indexOf(DOT));
            field = nameVsIndexableFields.get(relationFieldName);
            if (field instanceof IndexableRelationField) {
                String cfcName = ((IndexableRelationField) field).getTargetComponent();
                String targetEntityName = ORMSearchManager.getCurrentSearchFactory().getEntityName(cfcName);
                CFCSearchMetadata smd = ORMSearchManager.getCurrentSearchFactory().getSearchMetadataForReferredCFC(targetEntityName);
                if (smd != null) {
                    fieldName = fieldName.substring(relationFieldName.length() + 1);
                    return smd.isFieldStorable(fieldName);
                } else {
                    return false;
                }
            } else {
                // The prefix names a non-relation field, or nothing at all, so that field's own
                // flag decides.
                return (field != null && field.isIndexStorable());
            }
        }
        return storable;
    }

}
