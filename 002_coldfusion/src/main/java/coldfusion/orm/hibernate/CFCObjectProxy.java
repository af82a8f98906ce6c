/*
 * Serves as Hibernate's lazy proxy for a persistent CFC. It holds only a lazy initializer carrying
 * the entity name, the id and the session, and getTarget asks the initializer for the
 * implementation, so the session loads the component on first use. Serialization swaps in the
 * loaded component once it exists.
 */
package coldfusion.orm.hibernate;

import coldfusion.runtime.TemplateProxy;

import java.io.Serializable;

import org.hibernate.engine.spi.SessionImplementor;
import org.hibernate.proxy.AbstractLazyInitializer;
import org.hibernate.proxy.HibernateProxy;
import org.hibernate.proxy.LazyInitializer;

/**
 * Lazy proxy of a persistent component: it holds the entity name and id, and the session loads
 * the component the first time its target is asked for.
 */
public class CFCObjectProxy implements HibernateProxy {
    private final CFCLazyInitializer initializer;

    public CFCObjectProxy(String entityName, Serializable id, SessionImplementor session) {
        initializer = new CFCLazyInitializer(entityName, id, session);
    }

    /** The loaded component (loading it if needed). */
    public TemplateProxy getTarget() {
        return (TemplateProxy) initializer.getImplementation();
    }

    /** The entity name of the component. */
    public String getName() {
        return initializer.getEntityName();
    }

    /**
     * An uninitialized proxy is serialized as itself, keeping only the name and the id; once
     * loaded, the real component is written instead.
     */
    public Object writeReplace() {
        return initializer.isUninitialized() ? this : getTarget();
    }

    public LazyInitializer getHibernateLazyInitializer() {
        return initializer;
    }

    static class CFCLazyInitializer extends AbstractLazyInitializer implements Serializable {
        CFCLazyInitializer(String entityName, Serializable id, SessionImplementor session) {
            super(entityName, id, session);
        }

        /**
         * Every entity is reported as a TemplateProxy, because persistent CFCs share that Java
         * class rather than having one class per entity.
         */
        public Class getPersistentClass() {
            return TemplateProxy.class;
        }
    }
}
