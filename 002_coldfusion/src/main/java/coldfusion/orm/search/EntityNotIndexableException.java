/*
 * Application exception recording which entity was rejected as not indexable and which search
 * action rejected it.
 */
package coldfusion.orm.search;

import coldfusion.runtime.ApplicationException;

public class EntityNotIndexableException extends ApplicationException
{
    public String entityName;
    public String action;
    public EntityNotIndexableException(String entityName, String action) {
        this.entityName = entityName;
        this.action = action;
    }
}
