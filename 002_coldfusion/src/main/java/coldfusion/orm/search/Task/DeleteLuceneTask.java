/*
 * Removes an entity's Lucene documents from the workspace's IndexWriter by matching the index term
 * that the task's DocumentBuilder produces. Writer IOExceptions are rethrown as an
 * ORMSearchException with a localized message.
 */
package coldfusion.orm.search.Task;

import coldfusion.orm.search.ORMSearchException;
import coldfusion.orm.search.core.EntityWorkSpace;
import coldfusion.orm.search.lucene.DocumentBuilder;
import coldfusion.util.RB;

import java.io.IOException;

import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.Term;

/**
 * Class representing the delete operation executed by lucene indexer.
 *
 */
public class DeleteLuceneTask extends LuceneTask {

	public DeleteLuceneTask(String entityName, DocumentBuilder documentBuilder) {
		super(entityName, TaskType.DELETE, documentBuilder);
	}

	
	@Override
	public void performTask(EntityWorkSpace workSpace) {
		IndexWriter indexWriter = workSpace.getIndexWriter();
		try {
			// Every document holding this term is deleted, not only the first match, so the term
			// must identify the single entity instance.
			indexWriter.deleteDocuments(new Term[] { getIndexTerm() });
		} catch (IOException e) {
			throw new ORMSearchException(RB.getString(this, "deleteTaskError"), e);
		}
	}

}
