/*
 * Base for relation mappings, holding the target component, cascade, fetch, mappedBy, join columns
 * and link-table location shared by every relation kind. Subclasses implement resolve to fill in
 * join columns from other fields or database metadata, isResolved to report the outcome, and
 * getRelationType to return one of the four type codes. generateFKColumnNames supplies
 * convention-based column names when no metadata is available.
 */
package coldfusion.orm.mapping;

import coldfusion.sql.DBMetaData;

import java.util.List;
import java.util.Map;

public abstract class RelationField extends Field {
	
	protected String targetComponent;
	
	protected String cascade;
	
	protected String entityName;
	
	protected String lazy;
	protected String fetch;
	
	protected String mappedBy;
	
	/**
	 * Both arrays are null until known; subclasses test for null to decide whether a relation is
	 * resolved.
	 */
	protected String[] fkColumns;
	protected String[] inverseJoinColumn;
	
	protected String linkTable;
	protected String linkTableSchema;
	protected String linkTableCatalog;
	
	private String sqlType;
	
	/**
	 * Type codes returned by getRelationType and passed to getRelationField to find the matching
	 * field on the other end.
	 */
	public static final int ONE_TO_ONE = 1;
	public static final int ONE_TO_MANY = 2;
	public static final int MANY_TO_ONE = 3;
	public static final int MANY_TO_MANY = 4;
	
	private boolean inverse;

	public String getCascade() {
		return cascade;
	}

	public void setCascade(String cascade) {
		this.cascade = cascade;
	}

	public String getEntityName() {
		return entityName;
	}

	public void setEntityName(String entityName) {
		this.entityName = entityName;
	}

	public String getFetch() {
		return fetch;
	}

	public void setFetch(String fetch) {
		this.fetch = fetch;
	}

	public String getLazy() {
		return lazy;
	}

	public void setLazy(String lazy) {
		this.lazy = lazy;
	}

	public String getTargetComponent() {
		return targetComponent;
	}

	public void setTargetComponent(String targetComponent) {
		this.targetComponent = targetComponent;
	}

	public String getMappedBy() {
		return mappedBy;
	}

	public void setMappedBy(String mappedBy) {
		this.mappedBy = mappedBy;
	}

	public String[] getFkColumns() {
		return fkColumns;
	}

	public void setFkColumns(String[] fkColumns) {
		this.fkColumns = fkColumns;
	}

	public String[] getInverseJoinColumn() {
		return inverseJoinColumn;
	}

	public void setInverseJoinColumn(String[] inverseJoinColumn) {
		this.inverseJoinColumn = inverseJoinColumn;
	}

	public String getLinkTableCatalog() {
		return linkTableCatalog;
	}

	public void setLinkTableCatalog(String linkTableCatalog) {
		this.linkTableCatalog = linkTableCatalog;
	}

	public String getLinkTableSchema() {
		return linkTableSchema;
	}

	public void setLinkTableSchema(String linkTableSchema) {
		this.linkTableSchema = linkTableSchema;
	}

	public String getLinkTable() {
		return linkTable;
	}

	public void setLinkTable(String linkTable) {
		this.linkTable = linkTable;
	}

	/**
	 * For a single IDField, a null relationName gives entityName_column, so entity "Order" with id
	 * column "id" gives "Order_id", while relationName "owner" gives "owner_id" whatever the id
	 * column. Composite ids ignore relationName.
	 */
	protected String[] generateFKColumnNames(CFCPersistenceMetadata cfcPmd, String relationName) {
		Object idFieldObj = cfcPmd.getIdField();
		
		String entityName = cfcPmd.getEntityName();
		
		if (idFieldObj instanceof IDField) {
			IDField idField = (IDField) idFieldObj;
			
			String column;
			if (relationName == null) {
				column = entityName + "_" + idField.getColumn();		
			} else {
				column = relationName + "_id";
			}
			
			return new String[] { column };			
		}
		
		if (idFieldObj instanceof CompositeID) {
			CompositeID compId = (CompositeID) idFieldObj;
			List<IDField> fields = compId.getFields();
			// One column per id field, each prefixed with the entity name; an empty field list
			// yields an empty, non-null array.
			String[] fkCols = new String[fields.size()];

			for (int i = 0; i < fields.size(); i++) {
				fkCols[i] = entityName + "_" + fields.get(i).getColumn();
			}
			
			return fkCols;
		}
		
		// Any other id field type, including null, yields null.
		return null;
	}

	/**
	 * cfcMetaDataMap is keyed by component name, as targetComponent is used for lookups;
	 * dbMetaData may be null, and implementations then rely on configuration alone.
	 */
	public abstract void resolve(CFCPersistenceMetadata cfcPmd, Map<String, CFCPersistenceMetadata> cfcMetaDataMap, DBMetaData dbMetaData);
	
	public abstract boolean isResolved();
	
	public abstract int getRelationType();

	public boolean isInverse() {
		return inverse;
	}

	public void setInverse(boolean inverse) {
		this.inverse = inverse;
	}

	public void setSqlType(String sqlType) {
		this.sqlType = sqlType;
	}

	public String getSqlType() {
		return sqlType;
	}
	
}
