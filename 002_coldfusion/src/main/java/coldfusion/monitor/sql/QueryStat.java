/*
 * Tracks monitoring data for one SQL query: where it runs (template, function, line, data source,
 * URI, method), its SQL text, the timing of one run, and, when built with stored set, running
 * min/max/average statistics for execution time and estimated memory. A run is timed by calling
 * setStarted and then setCompleted. Non-stored instances describe a single execution and take
 * their aggregates from the stored instance that PageStatDictionary holds for the same template,
 * function and line. toResponseMap flattens either kind into an upper-case keyed Struct, and a
 * static QueryMonitor set through setQueryMonitor is told about size changes and removal.
 */
package coldfusion.monitor.sql;

import coldfusion.monitor.util.AvgStat;
import coldfusion.monitor.util.AvgStatCalculator;
import coldfusion.monitor.util.PageStat;
import coldfusion.monitor.util.PageStatDictionary;
import coldfusion.monitor.util.ResponseConstants;
import coldfusion.runtime.Struct;

import java.io.Serializable;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

public class QueryStat implements Serializable {
    private String URI;
    private String method;

    private String name;
    private String templatePath;
    private String functionName;

    private int lineNo;
    private String sql;
    private String DSN;

    private boolean isCached;
    /**
     * Epoch millis of the latest run; setLastTimeExecuted writes it and bumps executionCount
     * together.
     */
    private volatile long lastExecutedAt;
    private volatile long executionCount;
    long startTime;
    /**
     * Stays -1 until setCompleted runs, which getExecutionTime uses to tell a run still in
     * progress from a finished one.
     */
    long executionTime = -1;
    boolean isCompleted = false;
    long size;
    String threadName;
    /**
     * Transient, so these calculators are null after deserialization as well as on every instance
     * built with stored false.
     */
    private transient AvgStatCalculator estimatedMemoryCalc;
    private transient AvgStatCalculator executionTimeCalc;
    /**
     * Set only by setStored, separately from the constructor's stored flag; toResponseMap branches
     * on this field, not on whether the calculators exist.
     */
    private boolean isStored = false;
    private AtomicLong hitCount = new AtomicLong();
    /**
     * Shared by all instances; setSize and onRemove dereference it, so setQueryMonitor must be
     * called before either is used.
     */
    private static QueryMonitor qm;

    public QueryStat(String name, String templatePath, String functionName, int lineNo, boolean isCached, String DSN,
            boolean stored) {
        this.name = name;
        this.templatePath = templatePath;
        this.functionName = functionName;
        this.lineNo = lineNo;
        this.isCached = isCached;
        this.DSN = DSN;
        // Only stored instances get calculators, so updateExecutionTime, updateMemory and the
        // aggregate branch of toResponseMap need an instance built with stored true.
        if (stored) {
            estimatedMemoryCalc = new AvgStatCalculator();
            executionTimeCalc = new AvgStatCalculator();
        }
    }

    public QueryStat(String name, String templatePath, String functionName, int lineNo, boolean isCached, String DSN,
            long execCount) {
        // Delegates with stored false, so instances from this constructor carry a count but no
        // calculators.
        this(name, templatePath, functionName, lineNo, isCached, DSN, false);
        executionCount = execCount;
    }

    public QueryStat(String name, String templatePath, String functionName, int lineNo, boolean isCached, String DSN,
            long execCount, String URI, String method) {
        this(name, templatePath, functionName, lineNo, isCached, DSN, false);
        executionCount = execCount;
        this.URI = URI;
        this.method = method;
    }

    public QueryStat(String name, String templatePath, String functionName, int lineNo, boolean isCached, String DSN,
            boolean stored, String URI, String method) {
        this(name, templatePath, functionName, lineNo, isCached, DSN, stored);
        this.URI = URI;
        this.method = method;
    }

    public String getURI() {
        return this.URI;
    }

    public String getMethod() {
        return this.method;
    }

    public long getHitCount() {
        return this.hitCount.get();
    }

    public void updateHitCount() {
        this.hitCount.incrementAndGet();
    }

    /**
     * Records the running thread so a monitor can show which thread is executing the query.
     */
    public void setStarted() {
        startTime = System.currentTimeMillis();
        threadName = Thread.currentThread().getName();
    }

    public Date getStartedAt() {
        return new Date(startTime);
    }

    public long getStartedAtMillis() {
        return startTime;
    }

    public void setCompleted() {
        executionTime = System.currentTimeMillis() - startTime;
        isCompleted = true;
        // Cleared so a finished query no longer reports a thread, and toResponseMap then omits
        // THREADNAME.
        threadName = null;
    }

    public boolean isCompleted() {
        return isCompleted;
    }

    public String getThreadName() {
        return threadName;
    }

    public long getExecutionTime() {
        long time = 0;
        // While still running the elapsed time is live: started at 1000 and asked at 1250 gives
        // 250; after setCompleted at 1300 it stays 300.
        if (executionTime == -1) {
            time = System.currentTimeMillis() - startTime;
        } else
            time = executionTime;
        return time;
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
        // Notifies the shared monitor after the size is stored, so the monitor sees the new value.
        qm.onQuerySize(this);
    }

    public String getSql() {
        return sql;
    }

    public void setSql(String sql) {
        this.sql = sql;
    }

    public String getDSN() {
        return DSN;
    }

    public String getFunctionName() {
        return functionName;
    }

    public boolean isCached() {
        return isCached;
    }

    public Date getLastTimeExecuted() {
        return new Date(lastExecutedAt);
    }

    /**
     * Each call counts as one execution; resetExecutionCount sets the count back to zero without
     * touching the timestamp.
     */
    public void setLastTimeExecuted(long millis) {
        lastExecutedAt = millis;
        executionCount++;
    }

    public long getExecutionCount() {
        return executionCount;
    }

    public void resetExecutionCount() {
        executionCount = 0;
    }

    public int getLineNo() {
        return lineNo;
    }

    public String getName() {
        return name;
    }

    public String getTemplatePath() {
        return templatePath;
    }

    public boolean isStored() {
        return isStored;
    }

    public void setStored() {
        isStored = true;
    }

    public void updateExecutionTime(long time) {
        executionTimeCalc.updateData(time);
    }

    public void updateMemory(long size) {
        estimatedMemoryCalc.updateData(size);
    }

    public AvgStatCalculator getEstimatedMemoryCalculator() {
        return estimatedMemoryCalc;
    }

    public AvgStatCalculator getExecutionTimeCalculator() {
        return executionTimeCalc;
    }

    /**
     * Passes this instance to the shared monitor; fails if setQueryMonitor was never called.
     */
    public void onRemove() {
        qm.onRemove(this);
    }

    public Map toResponseMap() {
        Map responseMap = new Struct();

        responseMap.put("TEMPLATEPATH", templatePath);
        responseMap.put("LINENO", new Integer(lineNo));
        responseMap.put("ISCACHED", new Boolean(isCached));
        responseMap.put("DSN", DSN);
        // Null name, URI, method and function name become empty strings, while null SQL or thread
        // name leave their keys out entirely.
        if (this.name != null)
            responseMap.put("QUERYNAME", name);
        else
            responseMap.put("QUERYNAME", "");
        if (this.URI != null)
            responseMap.put("URI", this.URI);
        else
            responseMap.put("URI", "");
        if (this.method != null)
            responseMap.put("METHOD", this.method);
        else
            responseMap.put("METHOD", "");

        if (sql != null)
            responseMap.put("SQL", sql.trim());

        if (functionName == null)
            responseMap.put("FUNCTIONNAME", "");
        else
            responseMap.put("FUNCTIONNAME", functionName);

        if (this.threadName != null)
            responseMap.put("THREADNAME", this.threadName);

        QueryStat avgStat = null;
        // A stored instance reports its own aggregates and omits TIMEEXECUTED and TIMETAKEN, which
        // only describe a single run.
        if (isStored)
            avgStat = this;
        else {
            responseMap.put("TIMEEXECUTED", getStartedAt());
            responseMap.put("TIMETAKEN", new Long(getExecutionTime()));

            // Looks up the aggregate for the same template and function, then picks the stored
            // entry by line number.
            PageStat pStat = PageStatDictionary.getInstance().getPageStat(templatePath, functionName);
            avgStat = pStat.getQueryStat(lineNo);
        }
        // With no aggregate every statistic is reported as zero and LASTTIMEEXECUTED is left out.
        if (avgStat == null) {
            responseMap.put("MINSIZE", ResponseConstants.LONG_ZERO);
            responseMap.put("MAXSIZE", ResponseConstants.LONG_ZERO);
            responseMap.put("AVGSIZE", ResponseConstants.LONG_ZERO);

            responseMap.put("MINTIME", ResponseConstants.LONG_ZERO);
            responseMap.put("MAXTIME", ResponseConstants.LONG_ZERO);
            responseMap.put("AVGTIME", ResponseConstants.LONG_ZERO);

            responseMap.put("LASTSIZE", ResponseConstants.LONG_ZERO);
            responseMap.put("LASTRESPONSETIME", ResponseConstants.LONG_ZERO);

            responseMap.put("EXECUTIONCOUNT", ResponseConstants.LONG_ZERO);
        } else {
            AvgStatCalculator memCalc = avgStat.getEstimatedMemoryCalculator();
            AvgStat memStat = memCalc.getAvgStat();
            // The calculators yield values cast down to long, so fractional averages are
            // truncated: 12.9 is reported as 12.
            responseMap.put("MINSIZE", new Long((long) memStat.getMin()));
            responseMap.put("MAXSIZE", new Long((long) memStat.getMax()));
            responseMap.put("AVGSIZE", new Long((long) memStat.getAvg()));
            responseMap.put("LASTSIZE", new Long((long) memCalc.getLastData()));

            AvgStatCalculator timeCalc = avgStat.getExecutionTimeCalculator();
            AvgStat timeStat = timeCalc.getAvgStat();
            responseMap.put("MINTIME", new Long((long) timeStat.getMin()));
            responseMap.put("MAXTIME", new Long((long) timeStat.getMax()));
            responseMap.put("AVGTIME", new Long((long) timeStat.getAvg()));
            responseMap.put("LASTRESPONSETIME", new Long((long) timeCalc.getLastData()));

            responseMap.put("LASTTIMEEXECUTED", avgStat.getLastTimeExecuted());
            responseMap.put("EXECUTIONCOUNT", new Long(avgStat.getExecutionCount()));
        }

        return responseMap;
    }

    public static void setQueryMonitor(QueryMonitor qMonitor) {
        qm = qMonitor;
    }
}
