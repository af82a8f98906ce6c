package coldfusion.orm.search.lucene;

import coldfusion.orm.PersistentTemplateProxy;
import coldfusion.orm.search.ORMSearchException;
import coldfusion.orm.search.ORMSearchManager;
import coldfusion.orm.search.core.CFCSearchMetadata;
import coldfusion.orm.search.core.IndexableField;
import coldfusion.orm.search.core.IndexableRelationField;
import coldfusion.runtime.Cast;
import coldfusion.util.RB;

import java.util.Date;
import java.util.List;

import org.apache.lucene.document.DateTools;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.DoubleDocValuesField;
import org.apache.lucene.document.DoubleField;
import org.apache.lucene.document.Field;
import org.apache.lucene.document.FloatDocValuesField;
import org.apache.lucene.document.FloatField;
import org.apache.lucene.document.IntField;
import org.apache.lucene.document.LongField;
import org.apache.lucene.document.NumericDocValuesField;
import org.apache.lucene.index.Term;

/**
 * This class is responsible for creating
 * 
 * 1. Document object for templateproxy instances
 * 2. Term object for templateproxy instances
 * 
 */
public class DocumentBuilder {
	
	// value of cfc
	private String entityName;
	
	private PersistentTemplateProxy entity;
	
	private Document document;
	
	private static final String LUCENE_DOC_ID_NAME = "ORM_SEARCH_ID";
	
	// Separator between outer and inner field names of a mapped entity
	private static final String DOT = ".";

	public DocumentBuilder(String entityName, PersistentTemplateProxy entity) {
		this.entityName = entityName;
		this.entity = entity;
	}

	/**
	 * Built once on first call and then reused, so later changes to the entity's properties are
	 * not reflected in the returned Document.
	 */
	public Document getDocument() {
		if (document == null) {
			buildDocument();
		}
		return document;
	}

	public Term getDocumentIndexTerm() {
		/*
		 * This document term is being used in document update operation
		 * 
		 * LUCENE_DOC_ID_NAME is internal Lucene field name, its value is the
		 * concatenation of the ID field values for given entity object
		 */
		return new Term(LUCENE_DOC_ID_NAME, evaluateLuceneDocIdValue());
	}

	/**
	 * ID fields are processed before the try block so that a null primary key keeps its own
	 * message. Any failure inside the try is reported only as DocumentCreationfailed for the
	 * entity, and the original exception is not attached.
	 */
	private void buildDocument() {
		document = new Document();		
		CFCSearchMetadata smd = ORMSearchManager.getCurrentSearchFactory().getCFCSearchMetadata(entityName);
		
		List<IndexableField> columns = smd.getIndexableIDFields();
		// iterate over primary keys
		for (IndexableField column : columns) {
			Field field = createLuceneField(document, column );
			// A null ID would also drop out of the doc ID concatenation, so it is rejected instead
			// of indexed.
			if (field == null) {
				// It is found that this primary key's value is null which is invalid
				throw new ORMSearchException(RB.getString(this, "indexingFailedForInvalidPK", column.getName()));
			} 
			document.add(field);
		}
		
		try {
			// Now iterate over all other columns
			columns = smd.getIndexableFields();
			for (IndexableField column : columns) {
				Field field = createLuceneField(document, column);
				// Null non-ID properties are simply left out of the document.
				if(field != null){
					document.add(field);
				}
			}
			 // Internal Lucene Doc Id. Its value is the concatenation of ID fields.
			Field inBuiltLuceneID = new Field(LUCENE_DOC_ID_NAME,  evaluateLuceneDocIdValue(),Field.Store.YES, Field.Index.NOT_ANALYZED);
			document.add(inBuiltLuceneID);
			// In similar manner process linked foreign entity, if any
			List<IndexableRelationField> relationColumns = smd.getIndexableRelationFields();
			if(relationColumns != null){
				for (IndexableRelationField column : relationColumns) {
					buildDocumentForMappedEntity(column, document);
				}
			}			
		} 
		catch (Exception e) {
			throw new ORMSearchException(RB.getString(this, "DocumentCreationfailed", entityName));
		}
	}

	/*
	 * This is special case, where document also has the terms and its value
	 * from the foreign entity object's field which is mapped to outer entity
	 * object's field.
	 * 
	 *  The field name in the document is "outerEntityField"."InnerEntityField"
	 */
	private void buildDocumentForMappedEntity(IndexableRelationField mappedField,  Document document) {	
			// Inner fields are named prefix.innerName. For example, an outer index field name
			// "owner" and an inner index field name "name" give "owner.name". A null related
			// entity adds nothing.
			String fieldName = mappedField.getIndexFieldName();
			PersistentTemplateProxy mappedEntity = (PersistentTemplateProxy) this.entity.getProperty(mappedField.getName());
			if (mappedEntity != null) {
				String targetEntityName = ORMSearchManager.getCurrentSearchFactory().getEntityName(mappedEntity.getName());
				CFCSearchMetadata smd = ORMSearchManager.getCurrentSearchFactory().getSearchMetadataForReferredCFC(targetEntityName);
				// primary keys from join column
				List<IndexableField> columns = smd.getIndexableIDFields();
				for (IndexableField column : columns) {
					Field field = createLuceneFieldForMappedEntity(document, mappedEntity, fieldName, column);
					document.add(field);
				}
				// all other indexable fields
				columns = smd.getIndexableFields();
				for (IndexableField column : columns) {
					Field field = createLuceneFieldForMappedEntity(document, mappedEntity, fieldName,column);
					if (field != null) {
						document.add(field);
					}
				}
			}		
	}
	
	/* 
	 * This is to handle numeric typed fields
	 * Need this method to support range searching using e.g. NumericRangeQuery 
	 */
	private Field createLuceneField(Document doc, IndexableField column) {
		Field field = null;
		String propertyName = column.getName();
		Object objValue = this.entity.getProperty(propertyName);		
		if (objValue != null) {
			field = getField(doc, column, column.getIndexFieldName(), objValue);
			field.setBoost(column.getBoost());
		}
		return field;
	}

	/**
	 * Numeric values produce two fields with the same name. A typed numeric field is added here
	 * directly to the document for range queries. A doc-values field is returned so the caller can
	 * set its boost and add it. Short and Byte are widened to int. All other values become a
	 * single string field.
	 */
	private Field getField(Document doc, IndexableField column, String fieldName, Object objValue){
	  Field field;
		if(objValue instanceof Integer){
		  field = new NumericDocValuesField(fieldName , (((Integer)objValue).intValue()));
			doc.add(new IntField(fieldName, ((Integer)objValue).intValue(),
					parseStore(column)));
		}
		else if(objValue instanceof Double){
		  field = new DoubleDocValuesField(fieldName , ((Double)objValue).doubleValue());
			doc.add(new  DoubleField(fieldName, ((Double)objValue).doubleValue(),
					parseStore(column)));
		}
		else if(objValue instanceof Float){
		  field = new FloatDocValuesField(fieldName , ((Float)objValue).floatValue());
			doc.add(new  FloatField(fieldName, ((Float)objValue).floatValue(),
					parseStore(column)));
		}
		else if(objValue instanceof Long){
		  field = new NumericDocValuesField(fieldName , ((Long)objValue).longValue());
			doc.add(new  LongField(fieldName, ((Long)objValue).longValue(),
					parseStore(column)));
		}
		else if(objValue instanceof Short || objValue instanceof Byte){
		  field = new NumericDocValuesField(fieldName , ((Number) objValue).intValue());
			doc.add(new  IntField(fieldName, ((Number) objValue).intValue(),
					parseStore(column)));
		}
		else{
			// Dates are never analyzed, whatever the column says, so each timestamp stays one
			// term.
			field = new Field(fieldName, getFieldValue(objValue),
					    parseStore(column), (objValue instanceof Date ? Field.Index.NOT_ANALYZED : parseIndex(column)));
		}
		return field;
	}
  
	
	// Dates are indexed as strings with second resolution
    private String getFieldValue(Object objValue){
        String value= null;
        // DateTools writes a fixed-width digit string from year down to seconds, in UTC, so
        // lexical order matches time order.
        if(objValue instanceof Date){
          value=  DateTools.dateToString((Date)objValue, DateTools.Resolution.SECOND);
        }
        else value = Cast._String(objValue);
        return value;
    }
	private Field createLuceneFieldForMappedEntity(Document doc, PersistentTemplateProxy mappedEntity, String prefix,  IndexableField column) {
		Field field = null;
		String propertyName = column.getName();
		Object objValue = mappedEntity.getProperty(propertyName);		
		if (objValue != null) {
			field = getField(doc, column, prefix  + DOT + column.getIndexFieldName(), objValue);
			field.setBoost(column.getBoost());
		}
		return field;
	}
	
	/*
	 * This method returns value for field LUCENE_DOC_ID_NAME. It evaluates and
	 * returns the concatenation of the values of each entity's ID field. This
	 * leads to a downside that the concatenated primary key values should be
	 * unique, else update of document will fail.
	 * 
	 * Note, such piece of info is needed to access specific document while
	 * updating
	 */
	private String evaluateLuceneDocIdValue() {
		
		// Values are joined with no separator and null IDs are skipped. Composite keys ("1","23")
		// and ("12","3") both yield "123" and so share one doc ID term.
		CFCSearchMetadata smd = ORMSearchManager.getCurrentSearchFactory().getCFCSearchMetadata(entityName);
		String value = "";

		List<IndexableField> columns = smd.getIndexableIDFields();
		for (IndexableField column : columns) {
			Object objValue = this.entity.getProperty(column.getName());
			if (objValue != null) {
				value += Cast._String(objValue);
			}

		}
		return value;
	}

	/**
	 * ANALYZED passes the value through the analyzer into separate terms. NOT_ANALYZED indexes the
	 * whole value as a single term.
	 */
	private Field.Index parseIndex(IndexableField field) {
		return field.isIndexable() ? (field.isIndextokenize() ? Field.Index.ANALYZED : Field.Index.NOT_ANALYZED)
				: Field.Index.NO; // Not queriable at all
	}

	/**
	 * Stored values can be read back from search hits. Unstored fields can only be matched.
	 */
	private Field.Store parseStore(IndexableField field) {
		return field.isIndexStorable() ? Field.Store.YES : Field.Store.NO;
	}
}
