/*
 * Lets Hibernate store ColdFusion components (CFCs) as entities in MAP entity mode, with
 * PersistentTemplateProxy as the mapped and proxy class. Hibernate calls the build methods once
 * per entity and property, and gets CFC-aware getters, setters, an instantiator and a lazy-proxy
 * factory back. Embedded (composite) identifiers travel as a Map of key-property name to value,
 * and are copied into and read from the component's own properties. To translate between entity
 * names and CFC names, the instantiator and the subclass lookup fetch the current application's
 * HibernateConfiguration from ORMProvider on each call.
 */
package coldfusion.orm.hibernate;

import coldfusion.cfc.ComponentProxyFactory;
import coldfusion.filter.FusionContext;
import coldfusion.orm.ORMProvider;
import coldfusion.orm.PersistentTemplateProxy;
import coldfusion.runtime.ApplicationException;
import coldfusion.runtime.AttributeCollection;
import coldfusion.runtime.NeoException;
import coldfusion.runtime.NeoPageContext;
import coldfusion.runtime.TemplateProxy;
import coldfusion.runtime.UDFMethod;
import coldfusion.util.Key;

import java.io.Serializable;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.Set;

import org.hibernate.EntityMode;
import org.hibernate.EntityNameResolver;
import org.hibernate.HibernateException;
import org.hibernate.engine.spi.SessionFactoryImplementor;
import org.hibernate.engine.spi.SessionImplementor;
import org.hibernate.mapping.PersistentClass;
import org.hibernate.mapping.Property;
import org.hibernate.metamodel.binding.AttributeBinding;
import org.hibernate.metamodel.binding.EntityBinding;
import org.hibernate.property.Getter;
import org.hibernate.property.Setter;
import org.hibernate.proxy.HibernateProxy;
import org.hibernate.proxy.ProxyFactory;
import org.hibernate.tuple.Instantiator;
import org.hibernate.tuple.entity.AbstractEntityTuplizer;
import org.hibernate.tuple.entity.EntityMetamodel;
import org.hibernate.type.AbstractComponentType;
import org.hibernate.type.CompositeType;
import org.hibernate.type.Type;

public class CFCTuplizer extends AbstractEntityTuplizer {
    
    /**
     * Shared empty argument array for the no-argument init call; nothing writes to it, so every
     * instantiation can reuse it.
     */
    private static final Object[] noArgs = new Object[]{};
    
    public CFCTuplizer(EntityMetamodel entityMetamodel, PersistentClass mappingInfo) {
        super(entityMetamodel, mappingInfo);          
    }

    @Override
    public EntityMode getEntityMode() {
        return EntityMode.MAP;
    }

    @Override
    protected Getter buildPropertyGetter(Property mappedProperty, PersistentClass mappedEntity) {
        // The type stays null when the property has no value binding, and the getter is then built
        // with a null type.
        Type type=null;
        if (mappedProperty.getValue()!=null) type = mappedProperty.getType();
        
        return new CFCPropertyGetter(mappedProperty.getName(), type, mappedEntity.getEntityName());
    }

    @Override
    protected Setter buildPropertySetter(Property mappedProperty, PersistentClass mappedEntity) {
        return new CFCPropertySetter(mappedProperty.getName());
    }

    @Override
    protected Instantiator buildInstantiator(PersistentClass mappingInfo) {
        return new CFCinstantiator(mappingInfo);
    }

    @Override
    public void setIdentifier(Object entity, Serializable id, SessionImplementor session) {
        // For an embedded id on a component proxy, the id must be a Map, and each entry becomes a
        // property: an id {orderId=5, lineNo=2} sets the properties orderId and lineNo. Any other
        // case falls back to the superclass identifier setter.
        if (getEntityMetamodel().getIdentifierProperty().isEmbedded() && entity instanceof PersistentTemplateProxy) {
            PersistentTemplateProxy templateProxy = (PersistentTemplateProxy)entity;
            Map<String, Object> idObj = (Map)id;
            for (String pkField : idObj.keySet()) {
                templateProxy.setProperty(pkField, idObj.get(pkField));
            }
        }
        else {
            super.setIdentifier(entity, id, session);
        }
    }

    @Override
    public Serializable getIdentifier(Object entity, SessionImplementor session) {
        // For an embedded id the proxy builds its own identifier from its key properties, so the
        // superclass getter is bypassed.
        if (getEntityMetamodel().getIdentifierProperty().isEmbedded() && entity instanceof PersistentTemplateProxy) {
            return ((PersistentTemplateProxy)entity).getIdentifier();
        }
        else {
            return super.getIdentifier(entity, session);
        }
    }

    @Override
    protected ProxyFactory buildProxyFactory(PersistentClass mappingInfo, Getter idGetter, Setter idSetter) {
        // One factory per entity name; the mapping and the identifier accessors are not needed,
        // because each proxy only carries the entity name, id and session.
        return new CFCProxyFactory(getEntityName());
    }

    @Override
    public Class getConcreteProxyClass() {
        return PersistentTemplateProxy.class;
    }

    @Override
    public boolean isInstrumented() {
        return false;
    }

    @Override
    public Class getMappedClass() {
        return PersistentTemplateProxy.class;
    }
    
    @Override
    public EntityNameResolver[] getEntityNameResolvers() {
        return null;
    }

    @Override
    public String determineConcreteSubclassEntityName(Object entityInstance, SessionFactoryImplementor factory) {
        // Reads the component's full name from its metadata and maps it to an entity name through
        // the current configuration; any object that is not a TemplateProxy yields null.
        if (entityInstance instanceof TemplateProxy) {
            TemplateProxy cfc = (TemplateProxy)entityInstance;           
            AttributeCollection metadata = (AttributeCollection)cfc.getMetadata();
            String cfcName = (String)metadata.get(Key.FULLNAME);
            HibernateConfiguration config = (HibernateConfiguration)ORMProvider.getDefault().getCurrentConfiguration();
            return config.getEntityName(cfcName);
        }
        return null;
    }

    /**
     * Captures the entity name and the embedded-id flag when it is built; the CFC name is looked
     * up again from the current configuration on every call.
     */
    public static class CFCinstantiator implements Instantiator {
        private String entityName;
        private boolean embeddedIdentifer = false;

        public CFCinstantiator(PersistentClass mappingInfo) {
            entityName = mappingInfo.getEntityName();
            embeddedIdentifer = mappingInfo.hasEmbeddedIdentifier();
        }
        
        public Object instantiate(Serializable id) {
            // An id that is already a component proxy is returned as the instance itself, and no
            // new object is created.
            if (id instanceof TemplateProxy) return id;
            
            Object obj = instantiate();
            // Only a Map id with an embedded identifier is copied into the new object, one
            // property per key; other ids leave the object's properties untouched here.
            if (embeddedIdentifer && (id instanceof Map)) {
                Map<String, Object> idObj = (Map<String, Object>)id;
                for(Map.Entry<String, Object> pkField : idObj.entrySet()) {
                    if (obj instanceof PersistentTemplateProxy) {
                        ((PersistentTemplateProxy)obj).setProperty(pkField.getKey(), pkField.getValue());
                    }                    
                }                
            }
            return obj;
        }
        /**
         * Resolves the CFC name, creates the proxy with the current request's page context, then
         * runs its init method. The method name is the "initmethod" metadata value, or "init" when
         * that is absent, and it gets no arguments. Results that are not a PersistentTemplateProxy
         * are rejected with a CFCInstantiationException that has no cause.
         */
        public Object instantiate() {
            HibernateConfiguration config = (HibernateConfiguration)ORMProvider.getDefault().getCurrentConfiguration();
            String cfcName = config.getCFCName(entityName);
            Object obj = null;
            // Needs a current FusionContext, so this only works on a thread that is serving a
            // ColdFusion request.
            NeoPageContext pageContext = FusionContext.getCurrent().pageContext;
            try {
                obj = ComponentProxyFactory.getProxy(cfcName, pageContext, null, null);
                if (obj instanceof PersistentTemplateProxy) {
                    TemplateProxy cfc= (TemplateProxy)obj;
                    Map metadata = (Map)cfc.getMetadata();
                    String initMethod = (String)metadata.get("initmethod");
                    initMethod = initMethod == null ? "init" : initMethod;
                    // The init call is skipped when the name does not resolve to a UDF, so a
                    // component without an init function is still created.
                    if (cfc.get(initMethod) instanceof UDFMethod) {
                        // call cfc-proxy init method
                        cfc.invoke(initMethod, noArgs, pageContext);
                    }
                }
            }
            catch (NeoException ne) {
                // ColdFusion runtime errors are rethrown unchanged to keep their own type and
                // message; only other throwables are wrapped with the CFC name.
                throw ne;
            }
            catch (Throwable th) {                   
                    throw new CFCInstantiationException(cfcName, th);                
            }
            if (obj instanceof PersistentTemplateProxy) {
                return obj;
            }
            throw new CFCInstantiationException(cfcName, null);
            
        }

    
    
        /**
         * Walks the component's inheritance chain through the EXTENDS metadata, and compares each
         * level's full name with the entity's CFC name, ignoring case. A CFC that extends the
         * entity's CFC matches at the second step. Non-component objects have null metadata and
         * return false at once.
         */
        public boolean isInstance(Object object) {
            HibernateConfiguration config = (HibernateConfiguration)ORMProvider.getDefault().getCurrentConfiguration();
            String cfcName = config.getCFCName(entityName);
            AttributeCollection metadata = null;
            if (object instanceof TemplateProxy) {
                TemplateProxy cfc = (TemplateProxy)object;
                metadata = (AttributeCollection)cfc.getMetadata();
            }
            
            // The walk ends at the base component WEB-INF.cftags.component or at null metadata, so
            // the root is never compared.
            while(metadata != null && !metadata.get(Key.NAME).equals("WEB-INF.cftags.component")) {
                if (cfcName.equalsIgnoreCase((String)metadata.get(Key.FULLNAME))) {
                    return true;
                }
                else {
                    metadata = (AttributeCollection)metadata.get(Key.EXTENDS);
                }
            }
            return false;
        }
    }

    /**
     * Creates lazy proxies for one entity name; both postInstantiate overloads are no-ops because
     * each proxy needs only the entity name, id and session.
     */
    public static class CFCProxyFactory implements ProxyFactory {

        private String entityName;

        public CFCProxyFactory(String entityName) {
            this.entityName = entityName;
        }

        public void postInstantiate(String entityName, Class persistentClass, Set interfaces, Method getIdentifierMethod, Method setIdentifierMethod, AbstractComponentType componentIdType) throws HibernateException {}

        public HibernateProxy getProxy(Serializable id, SessionImplementor session) throws HibernateException {
            // A new CFCObjectProxy is built on every call; proxies are not cached here.
            return new CFCObjectProxy(entityName, id, session);
        }

        public void postInstantiate(String entityName, Class persistentClass, Set interfaces, Method getIdentifierMethod, Method setIdentifierMethod, CompositeType componentIdType) throws HibernateException {}       
    }

    /**
     * Carries the CFC name of the failed instantiation.
     */
    public static class CFCInstantiationException extends ApplicationException {
        public CFCInstantiationException(String cfcName, Throwable throwable) {
            super(throwable);
            this.cfcName = cfcName;
        }
        public String cfcName;

        @Override
        public String getDetail() {
            // The detail text is computed on the first call and then cached: the "detailException"
            // message is used when a root cause exists, and "detail" otherwise.
            if (detail == null) {
                if (rootCause != null) detail = getString(this, "detailException", locale);
                else detail = getString(this, "detail", locale);
            }
            return detail;
        }
    }
    
    @Override
    protected Instantiator buildInstantiator(EntityBinding entityBinding) {
        return null;
    }

    @Override
    protected Getter buildPropertyGetter(AttributeBinding attributeBinding) {
        return null;
    }

    @Override
    protected Setter buildPropertySetter(AttributeBinding attributeBinding) {
        return null;
    }

    @Override
    protected ProxyFactory buildProxyFactory(EntityBinding entityBinding, Getter idGetter, Setter idSetter) {
        return null;
    }
}
