package coldfusion.orm;

import coldfusion.runtime.ApplicationException;
import coldfusion.sql.QueryTable;

import java.util.List;
import java.util.Map;

/**
 * The ORM functions' way into the ORM engine. An application turns ORM on in its settings; no
 * application setting for ORM is read yet and the Hibernate layer (coldfusion.orm.hibernate) is
 * not in the build, so every call ends in ORMNotEnabledException, as for an application without
 * ORM.
 */
public final class ORMUtils {

    private ORMUtils() {
    }

    public static class ORMNotEnabledException extends ApplicationException {
        public String getMessage() {
            return "ORM is not enabled for the current application.";
        }
    }

    private static ORMNotEnabledException notEnabled() {
        return new ORMNotEnabledException();
    }

    public static Object entityNew(String entityName) { throw notEnabled(); }
    public static Object entityNew(String entityName, Map properties) { throw notEnabled(); }
    public static Object entityNew(String entityName, Map properties, boolean ignoreUnknownProperties) { throw notEnabled(); }
    public static Object entityLoadByPK(String entityName, Object idValue) { throw notEnabled(); }
    public static List entityLoad(String entityName) { throw notEnabled(); }
    public static List entityLoad(String entityName, Object filterCriteria) { throw notEnabled(); }
    public static Object entityLoad(String entityName, Object filterCriteria, Object uniqueOrOrderBy) { throw notEnabled(); }
    public static List entityLoad(String entityName, Map filter, String order, Map options) { throw notEnabled(); }
    public static List entityLoadByExample(Object exampleEntity) { throw notEnabled(); }
    public static Object entityLoadByExample(Object exampleEntity, boolean unique) { throw notEnabled(); }
    public static Object entityLoadByExample(Object exampleEntity, boolean unique, String matchOptions) { throw notEnabled(); }
    public static void entityReload(Object entity) { throw notEnabled(); }
    public static void entitySave(Object entity, boolean useTransactionMergeForDetached) { throw notEnabled(); }
    public static void entityDelete(Object entity) { throw notEnabled(); }
    public static Object entityMerge(Object entity) { throw notEnabled(); }
    public static QueryTable entityToQuery(Object entity) { throw notEnabled(); }
    public static QueryTable entityToQuery(Object entity, String relation) { throw notEnabled(); }
    public static Object executeQuery(String hql) { throw notEnabled(); }
    public static Object executeQuery(String hql, Object params) { throw notEnabled(); }
    public static Object executeQuery(String hql, Object params, Object unique) { throw notEnabled(); }
    public static Object executeQuery(String hql, Object params, boolean unique, Map options) { throw notEnabled(); }
    public static void evictEntity(String entityName) { throw notEnabled(); }
    public static void evictEntity(String entityName, Object params) { throw notEnabled(); }
    public static void evictCollection(String entityName, String collection) { throw notEnabled(); }
    public static void evictCollection(String entityName, String collection, Object params) { throw notEnabled(); }
    public static void evictQueries() { throw notEnabled(); }
    public static void evictQueries(String cacheName) { throw notEnabled(); }
    public static void evictQueries(String cacheName, String dataSource) { throw notEnabled(); }
    public static Object getSession() { throw notEnabled(); }
    public static Object getSession(String dataSource) { throw notEnabled(); }
    public static void closeSession() { throw notEnabled(); }
    public static void closeSession(String dataSource) { throw notEnabled(); }
    public static void closeAllSessions() { throw notEnabled(); }
    public static void flushSession() { throw notEnabled(); }
    public static void flushSession(String dataSource) { throw notEnabled(); }
    public static void flushAllSessions() { throw notEnabled(); }
    public static void clearSession() { throw notEnabled(); }
    public static void clearSession(String dataSource) { throw notEnabled(); }
    public static Object getSessionFactory() { throw notEnabled(); }
    public static Object getSessionFactory(String dataSource) { throw notEnabled(); }
    public static void reloadORM() { throw notEnabled(); }
    public static void ORMIndex() { throw notEnabled(); }
    public static void ORMIndex(Object collectionOrCFC) { throw notEnabled(); }
    public static void ORMIndexPurge() { throw notEnabled(); }
    public static void ORMIndexPurge(String entityName) { throw notEnabled(); }
    public static Object ORMSearch(String query, String entityName) { throw notEnabled(); }
    public static Object ORMSearch(String luceneQuery, String entityName, Object primaryKeys) { throw notEnabled(); }
    public static Object ORMSearch(String queryString, String entityName, Object ids, Map params) { throw notEnabled(); }
    public static Object ORMSearchOffline(String luceneQuery, String entityName, Object optionalData) { throw notEnabled(); }
    public static Object ORMSearchOffline(String luceneQuery, String entityName, Object optionalData, Object ids) { throw notEnabled(); }
    public static Object ORMSearchOffline(String luceneQuery, String entityName, Object optionalData, Object ids, Map options) { throw notEnabled(); }
}
