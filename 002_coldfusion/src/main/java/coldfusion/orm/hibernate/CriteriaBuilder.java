/*
 * Builds a Hibernate Criteria query for one CFC entity. The constructor opens the criteria on the
 * session that HibernateSessionManager keeps for the datasource. addFields/addField,
 * addOrderBy/addSortOption and addOptions then add restrictions, orderings, paging and cache
 * settings, and getCriteria returns the result for execution. Field and sort names are mapped to
 * entity property names through CFCMetadataImpl, and an unknown name throws
 * PropertyNotFoundException.
 */
package coldfusion.orm.hibernate;

import coldfusion.orm.ORMUtils;
import coldfusion.runtime.ApplicationException;
import coldfusion.runtime.Cast;

import java.util.Iterator;
import java.util.Map;

import org.hibernate.Criteria;
import org.hibernate.Session;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Restrictions;

public class CriteriaBuilder {

    private CFCMetadataImpl cfcMetadata;    
    private Criteria criteria;

    public CriteriaBuilder(CFCMetadataImpl cfcMetadata, String datasource) {
        this.cfcMetadata = cfcMetadata;
        String entityName = cfcMetadata.getEntityName();
        Session session = HibernateSessionManager.getInstance().getSession(datasource);
        this.criteria = session.createCriteria(entityName);
    }
    
    /**
     * Every pair becomes its own restriction, and Hibernate combines the restrictions of a
     * Criteria with AND.
     */
    public void addFields(Map fieldNameVsValues){
        Iterator iter = fieldNameVsValues.keySet().iterator();
        while(iter.hasNext()){
            String fieldName = (String) iter.next();
            Object fieldValue = fieldNameVsValues.get(fieldName);
            addField(fieldName,fieldValue);
        }
    }
    public void addField(String fieldName,Object fieldValue){
        // The field name is mapped to the property name, and the value is converted to the
        // property's type. A value that is null after conversion produces IS NULL, because an
        // equality test against null would not match.
        String propertyName = cfcMetadata.getPropertyName(fieldName);
        if(propertyName == null)
            throw new PropertyNotFoundException(fieldName);
        Class typeClass = cfcMetadata.getPropertyType(fieldName);
        fieldValue = ORMUtils.getTypedValue(fieldValue, typeClass);
        if(fieldValue == null)
            criteria.add(Restrictions.isNull(propertyName));
        else
            criteria.add(Restrictions.eq(propertyName, fieldValue));
    }
    
    /**
     * Entries are separated by commas, and the first space inside an entry divides the column from
     * the direction. "name desc, age" gives name descending, then age ascending; with no direction
     * an entry sorts ascending.
     */
    public void addOrderBy(String orderBy,boolean ignoreCase){
        String orderByEntries[] = orderBy.split(",");
        for(String orderByEntry:orderByEntries){
            orderByEntry = orderByEntry.trim();
            int index = orderByEntry.indexOf(' ');
            String col,sortOrder;
            if(index!=-1){
                col = orderByEntry.substring(0,index).trim();
                sortOrder = orderByEntry.substring(index+1).trim();
            }else{
                col = orderByEntry;
                sortOrder = "asc";
            }
            addSortOption(col,sortOrder,ignoreCase);
        }
    }
    
    public void addSortOption(String sortColumn,String sortOrder,boolean ignoreCase){
        String sortCol = cfcMetadata.getPropertyName(sortColumn);
        if(sortCol == null)
            throw new PropertyNotFoundException(sortColumn);
        Order order;
        // Only "desc" in any letter case sorts descending; any other word, such as "descending",
        // sorts ascending.
        if(sortOrder.equalsIgnoreCase("desc"))
            order = Order.desc(sortCol);
        else
            order = Order.asc(sortCol);
        if(ignoreCase)
            order.ignoreCase();
        criteria.addOrder(order);
    }
    
    /**
     * maxResults and offset are applied only when they are 0 or more, so -1 leaves them unset.
     * timeout is passed on as given.
     */
    public void addOptions(Map options){
        Object max = options.get("maxResults");
        if (max != null) {
            int maxVal = Cast._int(max);
            if (maxVal > -1) criteria.setMaxResults(maxVal);
        }

        Object offset = options.get("offset");
        if (offset != null) {
            int offsetVal = Cast._int(offset);
            if (offsetVal > -1) criteria.setFirstResult(offsetVal);
        }

        Object timeout = options.get("timeout");
        if (timeout != null) {
            criteria.setTimeout(Cast._int(timeout));
        }
        Object cacheable = options.get("cacheable");
        if(cacheable !=null){
            criteria.setCacheable(Cast._boolean(cacheable));
            
            // cachename is read only when cacheable is present, and an empty name leaves the
            // default cache region.
            String cacheRegion = (String) options.get("cachename");
            if(cacheRegion != null && cacheRegion.length() != 0)
                criteria.setCacheRegion(cacheRegion);
            
        }
        
       
    }
    public Criteria getCriteria(){
        return criteria;
    }
    public static class PropertyNotFoundException extends ApplicationException{
        public String name;
        public PropertyNotFoundException(String name){
            this.name = name;
        }
    }
}
