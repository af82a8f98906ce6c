/*
 * Hibernate calls this Setter to write one entity property into a CFC instance through
 * setProperty, or into a Map by key. Targets of any other kind are ignored without error.
 */
package coldfusion.orm.hibernate;

import coldfusion.orm.PersistentTemplateProxy;

import java.lang.reflect.Method;
import java.util.Map;

import org.hibernate.engine.spi.SessionFactoryImplementor;
import org.hibernate.property.Setter;

/**
 * Writes a property of a persistent CFC for the engine (a null value removes it).
 */
public class CFCPropertySetter implements Setter {

    private final String name;

    public CFCPropertySetter(String name) {
        this.name = name;
    }

    public void set(Object target, Object value, SessionFactoryImplementor factory) {
        // On a CFC a null value removes the key, while on a Map null is stored as a value.
        if (target instanceof PersistentTemplateProxy) {
            ((PersistentTemplateProxy) target).setProperty(name, value);
        } else if (target instanceof Map) {
            ((Map) target).put(name, value);
        }
    }

    public String getMethodName() {
        return null;
    }

    public Method getMethod() {
        return null;
    }
}
