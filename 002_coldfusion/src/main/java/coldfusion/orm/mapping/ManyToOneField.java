/*
 * A many-to-one relation mapping. Insertable, updatable and optimistic locking default to true.
 * The relation counts as resolved once fkColumns is non-null. resolve fills fkColumns from the
 * first source that works, in this order: explicit columns, the target's one-to-many back to this
 * component, generated names when neither table is known to the database, the link table's foreign
 * keys, and finally this table's foreign keys to the target table. Columns it finds are copied to
 * the opposite one-to-many when that side lacks them, so both ends agree.
 */
package coldfusion.orm.mapping;

import coldfusion.sql.DBMetaData;
import coldfusion.sql.ForeignKeyMetaData;
import coldfusion.sql.TableMetaData;
import coldfusion.util.RB;

import java.sql.SQLException;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ManyToOneField extends RelationField {
    private boolean insertable = true;
    private boolean updatable = true;
    private boolean unique;
    protected boolean notNull;
    private boolean optimisticLock = true;
    private boolean missingRowIgnored;
    //Additional parameters
    private String indexName;
    private String uniqueKeyName;
    private String fkName;

    public boolean isInsertable() {
        return insertable;
    }

    public void setInsertable(boolean insertable) {
        this.insertable = insertable;
    }

    public boolean isUpdatable() {
        return updatable;
    }

    public void setUpdatable(boolean updatable) {
        this.updatable = updatable;
    }

    public boolean isUnique() {
        return unique;
    }

    public void setUnique(boolean unique) {
        this.unique = unique;
    }

    public boolean isNotNull() {
        return notNull;
    }

    public void setNotNull(boolean notNull) {
        this.notNull = notNull;
    }

    public boolean isOptimisticLock() {
        return optimisticLock;
    }

    public void setOptimisticLock(boolean optimisticLock) {
        this.optimisticLock = optimisticLock;
    }

    public boolean isMissingRowIgnored() {
        return missingRowIgnored;
    }

    public void setMissingRowIgnored(boolean missingRowIgnored) {
        this.missingRowIgnored = missingRowIgnored;
    }

    public void resolve(CFCPersistenceMetadata cfcPmd, Map<String, CFCPersistenceMetadata> cfcMetaDataMap, DBMetaData dbMetaData) {
    	CFCPersistenceMetadata targetCfcPmd = cfcMetaDataMap.get(targetComponent);
        // An unknown target returns with the field unresolved. resolveRelationships then reports
        // it.
        if (targetCfcPmd == null) {
            return;
        }
        
        // mappedBy is validated even when columns were given explicitly.
        validateMappedByValue(cfcPmd, targetCfcPmd);

        // Explicit columns win, and no database lookup is made.
        if (fkColumns != null) {
            return;
        }        
        
        OneToManyField targetOneToManyFied = (OneToManyField) targetCfcPmd.getRelationField(cfcPmd.getCfcName(), ONE_TO_MANY);
        // Without a link table, the opposite one-to-many's columns are reused as they are.
        if (linkTable == null && targetOneToManyFied != null && targetOneToManyFied.getFkColumns() != null) {
            fkColumns = targetOneToManyFied.getFkColumns();
            return;
        }
        try {
            TableMetaData thisTableMetadata = null, thatTableMetadata = null;
            if (dbMetaData != null) {
                thisTableMetadata = dbMetaData.getTableMetaData(cfcPmd.getTableName(), cfcPmd.getSchema(), cfcPmd.getCatalog());
                thatTableMetadata = dbMetaData.getTableMetaData(targetCfcPmd.getTableName(), targetCfcPmd.getSchema(), targetCfcPmd.getCatalog());
            }
            // This path is taken when both tables are missing from the database, or when no
            // metadata is available, and there is no link table. Column names are then generated
            // from the target and this field's name and shared with the opposite side.
            if (thisTableMetadata == null && thatTableMetadata == null && linkTable == null) {
                fkColumns = generateFKColumnNames(targetCfcPmd, name);
                if (fkColumns != null) {
                    if (targetOneToManyFied != null) {
                        targetOneToManyFied.setFkColumns(fkColumns);
                    }
                    return;
                }
            }

            // Without metadata for both tables, nothing more can be derived. The field stays
            // unresolved unless columns were generated above.
            if (dbMetaData == null || thisTableMetadata == null || thatTableMetadata == null) {
                return;
            }

            if (linkTable != null) {
                //Check if the link table exists in DB.
                TableMetaData linkTableMetadata = dbMetaData.getTableMetaData(linkTable, linkTableSchema, linkTableCatalog);
                if (linkTableMetadata != null) {
                	Map<String, ForeignKeyMetaData> fkMap = linkTableMetadata.getForeignKeys();
                	for(String fkCol : fkMap.keySet()){
                		ForeignKeyMetaData fkMetadata = fkMap.get(fkCol);
                		String pktableName = fkMetadata.getPktableName();
                		if(fkColumns == null && pktableName.equalsIgnoreCase(cfcPmd.getTableName())){
                			fkColumns = new String[]{fkCol};
                		}
                		else if(inverseJoinColumn == null && pktableName.equalsIgnoreCase(targetCfcPmd.getTableName())){
                			inverseJoinColumn = new String[]{fkCol};
                		}
                	}
                    // Columns are copied to the opposite side swapped, because its join column is
                    // this side's inverse column.
                    if (targetOneToManyFied != null) {
                    	if(targetOneToManyFied.getFkColumns() == null){
                    		targetOneToManyFied.setFkColumns(inverseJoinColumn);
                    	}
                    	if(targetOneToManyFied.getInverseJoinColumn() == null){
                    		targetOneToManyFied.setInverseJoinColumn(fkColumns);
                    	}
                    }
                    return;
                }
                // A link table not found in the database leaves the field unresolved.
                return;
            }
            Map<String, ForeignKeyMetaData> fkMap = thisTableMetadata.getForeignKeys();
            ForeignKeyMetaData fkMetaData;
            for (Iterator iterator = fkMap.values().iterator(); iterator.hasNext();) {
                fkMetaData = (ForeignKeyMetaData) iterator.next();
                // The first foreign key in this table that references the target table supplies
                // the column.
                if (fkMetaData.getPktableName().equalsIgnoreCase(targetCfcPmd.getTableName())) {
                    fkColumns = new String[]{fkMetaData.getFkColName()};
                    
                    String pkColName = fkMetaData.getPkColName();
                    Set<String> pkColumns = thatTableMetadata.getPkColumns();
                    // If the key references a target column outside its primary key, mappedBy is
                    // set to the target property mapped to that column. The result is null if no
                    // property maps it.
                    if (!pkColumns.contains(pkColName) && mappedBy == null) {
                        mappedBy = targetCfcPmd.getMappedPropertyField(pkColName);
                    }

                    if (targetOneToManyFied != null && targetOneToManyFied.getFkColumns() == null) {
                        targetOneToManyFied.setFkColumns(fkColumns);
                    }
                    return;
                }
            }
        } catch (SQLException e) {
        }
    }
    
    private void validateMappedByValue(CFCPersistenceMetadata cfcPmd, CFCPersistenceMetadata targetCFCPmd) {
    	// Runs only when mappedBy is set and there is no link table. The name must equal,
    	// case-sensitively, a primary-table property of the target or a one-to-one relation in its
    	// relationFields. Joined fields are not searched, and anything else throws.
    	if (mappedBy != null && linkTable==null) {
    		boolean found = false;
			List<PropertyField> propertyFields = targetCFCPmd.getPropertyFields();
			for (int i = 0; i < propertyFields.size(); i++) {
				PropertyField field = propertyFields.get(i);
				if (field.getName().equals(mappedBy)) {
					found=true;
					break;
				}
			}
			if(!found) {
				List<RelationField> relFields = targetCFCPmd.getRelationFields();
				int relFieldSize = (relFields != null ? relFields.size() : 0);
				for (int i = 0; i < relFieldSize; i++) {
					RelationField relationField = relFields.get(i);
					if(relationField.getRelationType()==ONE_TO_ONE && relationField.getName().equals(mappedBy)) {
						found=true;
						break;
					}
				}
			}
			if(!found)
				throw new CFPropertyBinder.AttributeValidationException(RB.getString(this, "invalidMappedByValue", name, cfcPmd.getCfcName(), mappedBy, targetCFCPmd.getCfcName()));
		}
    }
    
    public boolean isResolved() {
        return fkColumns != null;
    }

    public int getRelationType() {
        return MANY_TO_ONE;
    }
    
    public void setIndexName(String index) {
    	indexName = index;
    }
    
    public String getIndexName() {
    	return indexName;
    }
    
    public void setUniqueKeyName(String uniqueKey) {
    	uniqueKeyName = uniqueKey;
    }
    
    public String getUniqueKeyName() {
    	return uniqueKeyName;
    }
    
    public void setForeignKeyName(String fkName) {
    	this.fkName = fkName;
    }
    
    public String getForeignKeyName() {
    	return fkName;
    }
}
