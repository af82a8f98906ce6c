/*
 * Clears the entire Lucene index of one entity's workspace. The workspace's reader is closed,
 * every document is deleted through the writer and the writer is flushed. IOException is rethrown
 * as an ORMSearchException naming the entity.
 */
package coldfusion.orm.search.Task;

import coldfusion.orm.search.ORMSearchException;
import coldfusion.orm.search.core.EntityWorkSpace;
import coldfusion.orm.search.lucene.DocumentBuilder;
import coldfusion.util.RB;

import java.io.IOException;

import org.apache.lucene.index.IndexWriter;

public class PurgeLuceneTask extends LuceneTask {

	public PurgeLuceneTask(String entityName, DocumentBuilder documentBuilder) {
		super(entityName, TaskType.PURGE, documentBuilder);
	}

	@Override
	public void performTask(EntityWorkSpace workSpace) {
		try {
			IndexWriter indexWriter = workSpace.getIndexWriter();
			//close the indexreader, so that we can delete all documents.
			workSpace.closeIndexReader();
			// deleteAll ignores the builder and term, so it empties everything this writer holds.
			indexWriter.deleteAll();
			// The flush follows the deletion within the same task, before any later task runs.
			workSpace.flushWriter();
		} catch (IOException e) {
			throw new ORMSearchException(RB.getString(this, "purgeTaskError", workSpace.getEntityName()), e);
		}
	}

}
