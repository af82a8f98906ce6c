/*
 * Captures a finished request from RequestMonitorData and turns it into Struct maps keyed by
 * ResponseConstants. The constructor does all the capturing: the template or alias, function, URI,
 * HTTP method, end time, response time and estimated memory, a per-scope list of variables, and up
 * to ten of the slowest page elements. toSlowReqResponseMap builds the summary map and joins in
 * the aggregate average, maximum and minimum times looked up when it is called.
 * toSlowReqResponseInvocationDataMap turns the stored elements into one map each. The scope list
 * is put into the summary map by reference, so later changes to it show in maps already returned.
 */
package coldfusion.monitor.util;

import coldfusion.monitor.memory.MemoryCalculator;
import coldfusion.monitor.stack.CFStack;
import coldfusion.runtime.Struct;
import coldfusion.server.ServiceFactory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class SlowRequestStat {

    /**
     * One Struct per hidden scope, appended by setScopeVariables; a second call appends duplicate
     * entries.
     */
    private List scopeVariables = new ArrayList();

    /**
     * SlowRequestStatElement entries, in descending execution-time order. Each call of
     * setSlowReqElementList appends up to ten of them.
     */
    private List slowReqElementList = new ArrayList();

    private String functionName;

    private long timeExecuted;

    private String templatePath;

    private String URI;
    
    private String method;
    
    private long responseTime;

    /**
     * Stays 0 when the request has no memory-tracking proxy.
     */
    private long requestSize;

    /**
     * The default for a null function name, URI or method. The template path gets no such default
     * and may be null.
     */
    private String EMPTY_STRING = "";
    
    /**
     * 
     *   
     *     {
     *      TemplatePath:String,
     *              functionName:String,
     *                  Time Executed:[DateTime]
     *                          Response Time:Number,
     *                                      Request Size:Number,
     *                                                  VariableList:[]//variable list,
     *                                                      AVGTIME: Number
     *                                                          MAXTIME:Number
     *                                                              MINTIME:Number
     *                                                                  }
     *                                                                          
     *                                                                          
     *     VariableList := [
     *                   {
     *                            "SCOPE":"FORM/URL..,"
     * "SCOPEVARIABLES":[{"VARIABLENAME":"var1","VARIABLEVALUE":"var1val","SIZE":123},
     *                                          {"VARIABLENAME":"var1","VARIABLEVALUE":"var1val","SIZE":123},
     *                                                                          ]
     *                                                                                          }
     *                                                                                                              ]
     */
    public Map toSlowReqResponseMap() {
        // The key set is fixed; absent values are stored as null rather than left out.
        Struct map = new Struct();
        map.put(ResponseConstants.TEMPLATEPATH, getTemplatePath());
        map.put(ResponseConstants.FUNCTIONNAME, getFunctionName());
        map.put(ResponseConstants.URI, getURI());
        map.put(ResponseConstants.METHOD, getMethod());
        // Wraps the millisecond end time in a Date, so consumers get a date value rather than a
        // number.
        map.put(ResponseConstants.TIMEEXECUTED, new Date(getTimeExecuted()));
        map.put(ResponseConstants.RESPONSETIME, new Long(getResponseTime()));
        map.put(ResponseConstants.REQUESTSIZE, new Long(getRequestSize()));
        map.put(ResponseConstants.VARIABLELIST, scopeVariables);
        // AVG,Max,Minimum time are extracted from PageStat.
        PageStat stat = PageStatDictionary.getInstance().findPageStat(getTemplatePath(), getFunctionName());
        // The lookup runs on every call, keyed by template path and function name, so the times
        // reflect the current aggregates rather than those at request end. A miss still writes all
        // three keys, as null.
        if (stat != null) {
            map.put(ResponseConstants.AVGTIME, new Double(stat.getResponseTimeStats().getAvg()));
            map.put(ResponseConstants.MAXTIME, new Double(stat.getResponseTimeStats().getMax()));
            map.put(ResponseConstants.MINTIME, new Double(stat.getResponseTimeStats().getMin()));
        } else {
            map.put(ResponseConstants.AVGTIME, null);
            map.put(ResponseConstants.MAXTIME, null);
            map.put(ResponseConstants.MINTIME, null);
        }
        
        return map;
    }
    /**
     * Builds a new list on each call, in the same order as slowReqElementList, which is slowest
     * first.
     */
    public List toSlowReqResponseInvocationDataMap()
    {
        List result = new ArrayList();
        for(int i = 0 ;i<slowReqElementList.size();i++)
        {
            result.add(((SlowRequestStatElement) slowReqElementList.get(i)).toResponseMap());
        }
        return result;
    }

    /**
     * Copies every value at construction, so later changes to rmd do not alter this snapshot,
     * except for objects held by reference such as element stack traces.
     */
    public SlowRequestStat(RequestMonitorData rmd) {
        // An alias name, when present, replaces the real template path in every map built from
        // this object.
        if (rmd.getAliasName() != null) {
            this.templatePath = rmd.getAliasName();
        } else {
            this.templatePath = rmd.getTemplatePath();
        }
        this.functionName = rmd.getRequestFunctionName() == null?EMPTY_STRING:rmd.getRequestFunctionName();
        this.URI = rmd.getUri() == null?EMPTY_STRING:rmd.getUri();
        this.method = rmd.getMethod() == null?EMPTY_STRING:rmd.getMethod();
        this.timeExecuted = rmd.getRequestEndTime();
        this.responseTime = rmd.getResponseTime();
        // Memory is read only when a proxy exists; otherwise requestSize keeps its default of 0.
        if(rmd.getRequestMTProxy() != null)
        {
            this.requestSize = rmd.getRequestMTProxy().getBuiltInMemoryTracker().getEstimatedMemory();
        }
        setScopeVariables(rmd);
        setSlowReqElementList(rmd.getPageElementList());
    }

    /**
     * Sorts the caller's list in place, so the caller's list order changes. It then keeps at most
     * the first ten entries with a nonzero execution time. A null list adds nothing.
     */
    public void setSlowReqElementList(List pageElementList) {
        //We need to find out top 10 slow elements
        if (pageElementList == null) return;
        Collections.sort(pageElementList, new SlowRequestComparator());
        Iterator pageElementItr = pageElementList.iterator();
        // count++ runs only after hasNext succeeds, so exactly ten entries are visited when more
        // exist: count goes 0 through 9 and the check fails at 10. Skipped zero-time entries still
        // use up one of the ten visits.
        for (int count = 0; pageElementItr.hasNext() && count++ < 10;) {
            PageElementStat toInsertStat = (PageElementStat) (pageElementItr.next());
            // Elements with zero execution time are left out. For example, with times 30, 20, 0
            // and 0, only two elements are stored.
            if (toInsertStat.getExecutionTime() != 0) {
                slowReqElementList.add(new SlowRequestStatElement(toInsertStat));
            }
        }

    }

    public String getURI() {
        return this.URI;
    }
    
    public String getMethod() {
        return this.method;
    }

    public String getFunctionName() {
        return this.functionName;
    }

    public long getTimeExecuted() {
        return this.timeExecuted;
    }

    public String getTemplatePath() {
        return this.templatePath;
    }

    public long getResponseTime() {
        return this.responseTime;
    }

    public long getRequestSize() {
        return this.requestSize;
    }

    public void setScopeVariables(RequestMonitorData rmd) {
        
        Map hiddenScope = rmd.getHiddenScope();

        //variableList element. Containing Scope,ScopeVariables
        if (hiddenScope.keySet() != null) {
            Iterator itrAllScopes = hiddenScope.keySet().iterator();
            //while traversing all scopes
            while (itrAllScopes.hasNext()) {
                String scpType = (String) itrAllScopes.next();
                ArrayList listVar = null;
                // A scope whose map is null still gets an entry, with SCOPEVARIABLES set to null
                // rather than to an empty list.
                if (hiddenScope.get(scpType) != null) {
                    //Iterator to iterate over all elements in a scope 
                    Iterator itrScope = ((Map) hiddenScope.get(scpType)).entrySet().iterator();

                    listVar = new ArrayList();
                    while (itrScope.hasNext()) {
                        Struct tempStore = new Struct();
                        Map.Entry entry = (Map.Entry) itrScope.next();

                        // AttributeTypes decides the kind. Only "SIMPLE" values are turned into
                        // text; any other kind stores its type name in VARIABLEVALUE.
                        String varType = AttributeTypes.getAttributeType(entry.getValue());
                        tempStore.put(ResponseConstants.VARIABLENAME, entry.getKey());
                        if ("SIMPLE".equals(varType)) {
                            String varValue = EMPTY_STRING;
                            if (entry.getValue() != null) {
                                varValue = entry.getValue().toString();
                            }
                            // Text longer than 100 characters is cut to its first 99. For example,
                            // a 150-character value becomes 99 characters, while one of exactly
                            // 100 is kept whole.
                            if (varValue.length() > 100) {
                                varValue = varValue.substring(0, 99);
                            }
                            tempStore.put(ResponseConstants.VARIABLEVALUE, varValue);
                        } else {
                            tempStore.put(ResponseConstants.VARIABLEVALUE, varType);
                        }
                        // The monitoring service is asked for each variable. When memory
                        // monitoring is off, SIZE is written as null so the key stays present.
                        if (ServiceFactory.getMonitoringService().isMemoryMonitoringEnabled()) {
                            tempStore.put(ResponseConstants.SIZE, new Long(MemoryCalculator.calculateMemory(entry.getValue())));
                        }
                        else
                        {
                            tempStore.put(ResponseConstants.SIZE, null);
                        }
                        listVar.add(tempStore);
                    }
                }

                Struct toAdd = new Struct();
                toAdd.put(ResponseConstants.SCOPE, scpType);
                toAdd.put(ResponseConstants.SCOPEVARIABLES, listVar);
                this.scopeVariables.add(toAdd);
            }

        }
    }

    /**
     * Sorts in descending order of execution time. It returns a positive result when the second
     * argument's time is larger, so that element sorts first. The difference is cast to int before
     * being returned.
     */
    private class SlowRequestComparator implements Comparator {

        public int compare(Object toInsert, Object fromList) {
            PageElementStat toInsertStat = (PageElementStat) toInsert;
            PageElementStat fromListStat = (PageElementStat) fromList;
            return (int) (fromListStat.getExecutionTime() - toInsertStat.getExecutionTime());
        }

    }

    /**
     * Holds values copied from a PageElementStat at construction. The stack trace is kept by
     * reference.
     */
    private class SlowRequestStatElement {

        private String templatePath;
        
        private int lineno;

        private String name;

        private double executionTime;

        /**
         * Used as the map key for the element's name in toResponseMap, so that key comes from each
         * PageElementStat rather than from ResponseConstants.
         */
        private String responseName;

        private CFStack stackTrace;

        public String getResponseName() {
            return this.responseName;
        }

       
        public String getTemplatePath() {
            return this.templatePath;
        }
        
        public int getLineno() {
            return this.lineno;
        }

        public String getName() {
            return this.name;
        }

        public double getExecutionTime() {
            return this.executionTime;
        }

        public CFStack getStackTrace() {
            return this.stackTrace;
        }

        public SlowRequestStatElement(PageElementStat toInsertStat) {
            this.responseName = toInsertStat.getResponseName();
            this.name = toInsertStat.getName();
            this.lineno = toInsertStat.getLineno();
            this.executionTime = toInsertStat.getExecutionTime();
            this.stackTrace = toInsertStat.getStackTrace();
            this.templatePath = toInsertStat.getElementTemplatePath();
        }
        
        /** {
         *      TagName:Type/CFFunction name,
         *              TemplatePath:String
         *                      Lineno:NUMBER,
         *                              TimeTaken:Number,
         *                                      CFStackTrace:[]
         *                                              }
         */
        public Map toResponseMap() {
            Struct map = new Struct();
            // The element name goes under a key taken from the element itself, so maps for
            // different element kinds carry different name keys.
            map.put(this.getResponseName(), this.getName());
            map.put(ResponseConstants.LINENO, new Integer(this.getLineno()));
            map.put(ResponseConstants.TIMETAKEN, new Double(this.getExecutionTime()));
            // Needs a non-null stack trace. The frames are turned into strings on each call.
            map.put(ResponseConstants.CFSTACKTRACE, this.stackTrace.getStackFramesAsStrings());
            // The path key is left out entirely when the element has no template path.
            if (this.getTemplatePath() != null) {
                map.put(ResponseConstants.TEMPLATEPATH, this.getTemplatePath());
            }
            return map;
        }

        
    }

}
