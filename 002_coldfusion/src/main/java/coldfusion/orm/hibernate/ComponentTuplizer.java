/*
 * Handles Hibernate components (embedded value objects) that are backed by CFCs. Hibernate calls
 * the build methods per component and property. The component class name is used directly as the
 * CFC name, both for the same property getter and setter classes the entity tuplizer uses and for
 * creation. Unlike entity creation, instantiation here neither looks up the configuration nor
 * calls an init method.
 */
package coldfusion.orm.hibernate;

import coldfusion.cfc.ComponentProxyFactory;
import coldfusion.filter.FusionContext;
import coldfusion.orm.PersistentTemplateProxy;
import coldfusion.runtime.AttributeCollection;
import coldfusion.runtime.NeoException;
import coldfusion.runtime.TemplateProxy;
import coldfusion.util.Key;

import java.io.Serializable;

import org.hibernate.mapping.Component;
import org.hibernate.mapping.Property;
import org.hibernate.property.Getter;
import org.hibernate.property.Setter;
import org.hibernate.tuple.Instantiator;
import org.hibernate.tuple.component.AbstractComponentTuplizer;
import org.hibernate.type.Type;

public class ComponentTuplizer extends AbstractComponentTuplizer {

    public ComponentTuplizer(Component component) {
        super(component);        
    }

    protected Getter buildGetter(Component component, Property prop) {
        Type type=null;
        // The type stays null when the property has no value binding, as in the entity tuplizer.
        if (prop.getValue()!=null) type = prop.getType();
        return new CFCPropertyGetter(prop.getName(), type, component.getComponentClassName());
    }

    protected Instantiator buildInstantiator(Component component) {        
        return new ComponentIntantiator(component.getComponentClassName());
    }

    protected Setter buildSetter(Component component, Property prop) {
        return new CFCPropertySetter(prop.getName());
    }

    public Class getMappedClass() {
        return PersistentTemplateProxy.class;
    }
    
    /**
     * Creates component instances for one CFC name, which is fixed when the instantiator is built.
     */
    public static class ComponentIntantiator implements Instantiator {
        private String cfcName;
    
        public ComponentIntantiator(String cfcName) {
            this.cfcName = cfcName;
        }
        
        /**
         * Builds the proxy with the current request's page context. ColdFusion runtime errors pass
         * through unchanged, other throwables are wrapped with the CFC name, and a result that is
         * not a PersistentTemplateProxy fails with a null cause.
         */
        public Object instantiate() {     
            Object obj = null;
            try {
                obj = ComponentProxyFactory.getProxy(cfcName, FusionContext.getCurrent().pageContext, null, null);
            }
            catch (NeoException ne) {
                throw ne;
            }
            catch (Throwable th) {                   
                    throw new ComponentInstantiationException(cfcName, th);                
            }
            if (obj instanceof PersistentTemplateProxy) {
                return obj;
            }            
            throw new ComponentInstantiationException(cfcName, null);
            
        }
    
        /**
         * Checks whether the object is this CFC or extends it, by walking EXTENDS metadata up to
         * the base component and comparing full names without regard to case. Objects that are not
         * TemplateProxy have no metadata and yield false.
         */
        public boolean isInstance(Object object) {
            AttributeCollection metadata = null;
            if (object instanceof TemplateProxy) {
                TemplateProxy cfc = (TemplateProxy)object;
                metadata = (AttributeCollection)cfc.getMetadata();
            }
            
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

        /**
         * The id is ignored; each call creates a fresh component instance.
         */
        public Object instantiate(Serializable id) {
            return instantiate();
        }
    }
    /**
     * Unlike the entity exception, this one extends NeoException; getDetail picks
     * "detailException" when there is a root cause, "detail" otherwise, and caches the result.
     */
    public static class ComponentInstantiationException extends NeoException {

        public ComponentInstantiationException(String cfcName, Throwable throwable) {
            super(throwable);
            this.cfcName = cfcName;
        }

        public String cfcName;

        public String getDetail() {
            if (detail == null) {
                if (rootCause != null) detail = getString(this, "detailException", locale);
                else detail = getString(this, "detail", locale);
            }
            return detail;
        }
    }

}
