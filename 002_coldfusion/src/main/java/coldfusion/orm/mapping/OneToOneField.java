/*
 * Holds a one-to-one relation and decides which end holds the foreign key. resolve returns at once
 * if already resolved, if mappedBy is set or if a link table is given. Otherwise it checks, in
 * order, a self-reference, explicit fkColumns, the constrained flag on either end, this table's
 * foreign keys to the target, and then the target table's foreign keys back to this table. The
 * outcome is also written into the target's matching one-to-one field (resolved, constrained,
 * fkColumns or mappedBy), so resolving one end usually settles the other.
 */
package coldfusion.orm.mapping;

import coldfusion.runtime.ApplicationException;
import coldfusion.sql.DBMetaData;
import coldfusion.sql.ForeignKeyMetaData;
import coldfusion.sql.TableMetaData;

import java.sql.SQLException;
import java.util.Map;
import java.util.Set;

public class OneToOneField extends RelationField {
	/**
	 * Set by resolve when this table's single primary-key column is also its foreign key to the
	 * target.
	 */
	protected boolean constrained;
	/**
	 * Marks an end settled without any column recorded on it; the other end sets it through the
	 * private setter, which the same class may call on another instance.
	 */
	private boolean resolved;
	private String fkName;
	private boolean missingRowIgnored;

	public boolean isConstrained() {
		return constrained;
	}

	public void setConstrained(boolean constrained) {
		this.constrained = constrained;
	}
	
	@Override
	public void resolve(CFCPersistenceMetadata cfcPmd, Map<String, CFCPersistenceMetadata> cfcMetaDataMap, DBMetaData dbMetaData) {		
		// With mappedBy or a link table, the join is described elsewhere, so there is nothing to
		// look up.
		if (resolved || mappedBy != null || linkTable != null) {
			return;
		}
		
		try {
			CFCPersistenceMetadata targetCfcPmd = cfcMetaDataMap.get(targetComponent);
			if (targetCfcPmd == null) {
				return;
			}
		
			// A self-reference counts as resolved only with explicit fk columns or constrained; no
			// database lookup is made.
			if (cfcPmd == targetCfcPmd) {
				//Self referencing
				if (fkColumns != null || constrained) {
					resolved = true;
				}

				return;
			}
			
			OneToOneField targetOneToOneField = (OneToOneField) targetCfcPmd.getRelationField(cfcPmd.getCfcName(), ONE_TO_ONE);
	
			// Explicit fk columns on both ends are contradictory. The exception is not a
			// SQLException, so it escapes the catch and reaches the caller.
			if (targetOneToOneField != null && targetOneToOneField.getFkColumns() != null && fkColumns != null) {
				throw new OneToOneResolutionException(cfcPmd.getCfcName(), targetCfcPmd.getCfcName());
			}
			
			if (fkColumns != null) {
				// FK columns are specified. No need to resolve.
				return;
			}
			
			// A constrained end owns the key, so the other end is marked resolved.
			if (constrained) {
				if (targetOneToOneField != null) {
					targetOneToOneField.setResolved(true);
				}
				return;
			}
			
			
			if ((targetOneToOneField != null) && targetOneToOneField.isConstrained()) {
				//Target end holds the FK.
				resolved = true;
				return;
			}
			
			if (dbMetaData == null) {
				// No DB info; leave unresolved.
				return; 
			}
	
			// Try DB resolution.
			TableMetaData thisTableMetadata = dbMetaData.getTableMetaData(cfcPmd.getTableName(), cfcPmd.getSchema(), cfcPmd.getCatalog());
			
			if (thisTableMetadata == null) {
				//no db info
				return;
			}

			Map<String, ForeignKeyMetaData> fkMap = thisTableMetadata.getForeignKeys();
			for (ForeignKeyMetaData fkMetaData : fkMap.values()) {
				if (fkMetaData.getPktableName().equalsIgnoreCase(targetCfcPmd.getTableName())) {
					//Assume this relation field is the owner side
					String fkcolumn = fkMetaData.getFkColName();
					Set<String> pkColumns = thisTableMetadata.getPkColumns();
	
					// A single-column primary key equal to the FK makes this end constrained. A
					// composite key such as {a,b} with FK a instead gives fkColumns {a}.
					if (pkColumns.size() == 1 && pkColumns.contains(fkcolumn)) {
						//PK is FK
						constrained = true;
						if (targetOneToOneField != null) {
							targetOneToOneField.setResolved(true);
						}
						return;
					}
					
					// This end owns the FK, so the target's field gets this field's name as
					// mappedBy if it has none.
					fkColumns = new String[] { fkcolumn };
					if (targetOneToOneField != null && targetOneToOneField.getMappedBy() == null) {
						targetOneToOneField.setMappedBy(getName());
					}
					return;
				}
			}
	
			//If we are at this point, we have not figured out. 
			//Assume that the target side is the owner.
			TableMetaData thatTableMetadata = dbMetaData.getTableMetaData(targetCfcPmd.getTableName(), targetCfcPmd.getSchema(), targetCfcPmd.getCatalog());
			if (thatTableMetadata == null) {
				//no db info
				return;
			}
			
			fkMap = thatTableMetadata.getForeignKeys();
			for (ForeignKeyMetaData fkMetaData : fkMap.values()) {
				if (fkMetaData.getPktableName().equalsIgnoreCase(cfcPmd.getTableName())) {
					String fkcolumn = fkMetaData.getFkColName();
					Set<String> pkColumns = thatTableMetadata.getPkColumns();
	
					// The target's primary key is its FK, so the target becomes constrained and
					// both ends are marked resolved.
					if (pkColumns.size() == 1 && pkColumns.contains(fkcolumn)) {
						//PK is FK
						if (targetOneToOneField != null) {
							targetOneToOneField.setConstrained(true);
							targetOneToOneField.setResolved(true);
						}
						resolved = true;
						return;
					}

					// The target holds the FK; without a target field nothing is recorded and this
					// end stays unresolved.
					if (targetOneToOneField != null) {
						targetOneToOneField.setFkColumns(new String[] { fkcolumn });
						mappedBy = targetOneToOneField.getName();
					}
					return;
				}
			}
		} catch (SQLException e) {
			//ignore
		}
	}

	@Override
	public boolean isResolved() {
		return resolved || fkColumns != null || mappedBy != null || constrained;
	}

	private void setResolved(boolean resolved) {
		this.resolved = resolved;
	}

	@Override
	public int getRelationType() {
		return ONE_TO_ONE;
	}

	public void setForeignKeyName(String fkName) {
		this.fkName = fkName;
	}

	public String getForeignKeyName() {
		return fkName;
	}

	public void setMissingRowIgnored(boolean missingRowIgnored) {
		this.missingRowIgnored = missingRowIgnored;
	}

	public boolean isMissingRowIgnored() {
		return missingRowIgnored;
	}
	
	/**
	 * Carries the resolving component's name in cfc1 and the target component's name in cfc2.
	 */
	public static class OneToOneResolutionException extends ApplicationException {
		public String cfc1;
		public String cfc2;
		
		public OneToOneResolutionException(String cfc1, String cfc2) {
			this.cfc1 = cfc1;
			this.cfc2 = cfc2;
		}
	}
}
