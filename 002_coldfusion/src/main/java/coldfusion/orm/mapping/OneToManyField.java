/*
 * Holds the settings of a one-to-many collection and works out which foreign-key columns join the
 * target's rows back to this component's table. resolve tries each source in turn: explicitly set
 * fkColumns, then the fk columns of the target's matching many-to-one field, then a naming
 * convention when no table metadata exists, then the link table's foreign keys, and last the
 * target table's foreign keys that reference this table. Columns, inverse join columns and
 * mappedBy found this way are also written into the target's many-to-one field, so both ends hold
 * the same arrays. A SQLException from a metadata lookup is ignored and leaves fkColumns null,
 * which isResolved reports as unresolved.
 */
package coldfusion.orm.mapping;

import coldfusion.sql.DBMetaData;
import coldfusion.sql.ForeignKeyMetaData;
import coldfusion.sql.TableMetaData;
import coldfusion.util.RB;

import java.sql.SQLException;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class OneToManyField extends RelationField {
	
	/**
	 * Defaults to "array"; the setter lowercases its argument, so "Struct" is stored as "struct".
	 */
	private String collectionType = "array";
	private String orderBy;
	
	private String structKeyColumn;
	private String structKeyDataType = "string";
	
	private boolean readOnly;
	
	/**
	 * Defaults to a batch size of 1 and optimistic locking on, until the setters change them.
	 */
	private int batchSize = 1;
	private boolean optimisticLock = true;
	
	private String cacheStrategy;
	private String cacheName;
	
	private String whereString;
	
	private String onDelete;

	public String getCollectionType() {
		return collectionType;
	}

	public void setCollectionType(String collectionType) {
		this.collectionType = collectionType.toLowerCase();
	}

	public boolean isReadOnly() {
		return readOnly;
	}

	public void setReadOnly(boolean readOnly) {
		this.readOnly = readOnly;
	}

	public String getOrderBy() {
		return orderBy;
	}

	public void setOrderBy(String orderBy) {
		this.orderBy = orderBy;
	}

	public String getStructKeyColumn() {
		return structKeyColumn;
	}

	public void setStructKeyColumn(String structKeyColumn) {
		this.structKeyColumn = structKeyColumn;
	}

	public String getStructKeyDataType() {
		return structKeyDataType;
	}

	public void setStructKeyDataType(String structKeyDataType) {
		this.structKeyDataType = structKeyDataType;
	}

	public int getBatchSize() {
		return batchSize;
	}

	public void setBatchSize(int batchSize) {
		this.batchSize = batchSize;
	}

	public void setOptimisticLock(boolean optimisticLock) {
		this.optimisticLock = optimisticLock;
	}

	public boolean isOptimisticLock() {
		return optimisticLock;
	}

	@Override
	public void resolve(CFCPersistenceMetadata cfcPmd, Map<String, CFCPersistenceMetadata> cfcMetaDataMap,
			DBMetaData dbMetaData) {
		// An unknown target component ends resolution before mappedBy is checked, and the field
		// stays unresolved unless fkColumns were already set.
		CFCPersistenceMetadata targetCfcPmd = cfcMetaDataMap.get(targetComponent);
		if (targetCfcPmd == null) {
			return;
		}
		
		// Validation runs before the explicit-fkColumns exit, so a bad mappedBy is rejected even
		// when the columns are given.
		validateMappedByValue(cfcPmd);
		
		if (fkColumns != null) {
			// No need to resolve.
			return;
		}
		
		// Finds the target's many-to-one field that points back at this component, if any; the
		// cast relies on getRelationField returning a ManyToOneField for MANY_TO_ONE.
		ManyToOneField targetManyToOneFied = 
			(ManyToOneField) targetCfcPmd.getRelationField(cfcPmd.getCfcName(), MANY_TO_ONE);
	
		// Reuses the many-to-one side's array only when there is no link table, since a join table
		// needs its own columns.
		if (linkTable == null && targetManyToOneFied != null && targetManyToOneFied.getFkColumns() != null) {
			// Use Many-To-One side info.
			fkColumns = targetManyToOneFied.getFkColumns();
			return;
		}
		
		try {
			TableMetaData thisTableMetadata = null;
			TableMetaData thatTableMetadata = null;
			
			if (dbMetaData != null) {
				thisTableMetadata = dbMetaData.getTableMetaData(cfcPmd.getTableName(), cfcPmd.getSchema(), cfcPmd.getCatalog());
				thatTableMetadata = dbMetaData.getTableMetaData(
					targetCfcPmd.getTableName(), targetCfcPmd.getSchema(), targetCfcPmd.getCatalog());
			}
		
			// The convention applies only when neither table is known and no link table is set. If
			// the target has a many-to-one named "owner", the result is "owner_id"; otherwise it
			// is entityName_idColumn. A null result falls through to the next check, which returns
			// because no metadata exists.
			if (thisTableMetadata == null && thatTableMetadata == null && linkTable == null) {
				//Fall back to convention.
				String relName = targetManyToOneFied == null? null : targetManyToOneFied.getName();
				fkColumns = generateFKColumnNames(cfcPmd, relName);
				if (fkColumns != null) {
					if (targetManyToOneFied != null) {
						targetManyToOneFied.setFkColumns(fkColumns);
					}
					
					return;
				}
			}
			
			// If only one of the two tables has metadata, nothing can be matched, so the field
			// stays unresolved.
			if (dbMetaData == null || thisTableMetadata == null || thatTableMetadata == null) {
				//no db info
				return;
			}
			
			// The link-table branch always returns, whether or not it found columns.
			if (linkTable != null) {
				TableMetaData linkTableMetadata = dbMetaData.getTableMetaData(linkTable, linkTableSchema, linkTableCatalog);
				if (linkTableMetadata != null) {
					Map<String, ForeignKeyMetaData> fkMap = linkTableMetadata.getForeignKeys();
			
					// Each link-table FK column that references this table fills fkColumns, and
					// one that references the target fills inverseJoinColumn; only the first match
					// of each is kept, in the map's key order. For a self-reference the else-if
					// puts the first match in fkColumns and the next in inverseJoinColumn.
					for (String fkCol : fkMap.keySet()) {
						ForeignKeyMetaData fkMetadata = fkMap.get(fkCol);
						String pktableName = fkMetadata.getPktableName();
						
						if (fkColumns == null && pktableName.equalsIgnoreCase(cfcPmd.getTableName())) {
							fkColumns = new String[] { fkCol };
						} else if (inverseJoinColumn == null && pktableName.equalsIgnoreCase(targetCfcPmd.getTableName())) {
							inverseJoinColumn = new String[] { fkCol };
						}
					}	
					
					// The columns are assigned crosswise: the many-to-one's own fk is this side's
					// inverse join column and the reverse, and each is filled only when still
					// empty.
					if (targetManyToOneFied != null) {
						if (targetManyToOneFied.getFkColumns() == null) {
							targetManyToOneFied.setFkColumns(inverseJoinColumn);
						}
						
						if (targetManyToOneFied.getInverseJoinColumn() == null) {
							targetManyToOneFied.setInverseJoinColumn(fkColumns);
						}
						
						return;
					}	
				}

				return;
			}
		
			// Without a link table, the first FK in the target table that references this table
			// supplies the single join column.
			Map<String, ForeignKeyMetaData> fkMap = thatTableMetadata.getForeignKeys();
			for (ForeignKeyMetaData fkMetaData : fkMap.values()) {
				if (fkMetaData.getPktableName().equalsIgnoreCase(cfcPmd.getTableName())) {
					fkColumns = new String[] { fkMetaData.getFkColName() };
				
					if (targetManyToOneFied != null) {
						if (targetManyToOneFied.getFkColumns() == null) {
							targetManyToOneFied.setFkColumns(fkColumns);
						}
						
						//Is this FK constraint on a PK column?
						String pkColName = fkMetaData.getPkColName();
						// When the FK references a column outside this table's primary key, the
						// many-to-one gets as mappedBy the value getMappedPropertyField returns
						// for that column, unless it already has one.
						Set<String> pkColumns = thisTableMetadata.getPkColumns();
						if (!pkColumns.contains(pkColName)) {
							if (targetManyToOneFied.getMappedBy() == null) {
								String mappedPropertyField = cfcPmd.getMappedPropertyField(pkColName);
								targetManyToOneFied.setMappedBy(mappedPropertyField);
							}
						}
					}
					
					// Returns on the first match; if no FK references this table, fkColumns stays
					// null.
					return;
				}
			}
		} catch (SQLException e) {
			//ignore
		}
	}

	/**
	 * Applies only when mappedBy is set and no link table is used. The name must match,
	 * case-sensitively, a property field or a one-to-one relation field of this component
	 * (cfcPmd); otherwise an AttributeValidationException is thrown with the localized
	 * "invalidMappedByValue" message.
	 */
	private void validateMappedByValue(CFCPersistenceMetadata cfcPmd) {
		if (mappedBy != null && linkTable == null) {
			List<PropertyField> propertyFields = cfcPmd.getPropertyFields();
			boolean found = false;
			for (int i = 0; i < propertyFields.size(); i++) {
				PropertyField field = propertyFields.get(i);
				if (field.getName().equals(mappedBy)) {
					found = true;
					break;
				}
			}
			
			if (!found) {
				List<RelationField> relFields = cfcPmd.getRelationFields();
				// A null relation-field list counts as empty.
				int relFieldSize = relFields != null ? relFields.size() : 0;
				for (int i = 0; i < relFieldSize; i++) {
					RelationField relationField = relFields.get(i);
					if (relationField.getRelationType() == ONE_TO_ONE && relationField.getName().equals(mappedBy)) {
						found = true;
						break;
					}
				}
			}
			
			if (!found) {
				throw new CFPropertyBinder.AttributeValidationException(RB.getString(this, "invalidMappedByValue", 
					name, cfcPmd.getCfcName(), mappedBy, cfcPmd.getCfcName()));
			}
		}
	}

	@Override
	public boolean isResolved() {
		// True as soon as any path has set fkColumns, including explicit configuration.
		return fkColumns != null;
	}

	@Override
	public int getRelationType() {
		return ONE_TO_MANY;
	}

	public void setCacheStrategy(String cacheStrategy) {
		this.cacheStrategy = cacheStrategy;
	}

	public String getCacheStrategy() {
		return cacheStrategy;
	}

	public void setCacheName(String cacheName) {
		this.cacheName = cacheName;
	}

	public String getCacheName() {
		return cacheName;
	}

	public String getWhereString() {
		return whereString;
	}

	public void setWhereString(String whereString) {
		this.whereString = whereString;
	}

	public void setOnDelete(String onDeleteCascade) {
		this.onDelete = onDeleteCascade;
	}
	
	public String getOnDelete() {
		return onDelete;
	}
}
