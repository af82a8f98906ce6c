/*
 * Runs CFML event functions around Hibernate entity work. As an interceptor it handles saves and
 * dirty flushes, and as an event listener it handles post-insert, post-update, pre- and
 * post-delete, and pre- and post-load. Each callback passes an event name and the entity to fire,
 * which calls the entity's own function of that name and then the handler component's function.
 * For saves and flushes, takeChanges then copies any property values those functions changed into
 * the state array the engine writes.
 */
package coldfusion.orm.hibernate;

import coldfusion.cfc.ComponentProxyFactory;
import coldfusion.filter.FusionContext;
import coldfusion.runtime.TemplateProxy;
import coldfusion.runtime.UDFMethod;
import coldfusion.util.RuntimeWrapper;

import java.io.Serializable;

import org.hibernate.EmptyInterceptor;
import org.hibernate.event.spi.PostDeleteEvent;
import org.hibernate.event.spi.PostDeleteEventListener;
import org.hibernate.event.spi.PostInsertEvent;
import org.hibernate.event.spi.PostInsertEventListener;
import org.hibernate.event.spi.PostLoadEvent;
import org.hibernate.event.spi.PostLoadEventListener;
import org.hibernate.event.spi.PostUpdateEvent;
import org.hibernate.event.spi.PostUpdateEventListener;
import org.hibernate.event.spi.PreDeleteEvent;
import org.hibernate.event.spi.PreDeleteEventListener;
import org.hibernate.event.spi.PreLoadEvent;
import org.hibernate.event.spi.PreLoadEventListener;
import org.hibernate.persister.entity.EntityPersister;
import org.hibernate.type.Type;

/**
 * ORM events (ormsettings.eventhandling): before and after an entity is inserted, updated,
 * deleted or loaded, its own function of that name (preInsert, postInsert, preUpdate, postUpdate,
 * preDelete, postDelete, preLoad, postLoad) runs, then the one of the application's event handler
 * CFC (ormsettings.eventhandler), which gets the entity.
 */
public class HibernateEventHandler extends EmptyInterceptor implements PostInsertEventListener, PostUpdateEventListener,
        PreDeleteEventListener, PostDeleteEventListener, PreLoadEventListener, PostLoadEventListener {

    /**
     * Component name of the application-wide handler; when it is null or empty, only the entities'
     * own functions run.
     */
    private final String eventHandler;

    public HibernateEventHandler(String eventHandler) {
        this.eventHandler = eventHandler;
    }

    /**
     * Returns at once when there is no current FusionContext, since both invocations need its page
     * context. The entity's function runs first with no arguments, then the handler's function
     * runs with the entity; if the first throws, the second is not reached. The handler proxy is
     * obtained from ComponentProxyFactory on every call.
     */
    private void fire(String event, Object entity) {
        FusionContext fc = FusionContext.getCurrent();
        if (fc == null) {
            return;
        }
        try {
            if (entity instanceof TemplateProxy && ((TemplateProxy) entity).get(event) instanceof UDFMethod) {
                ((TemplateProxy) entity).invoke(event, new Object[0], fc.pageContext);
            }
            if (eventHandler != null && eventHandler.length() > 0) {
                TemplateProxy handler = (TemplateProxy) ComponentProxyFactory.getProxy(eventHandler, fc.pageContext, null, null);
                if (handler.get(event) instanceof UDFMethod) {
                    handler.invoke(event, new Object[] { entity }, fc.pageContext);
                }
            }
        } catch (RuntimeException e) {
            // Runtime exceptions pass through unchanged, while other throwables from the CFML
            // calls are wrapped in RuntimeWrapper, because these callbacks declare no checked
            // exceptions.
            throw e;
        } catch (Throwable t) {
            throw new RuntimeWrapper(t);
        }
    }

    public boolean onSave(Object entity, Serializable id, Object[] state, String[] propertyNames, Type[] types) {
        fire("preInsert", entity);
        // The returned flag tells Hibernate whether the state array was modified in place.
        return takeChanges(entity, state, propertyNames, types);
    }

    public boolean onFlushDirty(Object entity, Serializable id, Object[] currentState, Object[] previousState, String[] propertyNames, Type[] types) {
        fire("preUpdate", entity);
        return takeChanges(entity, currentState, propertyNames, types);
    }

    /**
     * The engine took the state before the event function ran: the values it set on the entity go
     * into that state, and true tells the engine the state changed.
     */
    private static boolean takeChanges(Object entity, Object[] state, String[] propertyNames, Type[] types) {
        // Example: properties [name, age] with state ["Ann", 30]. If preInsert set age to 31, the
        // getter reads 31, isEqual(30, 31) is false, state[1] becomes 31 and true is returned.
        // Equality is judged by each property's Hibernate Type.
        boolean changed = false;
        for (int i = 0; i < propertyNames.length; i++) {
            Object value = new CFCPropertyGetter(propertyNames[i], types[i], null).get(entity);
            if (!types[i].isEqual(state[i], value)) {
                state[i] = value;
                changed = true;
            }
        }
        return changed;
    }

    public void onPostInsert(PostInsertEvent event) {
        fire("postInsert", event.getEntity());
    }

    public void onPostUpdate(PostUpdateEvent event) {
        fire("postUpdate", event.getEntity());
    }

    public boolean onPreDelete(PreDeleteEvent event) {
        fire("preDelete", event.getEntity());
        // Returning false lets the delete go ahead; Hibernate treats true as a veto.
        return false;
    }

    public void onPostDelete(PostDeleteEvent event) {
        fire("postDelete", event.getEntity());
    }

    public void onPreLoad(PreLoadEvent event) {
        fire("preLoad", event.getEntity());
    }

    public void onPostLoad(PostLoadEvent event) {
        fire("postLoad", event.getEntity());
    }

    public boolean requiresPostCommitHanding(EntityPersister persister) {
        // Returning false means these listeners do not require handling after the transaction
        // commits.
        return false;
    }
}
