/*
 * Describes how one persistent component maps to the database: its table location, inheritance,
 * locking, caching and loading options, plus its id, property, embedded, relation and collection
 * fields. Fields are collected through the add methods. Properties with their own table, and
 * many-to-one or one-to-one relations with a link table, are grouped in joinedFields under that
 * table name instead of the plain lists. Once every component's metadata is built,
 * resolveRelationships asks each relation to resolve against the map of all components and
 * optional database metadata. setParentCFCPmd links a subclass to its parent and fills in either a
 * join column or discriminator defaults.
 */
package coldfusion.orm.mapping;

import coldfusion.sql.DBMetaData;
import coldfusion.sql.ForeignKeyMetaData;
import coldfusion.sql.TableMetaData;
import coldfusion.util.CaseInsensitiveMap;
import coldfusion.util.RB;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class CFCPersistenceMetadata {
    private String entityName;
    private String cfcName;
    private String parentCfcName;
    private String tableName;
    private String schema;
    private String catalog;
    private boolean dynamicInsert;
    private boolean dynamicUpdate;
    private boolean readOnly;
    private boolean selectBeforeUpdate;
    private String discriminatorColumn;
    private String discriminatorValue;
    private String joinColumn;
    private int batchSize;
    private String optimisticLock;
    /**
     * Defaults to true, so an entity loads lazily unless setLazy(false) is called.
     */
    private boolean lazy = true;
    private String rowId;
    /**
     * Holds null, a single IDField, or a CompositeID once two or more key parts have been added;
     * see the addIdField overloads.
     */
    private Object id;
    private coldfusion.orm.mapping.VersionField version;
    private TimeStampField timestamp;
    /**
     * Only this list is created eagerly. The embedded, relation and collection lists and
     * joinedFields stay null until their first add, so their getters can return null.
     */
    private List<PropertyField> propertyFields = new ArrayList<PropertyField>();
    private List<EmbeddedField> embeddedFields;
    private List<RelationField> relationFields;
    private List<CollectionField> collectionFields;
    private CFCPersistenceMetadata parentCFCPmd;
    /**
     * Keys are secondary table names, matched ignoring case. Each value lists the properties and
     * single-valued relations stored in that table.
     */
    private Map<String, List<Field>> joinedFields;
    private String whereString;
    private String saveMapping;
    private String datasource;
    
    private String cacheName;
    private String cacheStrategy;
    

    public String getEntityName() {
        return entityName;
    }

    public void setEntityName(String entityName) {
        this.entityName = entityName;
    }

    public String getCfcName() {
        return cfcName;
    }

    public void setCfcName(String cfcName) {
        this.cfcName = cfcName;
    }

    public String getParentCfcName() {
        return parentCfcName;
    }

    public void setParentCfcName(String parentCfcName) {
        this.parentCfcName = parentCfcName;
    }

    public String getTableName() {
        return tableName;
    }

    public void setTableName(String tableName) {
        this.tableName = tableName;
    }

    public String getSchema() {
        return schema;
    }

    public void setSchema(String schema) {
        this.schema = schema;
    }

    public String getCatalog() {
        return catalog;
    }

    public void setCatalog(String catalog) {
        this.catalog = catalog;
    }

    public boolean isDynamicInsert() {
        return dynamicInsert;
    }

    public void setDynamicInsert(boolean dynamicInsert) {
        this.dynamicInsert = dynamicInsert;
    }

    public boolean isDynamicUpdate() {
        return dynamicUpdate;
    }

    public void setDynamicUpdate(boolean dynamicUpdate) {
        this.dynamicUpdate = dynamicUpdate;
    }

    public boolean isReadOnly() {
        return readOnly;
    }

    public void setReadOnly(boolean readOnly) {
        this.readOnly = readOnly;
    }

    public boolean isSelectBeforeUpdate() {
        return selectBeforeUpdate;
    }

    public void setSelectBeforeUpdate(boolean selectBeforeUpdate) {
        this.selectBeforeUpdate = selectBeforeUpdate;
    }

    public String getDiscriminatorValue() {
        return discriminatorValue;
    }

    public void setDiscriminatorValue(String discriminatorValue) {
        this.discriminatorValue = discriminatorValue;
    }

    public String getDiscriminatorColumn() {
        return discriminatorColumn;
    }

    public void setDiscriminatorColumn(String discriminatorColumn) {
        this.discriminatorColumn = discriminatorColumn;
    }

    public String getJoinColumn() {
        return joinColumn;
    }

    public void setJoinColumn(String joinColumn) {
        this.joinColumn = joinColumn;
    }

    /**
     * The first key field is stored as is. A second one replaces it with a CompositeID holding the
     * old field, then the new one. Later fields are appended to that composite.
     */
    public void addIdField(IDField idField) {
        if (id == null) {
            id = idField;
        } else {
            CompositeID compositeId = null;
            if (id instanceof CompositeID) {
                compositeId = (CompositeID) id;
                compositeId.addField(idField);
            } else {
                compositeId = new CompositeID();
                compositeId.addField((IDField) id);
                compositeId.addField(idField);
                id = compositeId;
            }
        }
    }
    
    /*
     * Adds a many-to-one relation that is part of the primary key.
     */
    public void addIdField(ManyToOneField manyToOne) {
    	// Always leaves a CompositeID. If id held a single IDField, the many-to-one is added first
    	// and the earlier IDField after it. If id was null, the composite holds only the
    	// many-to-one.
    	CompositeID compositeId = null;
    	if (id instanceof CompositeID) {
    		compositeId = (CompositeID) id;
    		compositeId.addField(manyToOne);
		} else {
			compositeId = new CompositeID();
			compositeId.addField(manyToOne);
			if(id instanceof IDField){
				compositeId.addField((IDField)id);
			}
		}
    	id = compositeId;
    }

    public Object getIdField() {
        return id;
    }

    public void addPropertyField(PropertyField field) {
        // A property with its own table goes only into joinedFields. Because of this,
        // getPropertyFields and getMappedPropertyField never see it.
        if (field.getTable() != null) {
            if (joinedFields == null) {
                joinedFields = new CaseInsensitiveMap();
            }
            List<Field> fieldList = joinedFields.get(field.getTable());
            if (fieldList == null) {
                fieldList = new ArrayList<Field>();
                joinedFields.put(field.getTable(), fieldList);
            }
            fieldList.add(field);
        } else {
            propertyFields.add(field);
        }
    }

    public List<PropertyField> getPropertyFields() {
        return propertyFields;
    }

    public Map<String, List<Field>> getJoinedFields() {
        return joinedFields;
    }

    //find the property name corresponding to this columnName.
    public String getMappedPropertyField(String columnName) {
        // Only primary-table properties are searched, and the first column match ignoring case
        // wins. Each property must have a non-null column name, because equalsIgnoreCase is called
        // on it. The method returns null when no property maps the column.
        for (PropertyField field : propertyFields) {
            if (field.getColumn().equalsIgnoreCase(columnName)) {
                return field.getName();
            }
        }
        return null;
    }
    
    public void addEmbeddedField(EmbeddedField field){
    	if(embeddedFields == null){
    		embeddedFields = new ArrayList<EmbeddedField>();
    	}
    	embeddedFields.add(field);
    }
    
    public List<EmbeddedField> getEmbeddedFields(){
    	return embeddedFields;
    }

    public void addRelationField(RelationField field) {
        // Only single-valued relations with a link table are grouped by that table. Any other
        // relation, including one that has a link table, goes into relationFields.
        if(field.getLinkTable()!=null && (field instanceof ManyToOneField || field instanceof OneToOneField)) {
        	if (joinedFields == null) {
                joinedFields = new CaseInsensitiveMap();
            }
            List<Field> fieldList = joinedFields.get(field.getLinkTable());
            if (fieldList == null) {
                fieldList = new ArrayList<Field>();
                joinedFields.put(field.getLinkTable(), fieldList);
            }
            fieldList.add(field);
        }
        else {	        	            
		    if (relationFields == null) {
		        relationFields = new ArrayList<RelationField>();
		    }
		    relationFields.add(field);
        }
    }

    public List<RelationField> getRelationFields() {
        return relationFields;
    }

    /**
     * Searches relationFields first, then relations in joinedFields. It returns the first field
     * whose type equals relationType and whose target matches targetComponent ignoring case, or
     * null if none does. ManyToOneField.resolve uses it to find the opposite one-to-many side.
     */
    public RelationField getRelationField(String targetComponent, int relationType) {
        if (relationFields != null) {
            for (RelationField field : relationFields) {
                if (field.getRelationType() == relationType && field.getTargetComponent().equalsIgnoreCase(targetComponent))
                    return field;
            }
        }
        if(joinedFields!=null) {
        	for(String joinTable : joinedFields.keySet()) {
        		List<Field> joinedProperties = joinedFields.get(joinTable);
        		if(joinedProperties==null || joinedProperties.size()==0)
        			continue;
        		for(Field field : joinedProperties) {
        			if(!(field instanceof RelationField))
        				continue;
        			RelationField relField = (RelationField)field;
        			if(relField.getRelationType() == relationType && relField.getTargetComponent().equalsIgnoreCase(targetComponent))
        				return relField;
        		}
        	}
        }
        return null;
    }

    public void addCollectionField(CollectionField col) {
        if (collectionFields == null) {
            collectionFields = new ArrayList<CollectionField>();
        }
        collectionFields.add(col);
    }

    public List<CollectionField> getCollectionFields() {
        return collectionFields;
    }

    public int getBatchSize() {
        return batchSize;
    }

    public void setBatchSize(int batchSize) {
        this.batchSize = batchSize;
    }

    public boolean isLazy() {
        return lazy;
    }

    public void setLazy(boolean lazy) {
        this.lazy = lazy;
    }

    public String getOptimisticLock() {
        return optimisticLock;
    }

    public void setOptimisticLock(String optimisticLock) {
        this.optimisticLock = optimisticLock;
    }

    public String getRowId() {
        return rowId;
    }

    public void setRowId(String rowId) {
        this.rowId = rowId;
    }

    public TimeStampField getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(TimeStampField timestamp) {
        this.timestamp = timestamp;
    }

    public VersionField getVersion() {
        return version;
    }

    public void setVersion(VersionField version) {
        this.version = version;
    }

    /**
     * Resolution runs in three passes: plain relations, then relations stored in joinedFields,
     * then many-to-one parts of a composite id. The first relation still unresolved after its
     * resolve call stops the whole process with an AttributeValidationException naming that field
     * and this component.
     */
    public void resolveRelationships(Map<String, CFCPersistenceMetadata> cfcMetaDataMap, DBMetaData dbMetaData) {
        if (relationFields != null) {
            Iterator<RelationField> iterator = relationFields.iterator();
            while (iterator.hasNext()) {
                RelationField relationField = iterator.next();
                relationField.resolve(this, cfcMetaDataMap, dbMetaData);
                if (!relationField.isResolved()) {
                    throw new CFPropertyBinder.AttributeValidationException(RB.getString(this, "unresolvedRelation", relationField.getName(), cfcName));
                }
            }
        }
        if(joinedFields!=null){
        	for(String joinedTable : joinedFields.keySet()) {
        		List<Field> fields = joinedFields.get(joinedTable);
        		// An empty table entry has nothing to resolve.
        		if(fields.size()==0)
        			continue;
        		Iterator<Field> iterator = fields.iterator();
	            while (iterator.hasNext()) {
	                Field joinField = iterator.next();
	                // Joined properties that are not relations are skipped; only relations need
	                // resolving.
	                RelationField relationField = (joinField instanceof RelationField) ? (RelationField)joinField : null;
	                if(relationField!=null) {
		                relationField.resolve(this, cfcMetaDataMap, dbMetaData);
		                if (!relationField.isResolved()) {
		                    throw new CFPropertyBinder.AttributeValidationException(RB.getString(this, "unresolvedRelation", relationField.getName(), cfcName));
		                }
	                }
	            }
        	}
        }
        //Make sure that ManyToOne fields that are part of the composite id are resolved.
        List<ManyToOneField> idManyToOneFields = null;
        // Many-to-one key parts live only inside the CompositeID and not in relationFields, so
        // they need their own pass.
        if(id instanceof CompositeID) {
        	idManyToOneFields = ((CompositeID)id).getManyToOneFields();
        }
                        
        if (idManyToOneFields != null) {
        	for(RelationField relationField : idManyToOneFields){
        		relationField.resolve(this, cfcMetaDataMap, dbMetaData);
                if (!relationField.isResolved()) {
                    throw new CFPropertyBinder.AttributeValidationException(RB.getString(this, "unresolvedRelation", relationField.getName(), cfcName));
                }	
        	}
        }
    }

    /**
     * Does nothing for a null parent. If the child's table differs from the parent's, the child
     * uses its own table and needs a joinColumn. If both share one table, the rows are told apart
     * by discriminator defaults. tableName must be set before this call, because equalsIgnoreCase
     * is called on it.
     */
    public void setParentCFCPmd(CFCPersistenceMetadata parentCfc, DBMetaData dbMetaData) {
        if(parentCfc==null)
            return;
        this.parentCFCPmd = parentCfc;
        String tableName = getTableName();
        String parentTable = parentCfc.getTableName();
        if(!tableName.equalsIgnoreCase(parentTable)) {
            // An explicit joinColumn skips the database lookup. Otherwise the first foreign key in
            // the child table that references the parent table supplies the column.
            if(joinColumn==null && dbMetaData!=null) {
                try {
                    TableMetaData tableMetaData = dbMetaData.getTableMetaData(tableName, schema, catalog);
                    if(tableMetaData!=null) {
                        Map<String,ForeignKeyMetaData> fks = tableMetaData.getForeignKeys();
                        for(ForeignKeyMetaData fkMetaData : fks.values()) {
                            if(fkMetaData.getPktableName().equalsIgnoreCase(parentTable)) {
                                joinColumn = fkMetaData.getFkColName();
                                // The first matching key in the map's iteration order wins.
                                break;
                            }
                        }
                    }
                } catch (SQLException e) {
                    //Ignore; a missing joinColumn is reported below.
                }
            }
            // This throws both when no foreign key matched and when the lookup failed with an
            // SQLException.
            if(joinColumn==null)
                throw new CFPropertyBinder.AttributeValidationException(RB.getString(this, "joinColumnMissing", cfcName));
        } else {
            // Single-table case. The parent's discriminator column defaults to its entity name
            // plus "Type", so entity "Employee" gives "EmployeeType". The child's discriminator
            // value defaults to its own entity name.
            if(parentCFCPmd.getDiscriminatorColumn()==null)
                parentCFCPmd.setDiscriminatorColumn(parentCFCPmd.getEntityName()+"Type");

            if(discriminatorValue==null)
                discriminatorValue = this.entityName;
        }
    }

    public CFCPersistenceMetadata getParentCFCPmd() {
        return parentCFCPmd;
    }
    
    public void setCacheName(String cacheName) {
		this.cacheName = cacheName;
	}

	public String getCacheName() {
		return cacheName;
	}
	
	public String getCacheStrategy() {
		return cacheStrategy;
	}

	public void setCacheStrategy(String cacheStrategy) {
		this.cacheStrategy = cacheStrategy;
	}

	public void setWhereString(String whereString) {
        this.whereString = whereString;
    }

    public String getWhereString() {
        return whereString;
    }

    public String getSaveMapping() {
        return saveMapping;
    }

    public void setSaveMapping(String saveMapping) {
        this.saveMapping = saveMapping;
    }

    public void setDatasource(String datasource) {
        this.datasource = datasource;
    }

    public String getDatasource() {
        return datasource;
    }
}
