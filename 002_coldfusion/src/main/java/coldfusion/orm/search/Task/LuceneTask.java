/*
 * Base type for queued index operations. Each holds the entity name that picks the workspace, a
 * TaskType tag and an optional DocumentBuilder. Subclasses implement performTask against the given
 * EntityWorkSpace, and the document accessors delegate to the builder.
 */
package coldfusion.orm.search.Task;

import coldfusion.orm.search.core.EntityWorkSpace;
import coldfusion.orm.search.lucene.DocumentBuilder;

import org.apache.lucene.document.Document;
import org.apache.lucene.index.Term;

/**
 * A lucene task to be performed by lucene indexer.
 *
 */
public abstract class LuceneTask {

	private DocumentBuilder documentBuilder;

	private final String entityName;

	private TaskType type;

	/**
	 * Leaves documentBuilder null, so tasks made this way must not rely on getDocument or
	 * getIndexTerm.
	 */
	public LuceneTask(String entityName, TaskType type) {
		this.entityName = entityName;
		this.type = type;
	}

	public LuceneTask(String entityName, TaskType type, DocumentBuilder documentBuilder) {
		this(entityName, type);
		this.documentBuilder = documentBuilder;
	}

	/**
	 * Delegates to the builder on each call; nothing is cached here.
	 */
	public Document getDocument() {
		return documentBuilder.getDocument();
	}

	public Term getIndexTerm() {
		return documentBuilder.getDocumentIndexTerm();
	}

	public String getEntityName() {
		return entityName;
	}

	public TaskType getType() {
		return type;
	}
	
	/**
	 * For performing the given task.
	 * 
	 * @param workSpace
	 */
	public abstract void performTask(EntityWorkSpace workSpace);

}
