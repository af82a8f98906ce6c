/*
 * Inserts one entity's Lucene document, built by its DocumentBuilder, through the entity
 * workspace's IndexWriter. Any IOException from the writer is rethrown as an ORMSearchException
 * with a localized message.
 */
package coldfusion.orm.search.Task;

import coldfusion.orm.search.ORMSearchException;
import coldfusion.orm.search.core.EntityWorkSpace;
import coldfusion.orm.search.lucene.DocumentBuilder;
import coldfusion.util.RB;

import java.io.IOException;

import org.apache.lucene.index.IndexWriter;

/**
 * Class representing the insert operation executed by lucene indexer.
 *
 */
public class AddLuceneTask extends LuceneTask {

	public AddLuceneTask(String entityName, DocumentBuilder documentBuilder) {
		super(entityName, TaskType.ADD, documentBuilder);
	}

	@Override
	public void performTask(EntityWorkSpace workSpace) {
		IndexWriter indexWriter = workSpace.getIndexWriter();
		try {
			// The document comes from the task's builder through LuceneTask.getDocument, so this
			// task needs the builder-taking constructor.
			indexWriter.addDocument(getDocument());
		} catch (IOException e) {
			throw new ORMSearchException(RB.getString(this, "addTaskError"), e);
		}
	}

}
