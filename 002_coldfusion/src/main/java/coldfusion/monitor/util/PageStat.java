/*
 * Collects running statistics for one monitored template or function: hit count, cumulative and
 * per-call response time, throttle size, estimated memory, error and timeout counts,
 * request-attribute sizes and per-line query stats. Callers feed it through the update,
 * setLastError and add methods, and read it back through getters or as Struct maps from
 * toResponseMap, getErrorDetails and getTimeoutDetails. The error and timeout detail lists are
 * bounded, newest first, and guarded by this object's monitor, as are the request-attribute map
 * and its top list. Counts are kept in calculators separate from the detail lists, so
 * resetErrorStats and resetTimeOutStats clear both together.
 */
package coldfusion.monitor.util;

import coldfusion.log.CFLogs;
import coldfusion.log.Logger;
import coldfusion.monitor.memory.VariableStat;
import coldfusion.monitor.sql.QueryMonitor;
import coldfusion.monitor.sql.QueryStat;
import coldfusion.runtime.Struct;
import coldfusion.server.ServiceFactory;
import coldfusion.util.StackTraceUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class PageStat
{

    private static Logger logger = CFLogs.SERVER_LOG;

    protected String templatePath;

    protected String functionName;

    protected String aliasedName;

    protected String uri;

    protected String method;

    protected volatile long hitCount = 0L;

    protected volatile double cumulativeTime = 0;

    protected AvgStatCalculator responseTimeCalc;

    protected AvgStatCalculator throttleSizeCalc;

    protected InvocationData invocationData;

    protected CountStatCalculator errorCountCalc;

    protected CountStatCalculator timedOutCountCalc;

    protected long lastExecutedAt;

    private static final int DEFAULT_MONITORED_LIST_MAX_SIZE = 10;

    /**
     * Cap shared by the error and timeout lists; addError and addTimeOut drop the oldest entry
     * once this size is reached.
     */
    private int monitoredListMaxSize = DEFAULT_MONITORED_LIST_MAX_SIZE;

    private ArrayList errorsList = new ArrayList(DEFAULT_MONITORED_LIST_MAX_SIZE);

    private ArrayList timeoutsList = new ArrayList(DEFAULT_MONITORED_LIST_MAX_SIZE);

    protected QueryStatCollection queryStats;

    protected AvgStatCalculator estimatedMemoryCalc;

    /**
     * Maps each VariableStat key to the single accumulated stat for that attribute.
     */
    protected HashMap requestAttributeStats = new HashMap();

    /**
     * Ranked view of the accumulated attribute stats, fed from updateRequestAttributeStat and
     * ordered by each stat's average.
     */
    protected MonitorList topLargeRequestAttributes = new MonitorList()
    {
        // Returns true when the candidate's average is lower than that of the entry it is compared
        // with.
        protected boolean compare(Object toInsert, Object fromList)
        {
            double toInsertStat = (((VariableStat) toInsert).getAvgStatCalculator()).getAvg();
            double fromListStat = (((VariableStat) fromList).getAvgStatCalculator()).getAvg();
            return (toInsertStat < fromListStat);
        }

        protected Iterator getSourceData()
        {
            return null;
        }

        // True only when the candidate's average is exactly zero.
        protected boolean compareThreshold(Object toInsert)
        {
            return (((VariableStat) toInsert).getAvgStatCalculator()).getAvg() == 0.0;
        }
    };

    private static final String EMPTY_STRING = "";

    /**
     * Sets only the path; the calculators, invocation data and query collection stay null unless a
     * subclass assigns them.
     */
    protected PageStat(String templatePath)
    {
        this.templatePath = templatePath;
    }

    /**
     * Creates every calculator and the query collection, so an instance built this way can take
     * any update at once.
     */
    public PageStat(String templatePath, String functionName)
    {
        this.templatePath = templatePath;
        this.functionName = functionName;
        responseTimeCalc = new AvgStatCalculator();
        estimatedMemoryCalc = new AvgStatCalculator();
        throttleSizeCalc = new AvgStatCalculator();
        errorCountCalc = new CountStatCalculator();
        timedOutCountCalc = new CountStatCalculator();
        invocationData = new InvocationData();
        queryStats = new QueryStatCollection();
    }

    public PageStat(String templatePath, String functionName, String aliasedName)
    {
        this(templatePath, functionName);
        this.aliasedName = aliasedName;
    }

    public PageStat(String templatePath, String functionName, String aliasedName, String uri, String method)
    {
        this(templatePath, functionName);
        this.aliasedName = aliasedName;
        this.uri = uri;
        this.method = method;
    }

    /**
     * Same shape as the five-argument form but with no alias, so toResponseMap reports
     * templatePath.
     */
    public PageStat(String templatePath, String functionName, String uri, String method)
    {
        this(templatePath, functionName);
        this.uri = uri;
        this.method = method;
    }

    public String getAliasedName()
    {
        return aliasedName;
    }

    /**
     * Keeps the list newest first and bounded: with 10 entries and a cap of 10, index 9 (the
     * oldest) is removed before the new entry goes in at index 0.
     */
    private synchronized void addError(ErrorTimeoutDetail o)
    {
        if (getErrorSize() == monitoredListMaxSize)
        {
            errorsList.remove(monitoredListMaxSize - 1);
        }
        errorsList.add(0, o);
    }

    private synchronized void addTimeOut(ErrorTimeoutDetail o)
    {
        if (getTimeOutSize() == monitoredListMaxSize)
        {
            timeoutsList.remove(monitoredListMaxSize - 1);
        }
        timeoutsList.add(0, o);
    }

    public synchronized void clearErrors()
    {
        errorsList.clear();
    }

    public synchronized void clearTimeOuts()
    {
        timeoutsList.clear();
    }

    /**
     * Returns the internal list itself, not a copy; getErrorDetails iterates it while holding this
     * object's lock.
     */
    public List getErrorList()
    {
        return errorsList;
    }

    public synchronized int getErrorSize()
    {
        return errorsList.size();
    }

    public List getTimeOutList()
    {
        return timeoutsList;
    }

    public synchronized int getTimeOutSize()
    {
        return timeoutsList.size();
    }

    public String getTemplatePath()
    {
        return templatePath;
    }

    public String getFunctionName()
    {
        return functionName;
    }

    public String getURI()
    {
        return uri;
    }

    public String getMethod()
    {
        return method;
    }

    /**
     * A hit also refreshes the last-executed time.
     */
    public void updateHit()
    {
        hitCount++;
        updateLastExecutedAt();
    }

    public void updateLastExecutedAt()
    {
        lastExecutedAt = System.currentTimeMillis();
    }

    /**
     * Feeds both the min/max/average calculator and the running total that resetCumulativeTime
     * zeroes.
     */
    public void updateResponseTime(long respTime)
    {
        responseTimeCalc.updateData(respTime);
        cumulativeTime += respTime;
    }

    public void updateThrottleSize(double size)
    {
        throttleSizeCalc.updateData(size);
    }

    public long getTotalHitCount()
    {
        return hitCount;
    }

    public AvgStat getResponseTimeStats()
    {
        return responseTimeCalc.getAvgStat();
    }

    public AvgStat getThrottleSizeStats()
    {
        return throttleSizeCalc.getAvgStat();
    }

    public double getLastThrottleSize()
    {
        return throttleSizeCalc.getLastData();
    }

    public double getLastResponseTime()
    {
        return responseTimeCalc.getLastData();
    }

    public Date getLastTimeExecuted()
    {
        return new Date(lastExecutedAt);
    }

    public double getCumulativeTime()
    {
        return cumulativeTime;
    }

    public void resetErrorStats()
    {
        errorCountCalc.reset();
        clearErrors();
    }

    public void resetTimeOutStats()
    {
        timedOutCountCalc.reset();
        clearTimeOuts();
    }

    public void resetCumulativeTime()
    {
        cumulativeTime = 0;
    }

    public double getAvgResponseTime()
    {
        return responseTimeCalc.getAvg();
    }

    public void updateEstimatedMemory(long memory)
    {
        estimatedMemoryCalc.updateData(memory);
    }

    public AvgStat getEstimatedMemory()
    {
        return estimatedMemoryCalc.getAvgStat();
    }

    public InvocationData getInvocationData()
    {
        return invocationData;
    }

    /**
     * The first stat seen for a key becomes the stored instance, so on that call it is updated
     * with itself; later calls merge the new sample into the stored one. The stored stat is then
     * offered to the top list every time.
     */
    synchronized public void updateRequestAttributeStat(VariableStat newStat)
    {
        VariableStat stat = (VariableStat) requestAttributeStats.get(newStat.getKey());
        if (stat == null)
        {
            stat = newStat;
            requestAttributeStats.put(stat.getKey(), stat);
        }
        stat.update(newStat);
        topLargeRequestAttributes.add(stat);
    }

    public Map getRequestAttributeStats()
    {
        return requestAttributeStats;
    }

    public List getTopLargeRequestAttributes()
    {
        return topLargeRequestAttributes.getList();
    }

    /**
     * Clears the map and the ranked list together so the list never holds stats the map has
     * dropped.
     */
    synchronized public void clearRequestAttributeStats()
    {
        requestAttributeStats.clear();
        topLargeRequestAttributes.clear();
    }

    /**
     * Bumps the timeout count, refreshes the last-executed time, and records the throwable's Java
     * and CF stack traces in the bounded timeout list.
     */
    public void updateTimedOutCount(Throwable t)
    {
        timedOutCountCalc.incrementCount();
        updateLastExecutedAt();
        updateTimeOutList(t);
    }

    private void updateTimeOutList(Throwable t)
    {
        ErrorTimeoutDetail newTimeOut = new ErrorTimeoutDetail();
        newTimeOut.setErrorAt();
        String[] javaStack = this.getJavaExceptionStackTrace(t);
        newTimeOut.setJavaStackTrace(javaStack);
        newTimeOut.setCfStackTrace(StackTraceUtils.java2cfStringStack(t.getStackTrace()));
        addTimeOut(newTimeOut);

    }

    public long getTimedOutCount()
    {
        return timedOutCountCalc.getCount();
    }

    public void updateErrorCount()
    {
        errorCountCalc.incrementCount();
    }

    public long getErrorCount()
    {
        return errorCountCalc.getCount();
    }

    /**
     * Uses the error count as the guard, then reads the newest detail at index 0. The count is
     * kept apart from the list, and resetErrorStats clears both.
     */
    public String getLastError()
    {
        if (getErrorCount() > 0L)
        {
            return ((ErrorTimeoutDetail) errorsList.get(0)).getError();
        }
        return null;
    }

    /**
     * Records only the detail entry; the error count is raised separately through
     * updateErrorCount.
     */
    public void setLastError(String lastError, Throwable t)
    {
        ErrorTimeoutDetail newError = new ErrorTimeoutDetail();
        newError.setError(lastError);
        newError.setErrorAt();
        String[] javaStack = this.getJavaExceptionStackTrace(t);
        newError.setJavaStackTrace(javaStack);
        newError.setCfStackTrace(StackTraceUtils.java2cfStringStack(t.getStackTrace()));
        addError(newError);
    }

    /**
     * One string per stack frame in the throwable's order; a throwable with no frames gives an
     * empty array.
     */
    public String[] getJavaExceptionStackTrace(Throwable t)
    {
        StackTraceElement[] stack = t.getStackTrace();
        String[] stringarray = new String[stack.length];
        for (int i = 0; i < stack.length; i++)
        {
            stringarray[i] = stack[i].toString();
        }
        return stringarray;
    }

    /**
     * Holds the lock while iterating, so addError and clearErrors cannot change the list during
     * the walk.
     */
    public synchronized List getErrorDetails()
    {
        List returnList = new ArrayList();
        List errorElements = getErrorList();
        ErrorTimeoutDetail eth = null;
        for (Iterator itr = errorElements.iterator(); itr.hasNext(); )
        {
            eth = (ErrorTimeoutDetail) itr.next();
            returnList.add(toErrorResponseMap(eth));
        }
        return returnList;

    }

    public Map toErrorResponseMap(ErrorTimeoutDetail eth)
    {
        Struct map = new Struct();
        map.put("ERRORAT", new Date(eth.getErrorAt()));
        map.put("ERROR", eth.getError());
        map.put("CFSTACKTRACE", eth.getCfStackTrace());
        map.put("JAVASTACKTRACE", eth.getJavaStackTrace());
        return map;
    }

    public synchronized List getTimeoutDetails()
    {
        List returnList = new ArrayList();
        List timeOutElements = getTimeOutList();
        ErrorTimeoutDetail eth = null;
        for (Iterator itr = timeOutElements.iterator(); itr.hasNext(); )
        {
            eth = (ErrorTimeoutDetail) itr.next();
            returnList.add(toTimeOutResponseMap(eth));
        }
        return returnList;

    }

    /**
     * Timeout entries carry no message; the detail's timestamp is reported as EXECUTEDAT.
     */
    public Map toTimeOutResponseMap(ErrorTimeoutDetail eth)
    {
        Struct map = new Struct();
        map.put("EXECUTEDAT", new Date(eth.getErrorAt()));
        map.put("CFSTACKTRACE", eth.getCfStackTrace());
        map.put("JAVASTACKTRACE", eth.getJavaStackTrace());
        return map;
    }

    /**
     * Returns the epoch, Date(0), rather than null when no error has been counted.
     */
    public Date getLastErrorAt()
    {
        if (getErrorCount() > 0L)
        {
            return new Date(((ErrorTimeoutDetail) errorsList.get(0)).getErrorAt());
        }
        return new Date(0L);
    }

    public AvgStatCalculator getResponseTimeCalc()
    {
        return responseTimeCalc;
    }

    public AvgStatCalculator getThrottleSizeCalc()
    {
        return throttleSizeCalc;
    }

    public CountStatCalculator getErrorCountCalc()
    {
        return errorCountCalc;
    }

    public CountStatCalculator getTimedOutCountCalc()
    {
        return timedOutCountCalc;
    }

    public AvgStatCalculator getEstimatedMemoryCalc()
    {
        return estimatedMemoryCalc;
    }

    public void addQueryStat(QueryStat qStat)
    {
        queryStats.addQueryStat(qStat);
    }

    public QueryStat getQueryStat(int lineNo)
    {
        return queryStats.getQueryStat(lineNo);
    }

    public QueryStat[] getQueryStats()
    {
        return queryStats.getQueryStats();
    }

    /**
     * Takes the array of stored stats first, removes each from the server's QueryMonitor, then
     * clears the local collection, which also calls onRemove on each stat.
     */
    public void clearQueryStats()
    {
        QueryMonitor qm = ServiceFactory.getMonitoringService().getQueryMonitor();
        QueryStat[] qStats = queryStats.getQueryStats();
        for (int i = 0; i < qStats.length; i++)
        {
            qm.removeQueryStat(qStats[i]);
        }
        queryStats.clear();
    }

    public Map toResponseMap()
    {
        return toResponseMap(false);
    }

    /**
     * Prefers the alias over the raw path, and turns a null URI, method or function name into an
     * empty string. Memory figures are cast to long, dropping any fraction. With complete set it
     * adds hit, error and timeout counts and the last error; when no error has been counted,
     * LASTERROR and LASTERRORAT are empty strings, not null.
     */
    public Map toResponseMap(boolean complete)
    {
        Struct map = new Struct();
        if (aliasedName != null)
        {
            map.put("TEMPLATEPATH", aliasedName);
        }
        else
        {
            map.put("TEMPLATEPATH", templatePath);
        }
        map.put("URI", (uri == null) ? EMPTY_STRING : uri);
        map.put("METHOD", (method == null) ? EMPTY_STRING : method);
        map.put("FUNCTIONNAME", (functionName == null) ? EMPTY_STRING : functionName);
        map.put("LASTTIMEEXECUTED", getLastTimeExecuted());
        map.put("LASTRESPONSETIME", new Double(getLastResponseTime()));
        map.put("AVGTIME", new Double(getResponseTimeStats().getAvg()));
        map.put("MAXTIME", new Double(getResponseTimeStats().getMax()));
        map.put("MINTIME", new Double(getResponseTimeStats().getMin()));
        map.put("LASTREQUESTSIZE", new Long((long) estimatedMemoryCalc.getLastData()));
        map.put("AVGREQUESTSIZE", new Long((long) getEstimatedMemoryCalc().getAvg()));
        map.put("MAXREQUESTSIZE", new Long((long) getEstimatedMemoryCalc().getMax()));
        map.put("MINREQUESTSIZE", new Long((long) getEstimatedMemoryCalc().getMin()));
        if (complete)
        {
            map.put("HITCOUNT", new Long(getTotalHitCount()));
            map.put("ERRORCOUNT", new Long(getErrorCount()));
            map.put("TIMEOUTCOUNT", new Long(getTimedOutCount()));
            if (getErrorCount() == 0L)
            {
                map.put("LASTERROR", "");
                map.put("LASTERRORAT", "");
            }
            else
            {
                map.put("LASTERROR", getLastError());
                map.put("LASTERRORAT", getLastErrorAt());
            }
        }
        return map;
    }

    /**
     * Parallel arrays of line numbers and stats, always one slot longer than the number stored;
     * lastIndex is that number and the next free slot.
     */
    protected class QueryStatCollection
    {
        private int[] lineNos = new int[1];

        private QueryStat[] stats = new QueryStat[1];

        private int lastIndex = 0;

        public QueryStatCollection()
        {
        }

        /**
         * Writes into the spare slot, then grows both arrays to lastIndex + 1. Example: from
         * length 1 and lastIndex 0, one add stores at index 0, sets lastIndex to 1 and leaves
         * arrays of length 2 with a free slot at index 1.
         */
        public void addQueryStat(QueryStat stat)
        {
            stat.setStored();
            this.lineNos[lastIndex] = stat.getLineNo();
            this.stats[lastIndex] = stat;
            lastIndex++;

            int[] tmpLineNos = new int[lastIndex + 1];
            System.arraycopy(this.lineNos, 0, tmpLineNos, 0, lastIndex);
            this.lineNos = tmpLineNos;
            QueryStat[] tmpStats = new QueryStat[lastIndex + 1];
            System.arraycopy(this.stats, 0, tmpStats, 0, lastIndex);
            this.stats = tmpStats;
        }

        /**
         * Linear scan of the filled slots; with duplicate line numbers the earliest added stat
         * wins, and an unknown line gives null.
         */
        public QueryStat getQueryStat(int lineNo)
        {
            QueryStat stat = null;
            for (int i = 0; i < lastIndex; i++)
            {
                if (this.lineNos[i] == lineNo)
                {
                    stat = this.stats[i];
                    break;
                }
            }

            return stat;
        }

        /**
         * Copies all slots but the spare one, so the result length equals the number of stats
         * stored, and it is empty when nothing has been added.
         */
        public QueryStat[] getQueryStats()
        {
            QueryStat[] qStats = new QueryStat[this.stats.length - 1];
            System.arraycopy(this.stats, 0, qStats, 0, this.stats.length - 1);
            return qStats;
        }

        /**
         * Calls onRemove on each stored stat before going back to the one-slot empty state.
         */
        public void clear()
        {
            for (int i = 0; i < this.stats.length - 1; i++)
            {
                this.stats[i].onRemove();
            }
            this.lineNos = new int[1];
            this.stats = new QueryStat[1];
            lastIndex = 0;
        }
    }
}
