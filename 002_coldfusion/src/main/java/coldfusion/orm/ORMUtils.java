/*
 * Carries out the CFML ORM functions on the running request's Hibernate setup. Nearly every public
 * entry first calls config(), which throws ORMNotEnabledException when the application has no ORM
 * configuration. Names or objects are then resolved to an entity name, whose datasource picks the
 * session from HibernateSessionManager. Result lists are copied into CFML Arrays. CFML values
 * given as ids or query parameters are converted to the Java types Hibernate expects through
 * getTypedValue. Cache eviction, session control and search calls follow the same path through the
 * session factory or ORMSearchManager.
 */
package coldfusion.orm;

import coldfusion.filter.FusionContext;
import coldfusion.orm.hibernate.CFCTuplizer;
import coldfusion.orm.hibernate.CriteriaBuilder;
import coldfusion.orm.hibernate.HibernateConfiguration;
import coldfusion.orm.hibernate.HibernateSessionManager;
import coldfusion.orm.search.ORMSearchManager;
import coldfusion.runtime.ApplicationException;
import coldfusion.runtime.ApplicationScopeTracker;
import coldfusion.runtime.Array;
import coldfusion.runtime.Cast;
import coldfusion.runtime.TemplateProxy;
import coldfusion.sql.QueryTable;
import coldfusion.util.Key;

import java.io.Serializable;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.hibernate.Criteria;
import org.hibernate.Query;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.criterion.Example;
import org.hibernate.metadata.ClassMetadata;

/**
 * The ORM functions' way into the ORM engine, for the running request's application. An
 * application without ORM (this.ormenabled) gets ORMNotEnabledException.
 */
public final class ORMUtils {

    private ORMUtils() {
    }

    /**
     * Thrown by config() for every ORM call made while the current application has no
     * configuration.
     */
    public static class ORMNotEnabledException extends ApplicationException {
        public String getMessage() {
            return "ORM is not enabled for the current application.";
        }
    }

    /** No persistent CFC of the application is mapped to the datasource. */
    public static class ORMNotConfiguredForDatasourceException extends ApplicationException {
        public String datasource;

        public ORMNotConfiguredForDatasourceException(String datasource) {
            this.datasource = datasource;
        }

        public String getMessage() {
            return "ORM is not configured for the datasource " + datasource + ".";
        }
    }

    /** The name is no entity of the application, or the object no persistent CFC instance. */
    public static class EntityNotFoundException extends ApplicationException {
        public String name;

        /**
         * Holds the name as the caller gave it, or the component's full name or the object's text
         * when an object was passed.
         */
        public EntityNotFoundException(String name) {
            this.name = name;
        }

        public String getMessage() {
            return "Mapping for component " + name + " not found.";
        }
    }

    /**
     * Goes through ORMProvider, so a call made outside a request also throws.
     */
    private static HibernateConfiguration config() {
        HibernateConfiguration config = (HibernateConfiguration) ORMProvider.getDefault().getCurrentConfiguration();
        if (config == null) {
            throw new ORMNotEnabledException();
        }
        return config;
    }

    private static String entityName(HibernateConfiguration config, String name) {
        // Resolution order: an exact entity name wins. Otherwise a name the configuration knows as
        // a CFC name is used as given, and failing that getEntityName maps it. Null at the end
        // throws EntityNotFoundException with the name as given.
        String entityName = config.getExactEntityName(name);
        if (entityName == null) {
            String cfc = config.getCFCName(name);
            entityName = cfc == null ? config.getEntityName(name) : name;
        }
        if (entityName == null) {
            throw new EntityNotFoundException(name);
        }
        return entityName;
    }

    private static String entityName(HibernateConfiguration config, Object entity) {
        // Only component instances (TemplateProxy) can be entities. The full component name in
        // their metadata is mapped to an entity name, and anything else, such as a struct, throws
        // EntityNotFoundException.
        if (entity instanceof TemplateProxy) {
            Map metadata = (Map) ((TemplateProxy) entity).getMetadata();
            String entityName = config.getEntityName((String) metadata.get(Key.FULLNAME));
            if (entityName != null) {
                return entityName;
            }
            throw new EntityNotFoundException(String.valueOf(metadata.get(Key.FULLNAME)));
        }
        throw new EntityNotFoundException(String.valueOf(entity));
    }

    private static Session session(HibernateConfiguration config, String entityName) {
        // Each entity's datasource selects its own session, so entities of two datasources go
        // through different sessions. A null name asks the manager for the session of datasource
        // null.
        String datasource = entityName == null ? null : config.getDataSource(entityName);
        return HibernateSessionManager.getInstance().getSession(datasource);
    }

    private static CFCMetadata metadata(HibernateConfiguration config, String entityName) {
        // Throws rather than returning null, so callers can use the metadata at once.
        CFCMetadata metadata = config.getCFCMetadataForEntity(entityName);
        if (metadata == null) {
            throw new EntityNotFoundException(entityName);
        }
        return metadata;
    }

    private static Array array(Collection c) {
        // Copies a Hibernate result list into a CFML Array, which is what the ORM functions
        // return.
        Array a = new Array();
        a.addAll(c);
        return a;
    }

    /** The value as the given Java type (a CFML value for a mapped property); "" is null for a type that is not text. */
    public static Object getTypedValue(Object value, Class type) {
        // The checks run in this order. A null value or type, or a value already of the type,
        // comes back unchanged. "" becomes null for any type but String. Dates go through
        // Cast._Date and are rewrapped as java.sql.Timestamp, Date or Time with the same
        // milliseconds. All else goes to Cast._cast. E.g. "" for Integer gives null, while a
        // Timestamp for Date passes unchanged.
        if (value == null || type == null || type.isInstance(value)) {
            return value;
        }
        if ("".equals(value) && type != String.class) {
            return null;
        }
        if (Date.class.isAssignableFrom(type)) {
            Date d = Cast._Date(value);
            if (type == java.sql.Timestamp.class) return new java.sql.Timestamp(d.getTime());
            if (type == java.sql.Date.class) return new java.sql.Date(d.getTime());
            if (type == java.sql.Time.class) return new java.sql.Time(d.getTime());
            return d;
        }
        return Cast._cast(value, type);
    }

    private static Serializable id(HibernateConfiguration config, String entityName, Object idValue) {
        // A struct is taken as a composite key and passed unchanged, as is any value when
        // Hibernate has no class metadata. Otherwise the value goes to getTypedValue with the
        // identifier's Java type, e.g. "42" with Integer.
        ClassMetadata classMetadata = config.getSessionFactory(config.getDataSource(entityName)).getClassMetadata(entityName);
        if (idValue instanceof Map || classMetadata == null) {
            return (Serializable) idValue;
        }
        return (Serializable) getTypedValue(idValue, classMetadata.getIdentifierType().getReturnedClass());
    }

    public static Object entityNew(String entityName) {
        // Creates the instance through the CFC instantiator of the entity's persistence class. No
        // session is involved, so it stays unsaved until entitySave.
        HibernateConfiguration config = config();
        String name = entityName(config, entityName);
        return new CFCTuplizer.CFCinstantiator(config.getHibernatePersistenceClass(name)).instantiate();
    }

    public static Object entityNew(String entityName, Map properties) {
        return entityNew(entityName, properties, false);
    }

    public static Object entityNew(String entityName, Map properties, boolean ignoreUnknownProperties) {
        HibernateConfiguration config = config();
        String name = entityName(config, entityName);
        PersistentTemplateProxy entity = (PersistentTemplateProxy) entityNew(name);
        // Each key is matched through the metadata, so {FIRSTNAME = "a"} sets the property under
        // the mapping's own spelling. An unknown key throws PropertyNotFoundException, or is
        // skipped when ignoreUnknownProperties is true. A null map gives a bare new entity.
        if (properties != null) {
            CFCMetadata metadata = metadata(config, name);
            for (Iterator i = properties.entrySet().iterator(); i.hasNext();) {
                Map.Entry e = (Map.Entry) i.next();
                String property = metadata.getPropertyName(String.valueOf(e.getKey()));
                if (property != null) {
                    entity.setProperty(property, e.getValue());
                } else if (!ignoreUnknownProperties) {
                    throw new CriteriaBuilder.PropertyNotFoundException(String.valueOf(e.getKey()));
                }
            }
        }
        return entity;
    }

    public static Object entityLoadByPK(String entityName, Object idValue) {
        HibernateConfiguration config = config();
        String name = entityName(config, entityName);
        // Session.get returns null when no row has the id, so a missing entity raises no
        // exception.
        return session(config, name).get(name, id(config, name, idValue));
    }

    public static List entityLoad(String entityName) {
        HibernateConfiguration config = config();
        String name = entityName(config, entityName);
        // A criteria without restrictions, so every row of the entity is loaded.
        return array(session(config, name).createCriteria(name).list());
    }

    public static List entityLoad(String entityName, Object filterCriteria) {
        // A struct is a filter. Any other value is taken as a primary key, giving an array of zero
        // or one entity.
        if (filterCriteria instanceof Map) {
            return entityLoad(entityName, (Map) filterCriteria, null, null);
        }
        Array result = new Array();
        Object entity = entityLoadByPK(entityName, filterCriteria);
        if (entity != null) {
            result.add(entity);
        }
        return result;
    }

    private static Boolean uniqueFlag(Object v) {
        // Booleans pass through. "true"/"yes" and "false"/"no", in any case and with surrounding
        // spaces, become booleans. Anything else, null included, gives null, which callers read as
        // "not a flag".
        if (v instanceof Boolean) return (Boolean) v;
        String s = String.valueOf(v).trim();
        if (s.equalsIgnoreCase("true") || s.equalsIgnoreCase("yes")) return Boolean.TRUE;
        if (s.equalsIgnoreCase("false") || s.equalsIgnoreCase("no")) return Boolean.FALSE;
        return null;
    }

    /** The third argument is either unique (a boolean) or the sort order. */
    public static Object entityLoad(String entityName, Object filterCriteria, Object uniqueOrOrderBy) {
        // E.g. ("Art", {artistid = 1}, "price desc") sorts by price, since the third value is no
        // flag. ("Art", 5, true) loads by key. ("Art", {artistid = 1}, true) asks Hibernate for a
        // unique result, which fails when more than one row matches. false falls back to the
        // two-argument form.
        Boolean unique = uniqueFlag(uniqueOrOrderBy);
        if (unique == null) {
            return entityLoad(entityName, filterCriteria instanceof Map ? (Map) filterCriteria : null, Cast._String(uniqueOrOrderBy), null);
        }
        if (!unique.booleanValue()) {
            return entityLoad(entityName, filterCriteria);
        }
        if (!(filterCriteria instanceof Map)) {
            return entityLoadByPK(entityName, filterCriteria);
        }
        Criteria criteria = criteria(entityName, (Map) filterCriteria, null, null);
        return criteria.uniqueResult();
    }

    public static List entityLoad(String entityName, Map filter, String order, Map options) {
        return array(criteria(entityName, filter, order, options).list());
    }

    private static Criteria criteria(String entityName, Map filter, String order, Map options) {
        HibernateConfiguration config = config();
        String name = entityName(config, entityName);
        CriteriaBuilder builder = new CriteriaBuilder((coldfusion.orm.hibernate.CFCMetadataImpl) metadata(config, name), config.getDataSource(name));
        if (filter != null) {
            builder.addFields(filter);
        }
        // Options are copied into a case-insensitive map so ignorecase matches in any spelling.
        // The order is added before the other options, and addOptions runs only when options were
        // given.
        Map opts = new coldfusion.util.CaseInsensitiveMap();
        if (options != null) {
            opts.putAll(options);
        }
        if (order != null && order.trim().length() > 0) {
            Object ignoreCase = opts.get("ignorecase");
            builder.addOrderBy(order, ignoreCase != null && Cast._boolean(ignoreCase));
        }
        if (options != null) {
            builder.addOptions(opts);
        }
        return builder.getCriteria();
    }

    public static List entityLoadByExample(Object exampleEntity) {
        return (List) entityLoadByExample(exampleEntity, false);
    }

    public static Object entityLoadByExample(Object exampleEntity, boolean unique) {
        return entityLoadByExample(exampleEntity, unique, null);
    }

    public static Object entityLoadByExample(Object exampleEntity, boolean unique, String matchOptions) {
        HibernateConfiguration config = config();
        String name = entityName(config, exampleEntity);
        // Example.create matches on the example's properties; by Hibernate's default, null
        // properties are left out of the match.
        Example example = Example.create(exampleEntity);
        if (matchOptions != null) {
            // Comma-separated options in any case; other words are skipped silently.
            for (String option : matchOptions.split(",")) {
                option = option.trim();
                if (option.equalsIgnoreCase("ignorecase")) example.ignoreCase();
                else if (option.equalsIgnoreCase("like")) example.enableLike();
            }
        }
        Criteria criteria = session(config, name).createCriteria(name).add(example);
        // uniqueResult gives null when nothing matches.
        return unique ? criteria.uniqueResult() : array(criteria.list());
    }

    public static void entityReload(Object entity) {
        HibernateConfiguration config = config();
        String name = entityName(config, entity);
        // Reads the entity's state from the database again, overwriting unsaved changes on the
        // object.
        session(config, name).refresh(name, entity);
    }

    public static void entitySave(Object entity, boolean useTransactionMergeForDetached) {
        HibernateConfiguration config = config();
        String name = entityName(config, entity);
        Session session = session(config, name);
        // saveOrUpdate throws NonUniqueObjectException when the session already holds another
        // instance with the same id. With useTransactionMergeForDetached, the object's state is
        // merged into that instance instead. merge's return value is discarded, so the object
        // passed in stays outside the session.
        try {
            session.saveOrUpdate(name, entity);
        } catch (org.hibernate.NonUniqueObjectException e) {
            if (!useTransactionMergeForDetached) {
                throw e;
            }
            session.merge(name, entity);
        }
    }

    public static void entityDelete(Object entity) {
        HibernateConfiguration config = config();
        String name = entityName(config, entity);
        session(config, name).delete(name, entity);
    }

    public static Object entityMerge(Object entity) {
        HibernateConfiguration config = config();
        String name = entityName(config, entity);
        // Returns the session's own instance; later changes must go to it, not to the argument.
        return session(config, name).merge(name, entity);
    }

    public static QueryTable entityToQuery(Object entity) {
        return entityToQuery(entity, null);
    }

    /**
     * The entities (one, or an array of them) as a query with a column for the id and each
     * property that is no relation; relation names one relation to many whose entities are
     * wanted instead.
     */
    public static QueryTable entityToQuery(Object entity, String relation) {
        HibernateConfiguration config = config();
        // A single entity becomes a one-element list.
        List entities = entity instanceof List ? (List) entity : java.util.Collections.singletonList(entity);
        // With relation, the property is resolved per entity through its metadata and its value
        // collected. A collection adds all its elements, a struct its values and a single entity
        // itself; null adds nothing.
        if (relation != null) {
            List related = new Array();
            for (Object e : entities) {
                Object v = ((PersistentTemplateProxy) e).getProperty(metadata(config, entityName(config, e)).getPropertyName(relation));
                if (v instanceof Collection) related.addAll((Collection) v);
                else if (v instanceof Map) related.addAll(((Map) v).values());
                else if (v != null) related.add(v);
            }
            entities = related;
        }
        // No entities give a query with no rows and no columns.
        if (entities.isEmpty()) {
            return new QueryTable(0, new String[0]);
        }
        // The columns come from the first entity's class metadata: the id, then each property that
        // is no association, in mapping order. Every row is read with these columns.
        String name = entityName(config, entities.get(0));
        ClassMetadata classMetadata = config.getSessionFactory(config.getDataSource(name)).getClassMetadata(name);
        List<String> columns = new java.util.ArrayList<String>();
        columns.add(classMetadata.getIdentifierPropertyName());
        String[] properties = classMetadata.getPropertyNames();
        for (int i = 0; i < properties.length; i++) {
            if (!classMetadata.getPropertyTypes()[i].isAssociationType()) columns.add(properties[i]);
        }
        QueryTable query = new QueryTable(entities.size(), columns.toArray(new String[0]));
        for (int row = 0; row < entities.size(); row++) {
            PersistentTemplateProxy e = (PersistentTemplateProxy) entities.get(row);
            for (int col = 0; col < columns.size(); col++) {
                // Query rows and columns count from 1.
                query.setField(row + 1, col + 1, e.getProperty(columns.get(col)));
            }
        }
        return query;
    }

    public static Object executeQuery(String hql) {
        return executeQuery(hql, null, false, null);
    }

    public static Object executeQuery(String hql, Object params) {
        // The second argument is either parameters or a unique flag. executeQuery(hql, true)
        // returns a unique result, while a struct or array fills the parameters.
        Boolean unique = params instanceof Map || params instanceof List || params == null ? null : uniqueFlag(params);
        return unique != null ? executeQuery(hql, null, unique.booleanValue(), null) : executeQuery(hql, params, false, null);
    }

    public static Object executeQuery(String hql, Object params, Object unique) {
        Boolean u = uniqueFlag(unique);
        // The third argument is either unique or, when it is no flag, an options struct, so
        // executeQuery(hql, params, {maxresults = 10}) is not unique.
        if (u == null && unique instanceof Map) {
            return executeQuery(hql, params, false, (Map) unique);
        }
        return executeQuery(hql, params, u != null && u.booleanValue(), null);
    }

    /**
     * Runs the HQL with its parameters: an array fills the positional ones (?), a struct the
     * named ones (:name). Options: datasource, maxresults, offset, timeout, cacheable, cachename.
     */
    public static Object executeQuery(String hql, Object params, boolean unique, Map options) {
        HibernateConfiguration config = config();
        Map opts = new coldfusion.util.CaseInsensitiveMap();
        if (options != null) {
            opts.putAll(options);
        }
        String datasource = opts.get("datasource") == null ? null : Cast._String(opts.get("datasource"));
        // Without a datasource option, the manager's session for datasource null is used.
        Query query = HibernateSessionManager.getInstance().getSession(datasource).createQuery(hql);
        org.hibernate.engine.query.spi.ParameterMetadata parameters = ((org.hibernate.internal.AbstractQueryImpl) query).getParameterMetadata();
        if (params instanceof List) {
            List list = (List) params;
            // Values fill the ? placeholders in array order. ParameterMetadata counts ordinals
            // from 1 while setParameter counts positions from 0, hence i + 1 for the expected
            // type.
            for (int i = 0; i < list.size(); i++) {
                query.setParameter(i, typed(list.get(i), parameters.getOrdinalParameterExpectedType(i + 1)));
            }
        } else if (params instanceof Map) {
            for (Iterator i = ((Map) params).entrySet().iterator(); i.hasNext();) {
                Map.Entry e = (Map.Entry) i.next();
                String key = String.valueOf(e.getKey());
                // Keys match the HQL's :names in any case, so the key ARTISTID fills :artistId. A
                // key with no match is passed on as given.
                for (String named : query.getNamedParameters()) {
                    if (named.equalsIgnoreCase(key)) key = named;
                }
                org.hibernate.type.Type type = parameters.getNamedParameterExpectedType(key);
                // A collection value is bound as a list, as for IN (:ids), with each element
                // converted on its own.
                if (e.getValue() instanceof Collection) {
                    List values = new java.util.ArrayList();
                    for (Object v : (Collection) e.getValue()) values.add(typed(v, type));
                    query.setParameterList(key, values);
                } else {
                    query.setParameter(key, typed(e.getValue(), type));
                }
            }
        }
        if (opts.get("maxresults") != null) query.setMaxResults(Cast._int(opts.get("maxresults")));
        if (opts.get("offset") != null) query.setFirstResult(Cast._int(opts.get("offset")));
        if (opts.get("timeout") != null) query.setTimeout(Cast._int(opts.get("timeout")));
        if (opts.get("cacheable") != null) query.setCacheable(Cast._boolean(opts.get("cacheable")));
        if (opts.get("cachename") != null) query.setCacheRegion(Cast._String(opts.get("cachename")));
        // uniqueResult gives null for no row and fails for more than one.
        if (unique) {
            return query.uniqueResult();
        }
        return array(query.list());
    }

    /** A parameter value as the type the query expects there, when it knows one. */
    private static Object typed(Object value, org.hibernate.type.Type type) {
        // Associations and unknown types keep the value. Otherwise getTypedValue converts it, e.g.
        // "7" for a Long parameter.
        return type == null || type.isAssociationType() ? value : getTypedValue(value, type.getReturnedClass());
    }

    private static SessionFactory factory(String dataSource) {
        // A null datasource means the configuration's default one.
        return config().getSessionFactory(dataSource == null ? config().getDataSource() : dataSource);
    }

    public static void evictEntity(String entityName) {
        HibernateConfiguration config = config();
        String name = entityName(config, entityName);
        // Evicts every cached instance of the entity from the second-level cache of its
        // datasource's factory.
        factory(config.getDataSource(name)).getCache().evictEntityRegion(name);
    }

    public static void evictEntity(String entityName, Object params) {
        HibernateConfiguration config = config();
        String name = entityName(config, entityName);
        // Evicts only the one instance whose id is given, converted as in entityLoadByPK.
        factory(config.getDataSource(name)).getCache().evictEntity(name, id(config, name, params));
    }

    public static void evictCollection(String entityName, String collection) {
        HibernateConfiguration config = config();
        String name = entityName(config, entityName);
        // Collection regions are named entity.property with the mapping's spelling of the
        // property, e.g. Artist.arts.
        factory(config.getDataSource(name)).getCache().evictCollectionRegion(name + "." + metadata(config, name).getPropertyName(collection));
    }

    public static void evictCollection(String entityName, String collection, Object params) {
        HibernateConfiguration config = config();
        String name = entityName(config, entityName);
        factory(config.getDataSource(name)).getCache().evictCollection(name + "." + metadata(config, name).getPropertyName(collection), id(config, name, params));
    }

    public static void evictQueries() {
        // Clears the default query cache region of the default datasource only.
        factory(null).getCache().evictDefaultQueryRegion();
    }

    public static void evictQueries(String cacheName) {
        factory(null).getCache().evictQueryRegion(cacheName);
    }

    public static void evictQueries(String cacheName, String dataSource) {
        factory(dataSource).getCache().evictQueryRegion(cacheName);
    }

    public static Object getSession() {
        // Called only so that the function throws when ORM is off.
        config();
        return HibernateSessionManager.getInstance().getSession();
    }

    public static Object getSession(String dataSource) {
        config();
        return HibernateSessionManager.getInstance().getSession(dataSource);
    }

    public static void closeSession() {
        closeSession(null);
    }

    public static void closeSession(String dataSource) {
        config();
        HibernateSessionManager.getInstance().closeSession(dataSource);
    }

    public static void closeAllSessions() {
        // Closes without flushing and without checking that ORM is on.
        HibernateSessionManager.getInstance().closeAllSessions(false);
    }

    public static void flushSession() {
        flushSession(null);
    }

    public static void flushSession(String dataSource) {
        config();
        // Flushes the datasource's session; when search is on, the search index then takes the
        // flushed changes.
        HibernateSessionManager.flush(HibernateSessionManager.getInstance().getSession(dataSource));
        if (config().getORMSettings().isSearchEnabled()) {
            ORMSearchManager.getInstance().onFlush();
        }
    }

    public static void flushAllSessions() {
        config();
        HibernateSessionManager.getInstance().flushAll();
        if (config().getORMSettings().isSearchEnabled()) {
            ORMSearchManager.getInstance().onFlush();
        }
    }

    public static void clearSession() {
        clearSession(null);
    }

    public static void clearSession(String dataSource) {
        config();
        // Hibernate's clear drops all loaded instances and pending changes of the session.
        HibernateSessionManager.getInstance().getSession(dataSource).clear();
    }

    public static Object getSessionFactory() {
        return factory(null);
    }

    public static Object getSessionFactory(String dataSource) {
        return factory(dataSource);
    }

    public static void reloadORM() {
        config();
        // Finds the application scope by the request's application name and rebuilds it through
        // ORMProvider.reload, which first closes open sessions unflushed.
        FusionContext fc = FusionContext.getCurrent();
        ORMProvider.getDefault().reload(ApplicationScopeTracker.getApplicationScope(fc.getApplicationName()), fc);
    }

    /** Loads every entity of the name, for the search index. */
    public static class PersistenceManager {
        /**
         * Returns the Array from entityLoad, so all entities of the name; the element type is not
         * checked.
         */
        public List<PersistentTemplateProxy> load(String entityName) {
            return ORMUtils.entityLoad(entityName);
        }
    }

    public static PersistenceManager getPersistenceManager() {
        return new PersistenceManager();
    }

    /**
     * The index and search functions from here on only check that ORM is on, then pass their
     * arguments to ORMSearchManager unchanged.
     */
    public static void ORMIndex() {
        config();
        ORMSearchManager.getInstance().ORMIndex();
    }

    public static void ORMIndex(Object collectionOrCFC) {
        config();
        ORMSearchManager.getInstance().ORMIndex(collectionOrCFC);
    }

    public static void ORMIndexPurge() {
        config();
        ORMSearchManager.getInstance().ORMIndexPurge();
    }

    public static void ORMIndexPurge(String entityName) {
        config();
        ORMSearchManager.getInstance().ORMIndexPurge(entityName);
    }

    public static Object ORMSearch(String query, String entityName) {
        config();
        return ORMSearchManager.getInstance().ORMSearch(query, entityName);
    }

    public static Object ORMSearch(String luceneQuery, String entityName, Object primaryKeys) {
        config();
        return ORMSearchManager.getInstance().ORMSearch(luceneQuery, entityName, primaryKeys);
    }

    public static Object ORMSearch(String queryString, String entityName, Object ids, Map params) {
        config();
        return ORMSearchManager.getInstance().ORMSearch(queryString, entityName, ids, params);
    }

    public static Object ORMSearchOffline(String luceneQuery, String entityName, Object optionalData) {
        config();
        return ORMSearchManager.getInstance().ORMSearchOffline(luceneQuery, entityName, optionalData);
    }

    public static Object ORMSearchOffline(String luceneQuery, String entityName, Object optionalData, Object ids) {
        config();
        return ORMSearchManager.getInstance().ORMSearchOffline(luceneQuery, entityName, optionalData, ids);
    }

    public static Object ORMSearchOffline(String luceneQuery, String entityName, Object optionalData, Object ids, Map options) {
        config();
        return ORMSearchManager.getInstance().ORMSearchOffline(luceneQuery, entityName, optionalData, ids, options);
    }
}
