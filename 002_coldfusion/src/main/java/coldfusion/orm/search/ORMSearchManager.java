/*
 * Runs the ORM full-text search operations for the current application: rebuilding and purging
 * Lucene indexes, searching one or more entities, and buffering index changes until the request or
 * transaction ends. Each application gets its own ORMSearchFactory, created on first use and keyed
 * by application name. Entity change tasks are queued per thread and per entity through
 * addLuceneTask, then run and flushed by onCommit, or dropped by onRollBack or a failed request.
 * Public operations first pass the feature gate and check that search is enabled in the
 * application's ORM configuration.
 */
package coldfusion.orm.search;

import coldfusion.featurerouter.EFRConstants;
import coldfusion.featurerouter.FeatureRouter;
import coldfusion.filter.FusionContext;
import coldfusion.log.CFLogs;
import coldfusion.orm.ORMUtils;
import coldfusion.orm.PersistentTemplateProxy;
import coldfusion.orm.hibernate.ConfigurationManager;
import coldfusion.orm.hibernate.HibernateConfiguration;
import coldfusion.orm.search.Task.AddLuceneTask;
import coldfusion.orm.search.Task.LuceneTask;
import coldfusion.orm.search.Task.LuceneTaskHelper;
import coldfusion.orm.search.Task.PurgeLuceneTask;
import coldfusion.orm.search.Task.SearchLuceneTask;
import coldfusion.orm.search.Task.SearchQueryHelper;
import coldfusion.orm.search.core.EntityWorkSpace;
import coldfusion.orm.search.lucene.DocumentBuilder;
import coldfusion.runtime.AbortException;
import coldfusion.runtime.ApplicationScope;
import coldfusion.runtime.ListFunc;
import coldfusion.runtime.Struct;
import coldfusion.runtime.TemplateProxy;
import coldfusion.tagext.sql.TransactionTag;
import coldfusion.util.CaseInsensitiveMap;
import coldfusion.util.RB;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.Term;
import org.apache.lucene.util.Version;

public class ORMSearchManager
{
    /**
     * The map is synchronized, but getCurrentSearchFactory still locks it so that its get-then-put
     * creates only one factory per application.
     */
    private static Map<String, ORMSearchFactory> appNameVsORMSearchFactory = Collections.synchronizedMap(new CaseInsensitiveMap()); 
    public static final Version VERSION_LECENE = Version.LUCENE_5_2_1;
    /**
     * Pending tasks for each thread, grouped by entity name; only the thread that queued them can
     * commit or clear them.
     */
    private static ThreadLocal<Map<String, LinkedList<LuceneTask>>> luceneTasks = new ThreadLocal<Map<String, LinkedList<LuceneTask>>>();
    private static ORMSearchManager instance = new ORMSearchManager();
    
    public static ORMSearchManager getInstance()
    {
        return instance;
    }
    /**
     * Looks up the factory by the current request's application name and creates and registers an
     * empty one on first call, so callers must run inside a request context.
     */
    public static ORMSearchFactory getCurrentSearchFactory()
    {
        String appName = FusionContext.getCurrent().getApplicationName();
        synchronized(appNameVsORMSearchFactory)
        {
            ORMSearchFactory searchFactory = appNameVsORMSearchFactory.get(appName); 
            if(searchFactory == null)
            {
                searchFactory = new ORMSearchFactory();
                appNameVsORMSearchFactory.put(appName, searchFactory);
            }
            return searchFactory;
        }
    }
    /**
     * Removes the application's factory and closes its workspaces; a later lookup for that name
     * starts with an empty factory.
     */
    public static void removeSearchFactory(ApplicationScope app)
    {
        if(app!=null)
        {
            ORMSearchFactory searchFactory = appNameVsORMSearchFactory.remove(app.getName());
            if(searchFactory!=null)
               searchFactory.release();
        }
    }
    /**
     * Rebuilds every indexable entity's index; _ORMIndex purges each name again before reloading
     * it.
     */
    public void ORMIndex()
    {
        checkSearchEnabled();
        Set<String> entitySet = getCurrentSearchFactory().getEntitySet();
        for(String entityName : entitySet)
        { 
          _ORMIndexPurge(entityName);
           _ORMIndex(entityName); 
        }
    }
    /**
     * Accepts a comma-separated list of entity names, a single entity instance, or a list of
     * instances; other argument types, and list items that are not entities, are skipped without
     * error.
     */
    public void ORMIndex(Object entityNameOrInstance)
    {
        checkSearchEnabled();
        if(entityNameOrInstance instanceof String)
        {
            _ORMIndex( (String) entityNameOrInstance);
        }else if(entityNameOrInstance instanceof PersistentTemplateProxy){
            _ORMIndex_entity_Instance( entityNameOrInstance, true );
        }else if(entityNameOrInstance instanceof List){
            // Grouping instances by entity name means each entity's workspace is fetched once and
            // flushed once, after all of its documents are written.
            Map<String, LinkedList<PersistentTemplateProxy>> taskMap = new HashMap<String, LinkedList<PersistentTemplateProxy>>();
            List<Object> list = (List<Object>) entityNameOrInstance;
            for(Object object : list)
            {
                if( object instanceof PersistentTemplateProxy){
                    PersistentTemplateProxy entity = (PersistentTemplateProxy) object;
                    String entityName = getEntityName(entity);
                    LinkedList<PersistentTemplateProxy> taskList = taskMap.get(entityName);
                    if(taskList == null)
                    {
                        taskList = new LinkedList<PersistentTemplateProxy>();
                        taskMap.put(entityName, taskList);                
                    }
                    taskList.add(entity);
                }
            }
            if(taskMap.size()>0)
            {
                Set<String> keys = taskMap.keySet();
                for(String entityName : keys)
                {
                    LinkedList<PersistentTemplateProxy> entityList = taskMap.get(entityName);
                    EntityWorkSpace workSpace = getCurrentSearchFactory().getEntityWorkSpace(entityName);
                    for(PersistentTemplateProxy entity : entityList)
                    {
                        DocumentBuilder docBuilder = new DocumentBuilder(entityName, entity);
                        // Deleting the instance's existing document first means indexing it again
                        // does not leave duplicates.
                        cleanDocumentIndex(workSpace, docBuilder);
                        LuceneTask task = new AddLuceneTask(entityName, docBuilder);
                        task.performTask(workSpace);
                    }
                    workSpace.flushWriter();
                }
            } 
            
         }
        
    }
    /**
     * Splits on commas, so "A,B" purges and reloads A, then B; a name that is not indexable fails
     * in the purge before anything is loaded.
     */
    private void _ORMIndex(String entityName)
    {
        List<String> entityNameList = ListFunc.ListToArray(entityName, ",");
        for(String name : entityNameList )
        {
           _ORMIndexPurge(name);
           _ORMIndex_Entity(name); 
        }
    }
    /**
     * Loads every persisted instance and adds each one without deleting old documents, which
     * depends on the caller having purged the index first; the writer is flushed once at the end.
     */
    private void _ORMIndex_Entity(String entityName)
    {
        
        if(!isEntityIndexable(entityName))
            throw new EntityNotIndexableException(entityName, "ORMIndex");
        List<PersistentTemplateProxy> entityList = ORMUtils.getPersistenceManager().load(entityName);
        EntityWorkSpace workSpace = getCurrentSearchFactory().getEntityWorkSpace(entityName);
        for(PersistentTemplateProxy entity : entityList)
        {
            _ORMIndex_entity_Instance(entity, false);
        }
        workSpace.flushWriter();
    }
    /**
     * The flag turns on both the delete of the instance's existing document and the final flush,
     * so a single-instance call replaces the document and commits on its own.
     */
    private void _ORMIndex_entity_Instance( Object entity_instance, boolean flush )
    {
        if( entity_instance instanceof PersistentTemplateProxy)
        {
           PersistentTemplateProxy entity = (PersistentTemplateProxy) entity_instance;
           String entityName = getEntityName(entity);
           // An instance whose CFC name was never registered has no entity name and is rejected.
           if(entityName==null)
             throw new EntityNotIndexableException(entityName, "ORMIndex");
           EntityWorkSpace workSpace = getCurrentSearchFactory().getEntityWorkSpace(entityName);
           _ORMIndex_entity_Instance(entity, entityName, workSpace, flush);
           if(flush)
            workSpace.flushWriter();
        }
    }
    private void _ORMIndex_entity_Instance(PersistentTemplateProxy entity, String entityName, EntityWorkSpace workSpace, boolean clearIndex)
    {
        DocumentBuilder docBuilder = new DocumentBuilder(entityName, entity);
        if(clearIndex){
            cleanDocumentIndex(workSpace, docBuilder);
        }
        LuceneTask task = new AddLuceneTask(entityName, docBuilder);
        task.performTask(workSpace); 
    }
    /**
     * Checks the document frequency of the builder's term first, so the writer is requested only
     * when a matching document exists; I/O errors are rethrown as ORMSearchException.
     */
    private void cleanDocumentIndex(EntityWorkSpace workSpace, DocumentBuilder docBuilder)
    {
        try
        {
            IndexReader reader = workSpace.getIndexReader();
            Term term =  docBuilder.getDocumentIndexTerm();
            int num = reader.docFreq(term);
            if(num>0)
            {
                IndexWriter indexWriter = workSpace.getIndexWriter(); 
                indexWriter.deleteDocuments(term); 
            }
        }catch(IOException e){
            throw new ORMSearchException(RB.getString(this, "cleanUpTaskError"), e);
        }    
    }

    /**
     * Purges every indexable entity registered for the current application.
     */
    public void ORMIndexPurge()
    {
        checkSearchEnabled();
        Set<String> entitySet = getCurrentSearchFactory().getEntitySet();
        for(String entityName : entitySet)
           _ORMIndexPurge(entityName); 
    }
    /**
     * Each name is checked just before it is purged, so with "A,X", where X is not indexable, A is
     * already purged when the exception is thrown.
     */
    public void ORMIndexPurge(String entityName)
    {
        checkSearchEnabled();
        List<String> entityNameList = ListFunc.ListToArray(entityName, ",");
        for(String name : entityNameList ){
            if(!isEntityIndexable(name))
                 throw new EntityNotIndexableException(name, "ORMIndexPurge");
            _ORMIndexPurge(name);
        }
       
    }
    /**
     * Runs no search-enabled check itself; the public index and purge methods run it before
     * calling here.
     */
    public void _ORMIndexPurge(String entityName)
    {
        if(!isEntityIndexable(entityName))
            throw new EntityNotIndexableException(entityName, "ORMIndex");
        
        LuceneTask task = new PurgeLuceneTask(entityName, null);
        task.performTask(getCurrentSearchFactory().getEntityWorkSpace(entityName));
    }
    /**
     * Defaults the field names to an empty list.
     */
    public Object ORMSearch(String query, String entityName)
    {
        checkSearchEnabled();
        return ORMSearch(query, entityName, new LinkedList());
    }
    
    public Object ORMSearch(String query, String entityName, Object fieldNames)
    {
        checkSearchEnabled();
        return ORMSearch(query, entityName, fieldNames, new HashMap());
    }
    /**
     * Searches each resolved entity separately and merges the DATA rows in entity order, capped at
     * maxResults when set, while MaxTotalCount adds up every entity's total whatever the cap.
     * Example: with maxResults 5 and entities returning 3 and 4 rows, all 3 rows are kept, then
     * the first 2 of the 4.
     */
    public Object ORMSearch(String query, String entityName, Object fieldNames, Map options)
    {
        if(entityName == null)
            throw new ORMSearchException(RB.getString(this, "NullEntityNameForSearch"));
        checkSearchEnabled();
        
        Struct result = new Struct(2);
        List<Struct> entityDataList = new ArrayList<Struct>();
        int totalRecordCount=0;
        List<String> entityNameList = buildEntityNameList(entityName, "ORMSearch");
        // -1 means no cap. A value of 0 adds no rows but still adds up the totals.
        int maxResultCount = getNumericValueFromMap(options, "maxResults", -1);
        for(String eName : entityNameList)
        {
            SearchLuceneTask luceneTask = SearchQueryHelper.createSearchTask(eName, query, fieldNames, options);
            SearchQueryHelper.executeSearchTask(eName, luceneTask);
            Object tempResult = luceneTask.getResult();
            // An entity whose result is not a Struct adds neither rows nor a total.
            if(tempResult instanceof Struct )
            {
                Struct struct = (Struct) tempResult;
                @SuppressWarnings("unchecked")
                List<Struct> individualEntityRecordList =  (List<Struct>) struct.get("DATA");
                if(individualEntityRecordList!=null && individualEntityRecordList.size()>0){
                    if(maxResultCount == -1)
                        entityDataList.addAll(individualEntityRecordList);
                    else if(entityDataList.size() < maxResultCount){
                        int tobeadded = maxResultCount - entityDataList.size();
                        if(individualEntityRecordList.size()<=tobeadded)
                           entityDataList.addAll(individualEntityRecordList);
                        else{
                           for(int i=0; i< tobeadded; i++)
                              entityDataList.add( individualEntityRecordList.get(i) );
                        }
                    }
                }
                // Requires the result Struct to carry an integer MaxTotalCount.
                int individualEntityMaxRecordCount = (Integer) struct.get("MaxTotalCount");
                totalRecordCount = totalRecordCount + individualEntityMaxRecordCount;
            }
        }
        result.put("MaxTotalCount", totalRecordCount);
        result.put("DATA", entityDataList);
        return result;
    }
    
    public Object ORMSearchOffline(String query, String entityName, Object fieldTobeSelected)
    {
        return ORMSearchOffline(query, entityName, fieldTobeSelected, new LinkedList());
    }
    public Object ORMSearchOffline(String query, String entityName, Object fieldTobeSelected, Object fieldNames)
    {
        return ORMSearchOffline(query, entityName, fieldTobeSelected, fieldNames, new HashMap());
    }
    /**
     * Merges results the same way as ORMSearch, but rows come from getOfflineResult and hold only
     * the fields in fieldTobeSelected. That argument must be a non-empty List; its type is checked
     * before checkSearchEnabled and its emptiness after.
     */
    public Object ORMSearchOffline(String query, String entityName, Object fieldTobeSelected, Object fieldNames, Map options)
    {
        if(entityName == null)
            throw new ORMSearchException(RB.getString(this, "NullEntityNameForSearch"));
        if( fieldTobeSelected instanceof List == false )
            throw new ORMSearchException(RB.getString(ORMSearchManager.class, "invalidFieldTobeSelectedParameter" ));
        checkSearchEnabled();
        List<String> fieldTobeSelected_list = (List<String>) fieldTobeSelected;
        if(fieldTobeSelected_list.size() == 0)
            throw new ORMSearchException(RB.getString(ORMSearchManager.class, "FieldForTobeSelectedParameter_emptyArray"));
        
        List<String> entityNameList = buildEntityNameList(entityName, "ORMSearchOffline");
        Struct result = new Struct(2);
        List<Struct> entityDataList = new ArrayList<Struct>();
        int totalRecordCount=0;
        int maxResultCount = getNumericValueFromMap(options, "maxResults", -1);
        for(String eName : entityNameList)
        {
            SearchLuceneTask luceneTask = SearchQueryHelper.createSearchTask(eName, query, fieldNames, options);
            SearchQueryHelper.executeSearchTask(eName, luceneTask);
            
            Object tempResult =  luceneTask.getOfflineResult(fieldTobeSelected_list);
            if(tempResult instanceof Struct )
            {
                Struct struct = (Struct) tempResult;
                @SuppressWarnings("unchecked")
                List<Struct> individualEntityRecordList =  (List<Struct>) struct.get("DATA");
                if(individualEntityRecordList!=null && individualEntityRecordList.size()>0){
                    if(maxResultCount == -1)
                        entityDataList.addAll(individualEntityRecordList);
                    else if(entityDataList.size() < maxResultCount){
                        int tobeadded = maxResultCount - entityDataList.size();
                        if(individualEntityRecordList.size()<=tobeadded)
                           entityDataList.addAll(individualEntityRecordList);
                        else{
                           for(int i=0; i< tobeadded; i++)
                              entityDataList.add( individualEntityRecordList.get(i) );
                        }
                    }
                }
                int individualEntityMaxRecordCount = (Integer) struct.get("MaxTotalCount");
                totalRecordCount = totalRecordCount + individualEntityMaxRecordCount;
            }
        }
        result.put("MaxTotalCount", totalRecordCount);
        result.put("DATA", entityDataList);
        return result;
    }
    
    /**
     * Turns the option into text through Cast, so both numbers and numeric strings work; an empty
     * or unparsable value falls back to the default. Example: "10" gives 10, while "10.0" or "ten"
     * gives the default.
     */
    private int getNumericValueFromMap(Map map, String key, int defaultValue)
    {
        String valueStr = coldfusion.runtime.Cast._String(map.get(key)); // a number or its text
        if(valueStr!=null && valueStr.length()>0)
        {
            try{
                return Integer.parseInt(valueStr);
            }catch(NumberFormatException e) {/*ignore*/ }
        }
        return defaultValue;
    }
    
    /**
     * Queues the task in the calling thread's map under its entity name, creating the map and the
     * list when first needed; each entity's tasks keep the order they were added in.
     */
    public static void addLuceneTask(LuceneTask task)
    {
        Map<String, LinkedList<LuceneTask>> taskMap = luceneTasks.get();
        if(taskMap == null)
        {   
            taskMap = new Hashtable<String, LinkedList<LuceneTask>>();
            luceneTasks.set(taskMap);
        }
        LinkedList<LuceneTask> taskList = taskMap.get(task.getEntityName());
        if(taskList == null){
            taskList = new LinkedList<LuceneTask>();
            taskMap.put(task.getEntityName(), taskList);
        }
        taskList.add(task);
    }
    /**
     * Empties the map but leaves it attached to the thread for reuse.
     */
    public static void clearLuceneTask(){
        Map<String, LinkedList<LuceneTask>> taskMap = luceneTasks.get();
        if(taskMap!=null)
           taskMap.clear();
    }
    /**
     * Returns the live map, or null if this thread never queued a task.
     */
    public static Map<String, LinkedList<LuceneTask>> getAllLuceneTasks()
    {
        Map<String, LinkedList<LuceneTask>> taskMap = luceneTasks.get();
        if(taskMap==null)
            return null;
        return taskMap;
    }
    /**
     * Does nothing unless the application has search settings with auto-indexing on; in that case
     * queued tasks stay on the thread. Each entity's tasks run in order, a failing task is only
     * logged so the rest still run, and then that entity's writer is flushed once. The queue is
     * cleared at the end.
     */
    public void onCommit(){
        if(getCurrentSearchFactory().getSearchSettings()!=null)
        {
            if(getCurrentSearchFactory().getSearchSettings().isAutoIndex())
            {
                Map<String, LinkedList<LuceneTask>> taskMap = getAllLuceneTasks();
                if(taskMap!=null && taskMap.size()>0)
                {
                    Set<String> keys = taskMap.keySet();
                    for(String entityName : keys)
                    {
                        LinkedList<LuceneTask> tasks = taskMap.get(entityName);
                        for(LuceneTask task : tasks){
                            try{
                                LuceneTaskHelper.performLuceneTask(task);
                            }catch(Exception e) {
                                CFLogs.APPLICATION_LOG.error(e.getMessage());
                            }
                        }
                        getCurrentSearchFactory().getEntityWorkSpace(entityName).flushWriter();
                    }
                    clearLuceneTask();
                }
            }
        }
    }
    /**
     * Outside a transaction tag a flush counts as a commit; inside one, tasks wait for the
     * transaction's commit or rollback.
     */
    public void onFlush(){
        if(TransactionTag.getCurrent()==null)
            onCommit();
    }
    /**
     * A rollback drops every queued task.
     */
    public void onRollBack(){
        clearLuceneTask();
    }
    public void onRequestStart(){/* */}
    public void onPageRequestEnd()
    {
        onCommit();
    }
    /**
     * A normal end or an AbortException commits the queued tasks; any other error discards them.
     */
    public void onPageRequestEnd(Throwable t)
    {
        boolean flush = t==null ? true : t instanceof AbortException ? true : false;
        if(flush)
            onCommit();
         else
            clearLuceneTask();
    }
    public void onRequestEnd(){/* */}
    
    /**
     * Maps the proxy's CFC name to its entity name in the current factory, or null when that CFC
     * was not registered.
     */
    public static String getEntityName(TemplateProxy entityObj)
    {
        String cfcName = entityObj.getName();
        return getCurrentSearchFactory().getEntityName(cfcName);
    }
    
    public static boolean isEntityIndexable(String entityName)
    {
       return getCurrentSearchFactory().isEntityIndexable(entityName); 
    }
    /**
     * The feature router check runs first. Search then passes only if the application has a
     * Hibernate configuration with search enabled; otherwise a SearchNotEnabledException names the
     * application.
     */
    private void checkSearchEnabled()
    {
        FeatureRouter.getInstance().allowFeature(EFRConstants.orm_search.intValue(), null);
        String appName = FusionContext.getCurrent().getApplicationName();
        HibernateConfiguration config = ConfigurationManager.getInstance().getConfiguration(appName);
        if(config!=null && config.getORMSettings().isSearchEnabled())
            return;
        
        throw new SearchNotEnabledException("Search is not enabled for "+appName + " application");
    }
    public static class SearchNotEnabledException extends RuntimeException
    {
        public SearchNotEnabledException(String message){
            super(message);
        }
    }
    /**
     * An empty string selects every indexable entity. Otherwise each comma-separated name must be
     * indexable and is expanded through the hierarchy graph to itself and its indexed descendants,
     * and the LinkedHashSet drops overlaps while keeping first-seen order. Example: "A,C", where
     * C's parent is A, yields A and C once each.
     */
    private List<String> buildEntityNameList(String entityNameStr, String callerMethodName){

        List<String> entityNameList = new LinkedList<String>();
        if(entityNameStr.length()==0)
            entityNameList.addAll(getCurrentSearchFactory().getEntitySet());
        else {
            List<String> entityNames = ListFunc.ListToArray(entityNameStr, ",");
            Set<String> entitySet = new LinkedHashSet<String>();
            for(String entityName : entityNames){
                if(!isEntityIndexable(entityName))
                    throw new EntityNotIndexableException(entityName, callerMethodName);
                Set<String> entityGraph = getCurrentSearchFactory().getIndexHierarchy(entityName);
                if( entityGraph != null && entityGraph.size() > 0 ) {
                    entitySet.addAll(entityGraph);
                }
            }
            entityNameList.addAll(entitySet);
        }
        return entityNameList;
    }

}
