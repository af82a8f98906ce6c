/*
 * Collects query statistics and keeps four ranked, size-limited lists: slowest single runs,
 * slowest averages, largest average memory and most frequently run. onQueryStart creates a
 * QueryStat for one execution and parks it on the request's RequestMonitorData as the active
 * query. onQueryEnd takes it back, folds its time into a shared per-line average QueryStat held in
 * PageStatDictionary, and offers the stats to the lists. onQuerySize feeds result sizes into that
 * same average entry. load applies list sizes and thresholds from the monitoring settings and,
 * when the enabled state changes, switches memory tracking on cached query results on or off.
 */
package coldfusion.monitor.sql;

import coldfusion.monitor.MonitoringService;
import coldfusion.monitor.Settings;
import coldfusion.monitor.memory.MemoryMonitor;
import coldfusion.monitor.memory.MemoryTrackerProxy;
import coldfusion.monitor.util.LongThresholdMonitorList;
import coldfusion.monitor.util.MonitorList;
import coldfusion.monitor.util.PageStat;
import coldfusion.monitor.util.PageStatDictionary;
import coldfusion.monitor.util.RequestMonitorData;
import coldfusion.monitor.util.ThreadDictionary;
import coldfusion.runtime.Struct;
import coldfusion.server.ServiceFactory;
import coldfusion.sql.CachedQuery;
import coldfusion.sql.imq.imqTable;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class QueryMonitor {

    /**
     * Fallback memory threshold passed to Settings by load: 20 * 1024 = 20480.
     */
    public static final long DEFAULT_TOPMEMORYUSEDQUERIESTHRESHOLD = 20 * 1024L;
    public static final int DEFAULT_TOPMEMORYUSEDQUERIESCOUNT = 20; // 20 queries in the list
    /**
     * Fallback thresholds for the two slow-query lists; every list-size default is 20 entries.
     */
    public static final long DEFAULT_TOPSLOWQUERIESTHRESHOLD = 20000L;
    public static final int DEFAULT_TOPSLOWQUERIESCOUNT = 20; // 20 queries in the list
    public static final long DEFAULT_TOPAVERAGESLOWQUERIESTHRESHOLD = 10000L;
    public static final int DEFAULT_TOPAVERAGESLOWQUERIESCOUNT = 20; // 20 queries in the list
    public static final int DEFAULT_TOPFREQUENTLYRUNQUERIESCOUNT = 20; // 20 queries in the list

    /**
     * The four list classes are defined at the end of this class and differ in the value they rank
     * by, their threshold check and the source getSourceData returns.
     */
    private TopSlowQueries topSlowQueries;
    private TopAverageSlowQueries topAverageSlowQueries;
    private TopMemoryUsedQueries topMemoryUsedQueries;
    private TopFrequentlyRunQueries topFrequentlyRunQueries;

    public QueryMonitor() {
        topSlowQueries = new TopSlowQueries();
        topAverageSlowQueries = new TopAverageSlowQueries();
        topMemoryUsedQueries = new TopMemoryUsedQueries();
        topFrequentlyRunQueries = new TopFrequentlyRunQueries();
    }

    /**
     * Reports how many entries each list holds at this moment, as Long values under fixed
     * upper-case keys.
     */
    public Map getCurrentReportsSize(){
        Map map = new Struct();
        
        map.put("TOPAVERAGESLOWQUERYCNT", new Long(topAverageSlowQueries.getList().size()));
        map.put("TOPSLOWQUERYCNT", new Long(topSlowQueries.getList().size()));
        map.put("TOPMEMORYUSEDQUERYCNT", new Long(topMemoryUsedQueries.getList().size()));
        map.put("TOPFREQUENTLYRUNQUERYCNT", new Long(topFrequentlyRunQueries.getList().size()));
        
        return map;
    }

    /**
     * Starts timing one execution. The new stat stays the request's active query, and so appears
     * in getActiveQueries, until onQueryEnd clears it.
     */
    public QueryStat onQueryStart(String templatePath, String functionName, int lineNo, String name,
                                  boolean isCached, String DSN, String sql, RequestMonitorData rmd) {

        QueryStat stat = new QueryStat(name, templatePath, functionName, lineNo, isCached, DSN, 1L);
        stat.setStarted();
        stat.setSql(sql);
        
        rmd.setActiveQueryStat(stat);

        return stat;
    }
    
    /* Variant that also records the request URI and method */
    public QueryStat onQueryStart(String templatePath, String functionName, int lineNo, String name,
            boolean isCached, String DSN, String sql, RequestMonitorData rmd, String uri, String Method) {

    	// The URI and method stored here are copied onto the per-line average entry if onQueryEnd
    	// creates that entry from this stat.
    	QueryStat stat = new QueryStat(name, templatePath, functionName, lineNo, isCached, DSN, 1L, uri, Method);
    	stat.setStarted();
    	stat.setSql(sql);

    	rmd.setActiveQueryStat(stat);

    	return stat;
    }

    public void onQueryEnd(String templatePath, boolean isError, RequestMonitorData rmd) {

        QueryStat stat = rmd.getActiveQueryStat();
        // With no active query the call does nothing, so an end without a matching start, or a
        // second end, changes nothing.
        if(stat == null)
            return;
        
        // The active stat is cleared first, so the query leaves getActiveQueries even when an
        // error skips the averaging below.
        rmd.setActiveQueryStat(null);
        
        stat.setCompleted();

        // do not update average information for queries that returned error.
        if (!isError) {
            int lineNo = stat.getLineNo();

            // The average entry is found by template path and function, then by line number, so
            // every run of the same query line shares one avgStat.
            PageStat pStat = PageStatDictionary.getInstance().getPageStat(stat.getTemplatePath(), stat.getFunctionName());

            // get hold of the query stat
            QueryStat avgStat = pStat.getQueryStat(lineNo);

            // first time execution
            if (avgStat == null) {
                // The second check under the PageStat lock ensures that two threads finishing the
                // first run of the same line add only one average entry. The unlocked check above
                // skips the lock once the entry exists.
                synchronized(pStat) {
                    avgStat = pStat.getQueryStat(lineNo);
                    if (avgStat == null) {
                        avgStat = new QueryStat(stat.getName(), stat.getTemplatePath(), stat.getFunctionName(), 
                                                stat.getLineNo(), stat.isCached(), stat.getDSN(), true, stat.getURI(),
                                                stat.getMethod());
                        pStat.addQueryStat(avgStat);
                    }
                }
            }

            avgStat.updateExecutionTime( stat.getExecutionTime() );
            
            avgStat.setLastTimeExecuted(stat.getStartedAtMillis());

            // Cached runs still count toward frequency, but only non-cached runs reach the slow
            // lists: the slow list gets this single execution and the average list gets the shared
            // entry.
            topFrequentlyRunQueries.add(avgStat);

            if (!stat.isCached()) {
                topSlowQueries.add(stat);

                topAverageSlowQueries.add(avgStat);
            }
        }
    }

    /**
     * Cached results are skipped. The size is recorded only if the average entry for this
     * template, function and line already exists, and in this class that entry is created by a
     * successful onQueryEnd; otherwise the size is dropped.
     */
    public void onQuerySize(QueryStat stat) {

        if (stat.isCached())
            return;

        PageStat pStat = PageStatDictionary.getInstance().getPageStat(stat.getTemplatePath(), stat.getFunctionName());

        QueryStat avgStat = pStat.getQueryStat(stat.getLineNo());
        if (avgStat != null) {
            avgStat.updateMemory(stat.getSize());

            // The average memory is updated in any case, but the memory list is offered the entry
            // only while memory monitoring is enabled.
            if (MemoryMonitor.isEnabled()) {
                topMemoryUsedQueries.add(avgStat);
            }
        }
    }

    /**
     * Removes the stat from all four lists; TopSlowQueries matches by template path and line, as
     * its remove shows.
     */
    public synchronized void removeQueryStat(QueryStat qStat) {
        topAverageSlowQueries.remove(qStat);
        topMemoryUsedQueries.remove(qStat);
        topSlowQueries.remove(qStat);
        topFrequentlyRunQueries.remove(qStat);
    }

    public synchronized void reset() {
        topAverageSlowQueries.clear();
        topMemoryUsedQueries.clear();
        topSlowQueries.clear();
		topFrequentlyRunQueries.clear();

        // also clear the collected per-page query stats
        PageStatDictionary.getInstance().clearQueryStats();
    }

    public synchronized void resetTopSlowQueries() {
        topSlowQueries.clear();
    }

    /**
     * Besides emptying the list, this resets the execution-time average on every per-line stat, so
     * earlier runs do not carry into new averages.
     */
    public synchronized void resetTopAverageSlowQueries() {
        topAverageSlowQueries.clear();
        Iterator stats = PageStatDictionary.getInstance().getAllQueryStats();
        QueryStat stat;
        while (stats.hasNext()) {
            stat = (QueryStat) stats.next();
            stat.getExecutionTimeCalculator().reset();
        }
    }

    /**
     * Also resets every per-line memory average.
     */
    public synchronized void resetTopMemoryUsedQueries() {
        topMemoryUsedQueries.clear();
        Iterator stats = PageStatDictionary.getInstance().getAllQueryStats();
        QueryStat stat;
        while (stats.hasNext()) {
            stat = (QueryStat) stats.next();
            stat.getEstimatedMemoryCalculator().reset();
        }
    }

    /**
     * Also zeroes every per-line execution count.
     */
    public synchronized void resetTopFrequentlyRunQueries() {
        topFrequentlyRunQueries.clear();
        Iterator stats = PageStatDictionary.getInstance().getAllQueryStats();
        QueryStat stat;
        while (stats.hasNext()) {
            stat = (QueryStat) stats.next();
            stat.resetExecutionCount();
        }
    }

    /**
     * Unlike removeQueryStat, this touches only the average-slow and memory lists.
     */
    public synchronized void onRemove(QueryStat stat) {
        topAverageSlowQueries.remove(stat);
        topMemoryUsedQueries.remove(stat);
    }

    /**
     * Each list's size and threshold come from the settings map, with the class defaults as
     * fallbacks. reload(false) is called on the three lists whose getSourceData reads
     * PageStatDictionary, but not on the slow-query list.
     */
    public void load(MonitoringService ms, boolean enabledChanged) {
        Map monitorSettings = ms.getMonitorSettingsInternal();
        int topSlowQueryListSize = Settings.toIntValue(monitorSettings, "topslowqueriescount", DEFAULT_TOPSLOWQUERIESCOUNT);
        long topSlowQueryThreshold = Settings.toLongValue(monitorSettings,
                                                          "topslowqueriesthreshold",
                                                          DEFAULT_TOPSLOWQUERIESTHRESHOLD);
        
        topSlowQueries.setMaxSize(topSlowQueryListSize);
        topSlowQueries.setThreshold(topSlowQueryThreshold);

        int topAverageSlowQueryListSize = Settings.toIntValue(monitorSettings, "topaverageslowqueriescount", DEFAULT_TOPAVERAGESLOWQUERIESCOUNT);
        long topAverageSlowQueryThreshold = Settings.toLongValue(monitorSettings,
                                                                 "topaverageslowqueriesthreshold",
                                                                 DEFAULT_TOPAVERAGESLOWQUERIESTHRESHOLD);
        topAverageSlowQueries.setMaxSize(topAverageSlowQueryListSize);
        topAverageSlowQueries.setThreshold(topAverageSlowQueryThreshold);
        topAverageSlowQueries.reload(false);

        int topMemoryUsedQueryListSize = Settings.toIntValue(monitorSettings, "topmemoryusedqueriescount", DEFAULT_TOPMEMORYUSEDQUERIESCOUNT);
        long topMemoryUsedQueryThreshold = Settings.toLongValue(monitorSettings,
                                                                "topmemoryusedqueriesthreshold",
                                                                DEFAULT_TOPMEMORYUSEDQUERIESTHRESHOLD);
        topMemoryUsedQueries.setMaxSize(topMemoryUsedQueryListSize);
        topMemoryUsedQueries.setThreshold(topMemoryUsedQueryThreshold);
        topMemoryUsedQueries.reload(false);

        int topFrequentlyRunQueriesListSize = Settings.toIntValue(monitorSettings,
                "topfrequentlyrunqueriescount", DEFAULT_TOPFREQUENTLYRUNQUERIESCOUNT);

        topFrequentlyRunQueries.setMaxSize(topFrequentlyRunQueriesListSize);
        topFrequentlyRunQueries.reload(false);
        
        // Tracking on cached results changes only when the enabled state changed. It is turned on
        // only when both general and memory monitoring are enabled; any other combination turns it
        // off.
        if (enabledChanged) {
            if (ms.isMonitoringEnabled() && ms.isMemoryMonitoringEnabled()) {
                onMonitoringEnabled();
            } else {
                onMonitoringDisabled();
            }
        }
    }

    /**
     * For each cached result, checks its tracker proxy through MemoryTrackerProxy.checkEnabled,
     * then stores the built-in tracker's current estimate as the size on the query's stat.
     */
    private void onMonitoringEnabled() {
        List cachedQueries = ServiceFactory.getDataSourceService().getCachedQueries();

        for (int i = 0; i < cachedQueries.size(); i++) {
            CachedQuery cQuery = (CachedQuery) cachedQueries.get(i);

            imqTable table = cQuery.getResult();
            MemoryTrackerProxy.checkEnabled(table);

            QueryStat cStat = cQuery.getStats();
            if (cStat == null) {
                // A cached query without stats gets a placeholder, kept on it, so the size can
                // still be set below.
                cStat = new QueryStat("", "", "", 0, true, "", 0L);
                cQuery.setStats(cStat);

            }
            cStat.setSize(cQuery.getResult().getMemoryTrackerProxy().getBuiltInMemoryTracker().getEstimatedMemory());
        }
    }

    private void onMonitoringDisabled() {

        List cachedQueries = ServiceFactory.getDataSourceService().getCachedQueries();

        // A null cached-query list ends the call; results with no tracker proxy are skipped.
        if (cachedQueries == null) {
            return;
        }

        for (int i = 0; i < cachedQueries.size(); i++) {
            CachedQuery cQuery = (CachedQuery) cachedQueries.get(i);
            MemoryTrackerProxy mtp = cQuery.getResult().getMemoryTrackerProxy();
            if (mtp != null) {
                mtp.disable();
            }
        }

    }

    /**
     * Converts each listed stat to its response map, keeping list order; the three getters that
     * follow do the same for their lists.
     */
    public List getTopSlowQueries() {
        List response = new ArrayList();

        List topSlowQueryList = topSlowQueries.getList();
        for (int i = 0; i < topSlowQueryList.size(); i++) {
            QueryStat stat = (QueryStat) topSlowQueryList.get(i);
            response.add(stat.toResponseMap());
        }

        return response;
    }

    public List getTopAverageSlowQueries() {
        List response = new ArrayList();
    
        List topAvgSlowQueryList = topAverageSlowQueries.getList();
        for (int i = 0; i < topAvgSlowQueryList.size(); i++) {
            QueryStat stat = (QueryStat) topAvgSlowQueryList.get(i);
            response.add(stat.toResponseMap());
        }

        return response;
    }

    public List getTopMemoryUsedQueries() {
        List response = new ArrayList();

        List topMemoryUsedQueryList = topMemoryUsedQueries.getList();
        for (int i = 0; i < topMemoryUsedQueryList.size(); i++) {
            QueryStat stat = (QueryStat) topMemoryUsedQueryList.get(i);
            response.add(stat.toResponseMap());
        }

        return response;
    }

    public List getTopFrequentlyRunQueries() {
        List response = new ArrayList();

        List topFrequentlyRunQueryList = topFrequentlyRunQueries.getList();
        for (int i = 0; i < topFrequentlyRunQueryList.size(); i++) {
            QueryStat stat = (QueryStat) topFrequentlyRunQueryList.get(i);
            response.add(stat.toResponseMap());
        }

        return response;
    }

    /**
     * Asks every thread in ThreadDictionary for the query its request is running, skipping threads
     * that have no monitor data or no active query.
     */
    public List getActiveQueries(){
        List queries = new ArrayList();
        
        ThreadDictionary.FusionContextExtraInfo[] threadInfo = ThreadDictionary.getInstance().getCurrentValues();
        for (int i = 0; i < threadInfo.length; i++) {
            RequestMonitorData rmd = threadInfo[i].getMonitorData();
            if (rmd != null) {
                QueryStat activeQueryStat = rmd.getActiveQueryStat();
                if (activeQueryStat != null) {
                    queries.add(activeQueryStat.toResponseMap());
                }
            }
        }
        
        return queries;
    }

    public List getQueryDetails(String templatePath, String functionName, int lineNo) {
    	ArrayList response = new ArrayList();
        Iterator qStats = PageStatDictionary.getInstance().findQueryStats(templatePath, functionName, lineNo);
        while (qStats.hasNext()) {
            response.add(((QueryStat) qStats.next()).toResponseMap());
        }
        return response;
    }

    /**
     * Builds one map per cached query that has stats and leaves out queries without stats. A null
     * function name, URI or method becomes an empty string.
     */
    public List getCachedQueries() {
        ArrayList response = new ArrayList();

        List cachedQueries = ServiceFactory.getDataSourceService().getCachedQueries();

        for (int i = 0; i < cachedQueries.size(); i++) {
            CachedQuery cQuery = (CachedQuery) cachedQueries.get(i);
            QueryStat cStat = cQuery.getStats();

            if (cStat != null) {
                Struct responseMap = new Struct();

                responseMap.put("TIMEEXECUTED", cStat.getStartedAt());
                responseMap.put("SIZE", new Long(cStat.getSize()));
                responseMap.put("TIMETAKEN", new Long(cStat.getExecutionTime()));
                responseMap.put("QUERYNAME", cStat.getName());
                responseMap.put("DSN", cStat.getDSN());
                responseMap.put("SQL", cStat.getSql());
                responseMap.put("TEMPLATEPATH", cStat.getTemplatePath());
                responseMap.put("LINENO", new Integer(cStat.getLineNo()));
                responseMap.put("HITCOUNT", new Long(cStat.getHitCount()));
                responseMap.put("EXECUTIONCOUNT", new Long(cStat.getExecutionCount()));

                String functionName = cStat.getFunctionName();
                if (functionName == null)
                    functionName = "";

                responseMap.put("FUNCTIONNAME", functionName);
                responseMap.put("URI", cStat.getURI() == null ? "" : cStat.getURI());
                responseMap.put("METHOD", cStat.getMethod() == null ? "" : cStat.getMethod());
                response.add(responseMap);
            }
        }
        return response;
    }

    /**
     * COUNT includes cached queries without stats, while SIZE sums only stats that exist: with
     * sizes 1000 and 500 plus a third query without stats, SIZE is 1500 and COUNT is 3. HITRATIO
     * is always 0.0, and a null list yields an empty map.
     */
    public Map getQueryCacheStats() {
    
        List cachedQueries = ServiceFactory.getDataSourceService().getCachedQueries();
        Struct responseMap = new Struct();
        if (cachedQueries != null) {
            int cacheCount = cachedQueries.size();
            long cacheSize = 0;
            for (int i = 0; i < cacheCount; i++) {
                QueryStat stat = ((CachedQuery) cachedQueries.get(i)).getStats();
                if (stat != null)
                    cacheSize += stat.getSize();
            }
            responseMap.put("HITRATIO", new Double(0.0));
            responseMap.put("SIZE", Long.valueOf(cacheSize));
            responseMap.put("COUNT", Integer.valueOf(cacheCount));
        }
        return responseMap;
    }

    private class TopSlowQueries extends LongThresholdMonitorList {
        /**
         * Ranks by one run's execution time: true when the candidate ran faster than the listed
         * entry.
         */
        protected boolean compare(Object toInsert, Object fromList) {

            long toInsertTime = ((QueryStat) toInsert).getExecutionTime();
            long fromListTime = ((QueryStat) fromList).getExecutionTime();
            
            return toInsertTime < fromListTime;
        }

        protected Iterator getSourceData() {
            return null;
        }

        /**
         * True when the time is zero or below threshold; with the default 20000, a time of 15000
         * gives true and 25000 gives false.
         */
        protected boolean compareThreshold(Object toInsert) {
            double avgTime = ((QueryStat) toInsert).getExecutionTime();
            return avgTime == 0 || avgTime < threshold;
        }
        
        
        /**
         * Removes every entry with the same template path, ignoring case, and the same line
         * number, so all stored runs of that query line go. Walking from the end keeps the indices
         * of entries not yet visited valid after each removal.
         */
        public void remove(Object o) {
            QueryStat toRemove = (QueryStat) o;
            List qStats = getList();
            QueryStat current;
            final String toRemovePath = toRemove.getTemplatePath();
            final int toRemoveLineNo = toRemove.getLineNo();
            for(int i = qStats.size() - 1; i >= 0; i--) {
                current = (QueryStat) qStats.get(i);
                if(current.getTemplatePath().equalsIgnoreCase(toRemovePath) && current.getLineNo() == toRemoveLineNo) {
                    qStats.remove(i);
                }
            }
        }

    }

    private class TopAverageSlowQueries extends LongThresholdMonitorList {

        /**
         * Averages are truncated to long before comparing, so 10.2 and 10.9 both become 10 and
         * give false.
         */
        protected boolean compare(Object toInsert, Object fromList) {
            long toInsertTime = (long) ((QueryStat) toInsert).getExecutionTimeCalculator().getAvg();
            long fromListTime = (long) ((QueryStat) fromList).getExecutionTimeCalculator().getAvg();
            
            return toInsertTime < fromListTime;
        }

        protected Iterator getSourceData() {
            return PageStatDictionary.getInstance().getAllQueryStats();
        }
        
        /**
         * Uses the untruncated average; zero or below threshold gives true.
         */
        protected boolean compareThreshold(Object toInsert) {
            double avgTime = ((QueryStat) toInsert).getExecutionTimeCalculator().getAvg();
            return avgTime == 0 || avgTime < threshold;
        }

    }

    private class TopMemoryUsedQueries extends LongThresholdMonitorList {
        protected boolean compare(Object toInsert, Object fromList) {
            
            // Ranks by average estimated memory, truncated to long like the slow-average list.
            long toInsertSize = (long) ((QueryStat) toInsert).getEstimatedMemoryCalculator().getAvg();
            long fromListSize = (long) ((QueryStat) fromList).getEstimatedMemoryCalculator().getAvg();
            
            return toInsertSize < fromListSize;
        }

        protected Iterator getSourceData() {
            return PageStatDictionary.getInstance().getAllQueryStats();
        }
        
        protected boolean compareThreshold(Object toInsert) {
            double avgMem = ((QueryStat) toInsert).getEstimatedMemoryCalculator().getAvg();
            return avgMem == 0 || avgMem < threshold;
        }
        
    }

    /**
     * Has no threshold setting: compareThreshold is true only for a stat whose execution count is
     * zero, for example right after resetTopFrequentlyRunQueries.
     */
    private class TopFrequentlyRunQueries extends MonitorList {
        protected Iterator getSourceData() {
            return PageStatDictionary.getInstance().getAllQueryStats();
        }
        
        protected boolean compareThreshold(Object toInsert) {
            return ((QueryStat) toInsert).getExecutionCount() == 0;
        }
        
        /**
         * True when the candidate has run fewer times than the listed entry.
         */
        protected boolean compare(Object toInsert, Object fromList) {
            long toInsertCount = ((QueryStat) toInsert).getExecutionCount();
            long fromListCount = ((QueryStat) fromList).getExecutionCount();
            return toInsertCount < fromListCount;
        }
        
    }
}
