package coldfusion.orm.search.Task;

import coldfusion.orm.PersistentTemplateProxy;
import coldfusion.orm.search.ORMSearchManager;
import coldfusion.orm.search.core.CFCSearchMetadata;
import coldfusion.orm.search.core.EntityWorkSpace;
import coldfusion.orm.search.lucene.DocumentBuilder;

/**
 * Controller which schedules and executes lucene tasks.
 * 
 */
public class LuceneTaskHelper {

	/**
	 * Creates lucene task for given entity and add it to the current request's
	 * lucene worker.
	 * 
	 * @param taskType
	 * @param entity
	 */
	public static void createLuceneTask(TaskType taskType, PersistentTemplateProxy entity) {
		LuceneTask task = null;
		String entityName = ORMSearchManager.getEntityName(entity);

		// Objects without an entity name are never indexed.
		if (entityName == null) {
			return;
		}
		CFCSearchMetadata metadata = ORMSearchManager.getCurrentSearchFactory().getCFCSearchMetadata(entityName);
		// tasks are only added if autoindex is enabled
		if (metadata != null && metadata.isAutoIndex()) {
			DocumentBuilder docBuilder = new DocumentBuilder(entityName, entity);
			// Only ADD, DELETE and UPDATE are handled here; any other type leaves task null.
			switch (taskType) {
			case ADD:
				task = new AddLuceneTask(entityName, docBuilder);
				break;
			case DELETE:
				task = new DeleteLuceneTask(entityName, docBuilder);
				break;
			case UPDATE:
				task = new UpdateLuceneTask(entityName, docBuilder);
				break;
			default: // do nothing
			}
			// The task is only queued on the current request's worker, not run here;
			// performLuceneTask runs it later.
			ORMSearchManager.addLuceneTask(task);
		}

	}

	/**
	 * Runs the task against the workspace of its own entity in the current search factory.
	 */
	public static void performLuceneTask(LuceneTask task) {
		EntityWorkSpace workSpace = ORMSearchManager.getCurrentSearchFactory().getEntityWorkSpace(task.getEntityName());
		task.performTask(workSpace);
	}
}
