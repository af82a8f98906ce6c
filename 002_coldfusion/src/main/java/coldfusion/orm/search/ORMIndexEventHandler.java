package coldfusion.orm.search;

import coldfusion.orm.PersistentTemplateProxy;
import coldfusion.orm.search.Task.LuceneTaskHelper;
import coldfusion.orm.search.Task.TaskType;

import org.hibernate.event.spi.PostDeleteEvent;
import org.hibernate.event.spi.PostDeleteEventListener;
import org.hibernate.event.spi.PostInsertEvent;
import org.hibernate.event.spi.PostInsertEventListener;
import org.hibernate.event.spi.PostUpdateEvent;
import org.hibernate.event.spi.PostUpdateEventListener;
import org.hibernate.persister.entity.EntityPersister;

/**
 * Hibernate Event Handler for indexing ORM entities
 */
public class ORMIndexEventHandler implements PostInsertEventListener, PostUpdateEventListener, PostDeleteEventListener
{

    /**
     * This method will be invoked after an entity is inserted.
     * This method will create Add Task for Lucene
     * @param postInsertEvent
     */
    public void onPostInsert(PostInsertEvent postInsertEvent)
    {
        // The cast assumes Hibernate only reports PersistentTemplateProxy entities. Any other
        // entity type fails here with a ClassCastException, and the same holds for the update and
        // delete handlers.
        PersistentTemplateProxy cfc = (PersistentTemplateProxy) postInsertEvent.getEntity();
        LuceneTaskHelper.createLuceneTask(TaskType.ADD, cfc);
    }
   /**
     * This method will be invoked after an entity is Updated.
     * This method will create Update Task for Lucene
     * @param postUpdateEvent
     */
    public void onPostUpdate(PostUpdateEvent postUpdateEvent)
    {
        PersistentTemplateProxy cfc = (PersistentTemplateProxy) postUpdateEvent.getEntity();
        LuceneTaskHelper.createLuceneTask(TaskType.UPDATE, cfc);
    }
   /**
     * This method will be invoked after an entity is deleted.
     * This method will create Delete Task for Lucene
     * @param postDeleteEvent
     */
    public void onPostDelete(PostDeleteEvent postDeleteEvent)
    {
        PersistentTemplateProxy cfc = (PersistentTemplateProxy) postDeleteEvent.getEntity();
        LuceneTaskHelper.createLuceneTask(TaskType.DELETE, cfc);
    }
    /**
     * Return if we need to do any special handling of post commit events for persisters of the given type.
     * 
     * @param ep - persister to be checked.
     * @return - <code>true</code> if this listener has to be called for the supplied entity.
     */
	@Override
	public boolean requiresPostCommitHanding(EntityPersister ep) {
		// Returning false tells Hibernate that no persister needs post-commit handling from this
		// listener, so it only receives the plain post-insert, post-update and post-delete calls.
		return false;
	}

}
