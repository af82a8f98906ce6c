/*
 * Replaces an entity's indexed document with a newly built one. performTask calls
 * IndexWriter.updateDocument, which deletes the documents matching the task's index term and then
 * adds the new document. Any IOException is wrapped in ORMSearchException.
 */
package coldfusion.orm.search.Task;

import coldfusion.orm.search.ORMSearchException;
import coldfusion.orm.search.core.EntityWorkSpace;
import coldfusion.orm.search.lucene.DocumentBuilder;
import coldfusion.util.RB;

import java.io.IOException;

import org.apache.lucene.index.IndexWriter;

/**
 * Purpose: Luceneのドキュメント更新のための実装を保有
 *
 */
public class UpdateLuceneTask extends LuceneTask {

	public UpdateLuceneTask(String entityName, DocumentBuilder documentBuilder) {
		super(entityName, TaskType.DELETE, documentBuilder);
	}

	@Override
	public void performTask(EntityWorkSpace workSpace) {
		IndexWriter indexWriter = workSpace.getIndexWriter();
		try {
			indexWriter.updateDocument(getIndexTerm(), getDocument());
		} catch (IOException e) {
			throw new ORMSearchException(RB.getString(this, "updateTaskError"), e);
		}
		
	}
}
