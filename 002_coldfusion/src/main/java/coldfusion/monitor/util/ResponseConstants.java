/*
 * Constant names, default zero values and key strings for building monitoring responses. The key
 * strings are used as map keys when a report, such as the slow-request map built by
 * SlowRequestStat, is put into a Struct. Most key values spell their own field names. The boxed
 * zeros are shared default values. The interface holds no state except these fields, so any class
 * can read them or implement the interface to use them unqualified.
 */
package coldfusion.monitor.util;

/**
 * Every field here is implicitly public, static and final. All but ALERT_STATUSFLAGS are
 * compile-time constants, so their values are copied into the classes that read them, and a
 * changed value only takes effect once those classes are recompiled.
 */
public interface ResponseConstants {

    /**
     * The empty string as a shared constant, for callers that need an empty default text value.
     */
    String EMPTY_STRING = "";

    /**
     * Built with the boxing constructor, so this is a distinct instance from Long.valueOf(0);
     * compare it with equals rather than ==. The same holds for INTEGER_ZERO and DOUBLE_ZERO
     * below.
     */
    Long LONG_ZERO = new Long(0);

    Integer INTEGER_ZERO = new Integer(0);

    Double DOUBLE_ZERO = new Double(0.0);

    // request info
    String METHOD = "METHOD";

    String URI = "URI";

    /**
     * In slow-request maps this key holds the alias name when the request has one, else the
     * template path. In per-element maps it is only present when the element's path is non-null.
     */
    String TEMPLATEPATH = "TEMPLATEPATH";
    
    String FUNCTIONNAME = "FUNCTIONNAME";
    
    
    //Template Stat
    String AVGREQUESTSIZE = "AVGREQUESTSIZE";
    
    String MAXREQUESTSIZE = "MAXREQUESTSIZE";
    
    String MINREQUESTSIZE = "MINREQUESTSIZE";
    
    String LASTREQUESTSIZE = "LASTREQUESTSIZE";
    
    String LASTRESPONSETIME = "LASTRESPONSETIME";
    
    String LASTTIMEEXECUTED = "LASTTIMEEXECUTED";

    // Root Stat.
    String REQUESTSIZE = "REQUESTSIZE";

    /**
     * Stored as a Long of the request's response time in SlowRequestStat's summary map.
     */
    String RESPONSETIME = "RESPONSETIME";

    String EXECUTEDAT = "EXECUTEDAT";

    /**
     * In the slow-request summary map this key holds a Date built from the request end time in
     * milliseconds.
     */
    String TIMEEXECUTED = "TIMEEXECUTED";

    String MINTIME = "MINTIME";

    String MAXTIME = "MAXTIME";

    /**
     * AVGTIME, MAXTIME and MINTIME are stored as Doubles taken from the aggregate page statistics,
     * or as null when there are none, so the keys are always present.
     */
    String AVGTIME = "AVGTIME";

    // Page Element Stat.
    String TAGNAME = "TAGNAME";

    String STACKTRACE = "STACKTRACE";

    /**
     * Stored as an Integer in per-element slow-request maps.
     */
    String LINENO = "LINENO";

    // session info.
    String SESSIONID = "SESSIONID";
    
    String CFSESSIONID = "CFSESSIONID";

    String SESSIONSIZE = "SESSIONSIZE";

    String MAXINACTIVEINTERVAL = "MAXINACTIVEINTERVAL";

    String ELAPSEDTIME = "ELAPSEDTIME";

    String TIMESINCELASTACCESS = "TIMESINCELASTACCESS";

    // Application Stat.
    String APPNAME = "APPNAME";

    // Variable.
    String VARIABLENAME = "VARIABLENAME";
    
    /**
     * In slow-request maps this key holds a list with one struct per scope, each struct carrying
     * SCOPE and SCOPEVARIABLES.
     */
    String VARIABLELIST = "VARIABLELIST";

    /**
     * A simple value is stored as its text, cut to 99 characters when longer than 100. A complex
     * value is stored as its type name instead.
     */
    String VARIABLEVALUE = "VARIABLEVALUE";

    String VARIABLETYPE = "VARIABLETYPE";

    String SCOPEVARIABLES = "SCOPEVARIABLES";

    String SCOPE = "SCOPE";

    // Request Memory
    String REQUESTMEMORY = "REQUESTMEMORY";

    // Variable Scope.
    String VARIABLESCOPE = "VARIABLESCOPE";
    
    /**
     * Holds a Long memory estimate per variable, or null while memory monitoring is off.
     */
    String SIZE = "SIZE";

    // Memory Info
    String AVGSIZE = "AVGSIZE";

    String MAXSIZE = "MAXSIZE";

    String MINSIZE = "MINSIZE";

    String LASTSIZE = "LASTSIZE";

    // %
    String PERCENTAGESERVERTIME = "PERCENTAGESERVERTIME";

    // Hit Qty.
    String HITCOUNT = "HITCOUNT";

    // page Timeout
    String TIMEOUTCOUNT = "TIMEOUTCOUNT";

    String ERRORCOUNT = "ERRORCOUNT";

    String ALLREQERRORCOUNT = "ALLREQERRORCOUNT";

    String LASTERRORAT = "LASTERRORAT";

    String LASTERROR = "LASTERROR";

    String ERRORAT = "ERRORAT";

    String ERROR = "ERROR";

    // Stack Trace
    String CFSTACKTRACE = "CFSTACKTRACE";
    
    String JAVASTACKTRACE = "JAVASTACKTRACE";
    
    String LASTCFSTACKTRACE = "LASTCFSTACKTRACE";
    
    String LASTJAVASTACKTRACE = "LASTJAVASTACKTRACE";
    
    // Memory
    String SERVERSCOPESIZE = "SERVERSCOPESIZE";
    
    String APPLICATIONSCOPESSIZE = "APPLICATIONSCOPESSIZE";
    
    String SESSIONSCOPESSIZE = "SESSIONSCOPESSIZE";

    // Request standards info
    String CLIENTIPADDRESS = "CLIENTIPADDRESS";
    
    String THREADNAME = "THREADNAME";
    
    /**
     * In per-element slow-request maps this holds the element's execution time as a Double.
     */
    String TIMETAKEN = "TIMETAKEN"; 
    
    // Throttle Info
    String THROTTLEQUEUESIZE = "THROTTLEQUEUESIZE";

    String TOTALTHROTTLEMEMORYUSED = "TOTALTHROTTLEMEMORYUSED";

    String MINTHROTTLESIZE = "MINTHROTTLESIZE";
    
    String MAXTHROTTLESIZE = "MAXTHROTTLESIZE";

    String AVGTHROTTLESIZE = "AVGTHROTTLESIZE";

    String LASTTHROTTLESIZE = "LASTTHROTTLESIZE";
    
    //Query Stat
    String QUERYNAME = "QUERYNAME";
    
    String ISCACHED = "ISCACHED";
    
    String SQL = "SQL";
    
    String DSN = "DSN";

    String EXECUTIONCOUNT = "EXECUTIONCOUNT";
    
    String HITRATIO = "HITRATIO";
    
    String COUNT = "COUNT";
    
    // Debugging response
    String ISENABLED = "ISENABLED";
    
    String ISMEMORYMONITORINGENABLED = "ISMEMORYMONITORINGENABLED";
    
    String ISPROFILINGENABLED = "ISPROFILINGENABLED";
    
    String STATECHANGEDAT = "STATECHANGEDAT";
    
    // Server Info
    String CURRENTSERVERTIME = "CURRENTSERVERTIME";
    
    String SERVERSTARTTIME = "SERVERSTARTTIME";
    
    String SERVERIPADDRESS = "SERVERIPADDRESS";
    
    String OPENCONNECTIONCOUNT = "OPENCONNECTIONCOUNT";
    
    String TOTALCONNECTIONCOUNT = "TOTALCONNECTIONCOUNT";
    
    String AVGOPENCONNECTIONCOUNT = "AVGOPENCONNECTIONCOUNT";
    
    String AVGTOTALCONNECTIONCOUNT = "AVGTOTALCONNECTIONCOUNT";
    
    String MAXCONNECTIONCOUNT = "MAXCONNECTIONCOUNT";
    
    String MINCONNECTIONCOUNT = "MINCONNECTIONCOUNT";
    
    String SERVERUPTIME = "SERVERUPTIME";
    
    String SERVERLOCALE = "SERVERLOCALE";
    
    
    //Request Info
    String REQTYPE = "REQTYPE";
    
    String TOTALHITCOUNT = "TOTALHITCOUNT";
    
    String TEMPLATEHITCOUNT = "TEMPLATEHITCOUNT";
    
    String GATEWAYHITCOUNT = "GATEWAYHITCOUNT";
    
    String FLASHHITCOUNT = "FLASHHITCOUNT";
    
    String RCFCHITCOUNT = "RCFCHITCOUNT";
    
    String WSHITCOUNT = "WSHITCOUNT";
    
    //Memory Info
    String FREEMEMORY = "FREEMEMORY";
    
    String USEDMEMORY = "USEDMEMORY";
    
    //main refresh stats
    String TOPMEMORYUSEDREQUESTCNT = "TOPMEMORYUSEDREQUESTCNT";
    
    String TOPSLOWREQUESTCNT = "TOPSLOWREQUESTCNT";
    
    String TOPHITCOUNTREQUESTCNT = "TOPHITCOUNTREQUESTCNT";
    
    String TOPAVGSLOWREQUESTCNT = "TOPAVGSLOWREQUESTCNT";
    
    String TOPAVGHITCOUNTREQUESTCNT = "TOPAVGHITCOUNTREQUESTCNT";
    
    String REQUESTCNTWITHERRORS = "REQUESTCNTWITHERRORS";
    
    String TIMEDOUTREQUESTCNT =  "TIMEDOUTREQUESTCNT";
    
    String TOPMEMORYUSEDSESSIONCNT = "TOPMEMORYUSEDSESSIONCNT";
    
    //Query Stats
    String TOPAVERAGESLOWQUERYCNT = "TOPAVERAGESLOWQUERYCNT";
    
    String TOPMEMORYUSEDQUERYCNT = "TOPMEMORYUSEDQUERYCNT";
    
    String TOPSLOWQUERYCNT = "TOPSLOWQUERYCNT";
    
    String TOPFREQUENTLYRUNQUERYCNT = "TOPFREQUENTLYRUNQUERYCNT";
    
    //Status flags
    Object ALERT_STATUSFLAGS = begin$ALERT_STATUSFLAGS();
    String ISACTIVE = "ISACTIVE";
    String ISRECOVERED = "ISRECOVERED";
    String ISINVALIDATED = "ISINVALIDATED";
    
    //Alert Response
    String ALERTTYPE = "ALERTTYPE";
    String ALERTISACTIVE = "ALERTISACTIVE";
    String ALERTACTIVEAT = "ALERTACTIVEAT";
    String ALERTRECOVEREDAT = "ALERTRECOVEREDAT";
    String ALERTINVALIDATEDAT = "ALERTINVALIDATEDAT";
    String ALERTSNAPSHOTFILE = "ALERTSNAPSHOTFILE";
    
    //active alert state
    String ALERTMESSAGE = "ALERTMESSAGE";
    String ACTIVEALERT = "ACTIVEALERT";
    
    //killed threads state
    String KILLED_THREADS_LIST = "KILLED_THREADS_LIST";
    
    //Alert state
    String ACTIVE = "ACTIVE";
    String RECOVERED = "RECOVERED";
    String INVALIDATED = "INVALIDATED";
    String ALERTSTATE = "ALERTSTATE";
    String OCCUREDAT = "OCCUREDAT";
    
    //Response queue status
    String REQPERSEC = "REQPERSEC";
    String REQQUEUED = "REQQUEUED";
    String REQRUNNING = "REQRUNNING";
    String REQTIMEDOUT = "REQTIMEDOUT";
    //hml/cfm requests
    String TEMPLATEREQQUEUED = "TEMPLATEREQQUEUED";
    String TEMPLATEREQRUNNING = "TEMPLATEREQRUNNING";
    String TEMPLATEREQTIMEDOUT = "TEMPLATEREQTIMEDOUT";
    //Flash Remoting requests
    String FLASHREMOTINGREQQUEUED = "FLASHREMOTINGREQQUEUED";
    String FLASHREMOTINGREQRUNNING = "FLASHREMOTINGREQRUNNING";
    String FLASHREMOTINGREQTIMEDOUT = "FLASHREMOTINGREQTIMEDOUT";
    //WebService requests
    String WEBSERVICEREQQUEUED = "WEBSERVICEREQQUEUED";
    String WEBSERVICEREQRUNNING = "WEBSERVICEREQRUNNING";
    String WEBSERVICEREQTIMEDOUT = "WEBSERVICEREQTIMEDOUT";
    //CFC invocation for url
    String CFCREQQUEUED = "CFCREQQUEUED";
    String CFCREQRUNNING = "CFCREQRUNNING";
    String CFCREQTIMEDOUT = "CFCREQTIMEDOUT";
    //Queue stats n/a
    String REQQUEUESTATSNA = "REQQUEUESTATSNA";
    
    
    //cfthread attributes
    String SPAWNED_FROM_TEMPLATE = ("SPAWNED" + "" + "FROM");
    /**
     * Here and in the two thread-pool keys below, the stored text drops the underscores in the
     * field name, so looking one up by the field name written out as text will not match.
     */
    String CFTHREAD_NAME = "CFTHREADNAME";
    
    //thread info subsciption stats
    String REQUESTTEMPLATE = "REQUESTTEMPLATE";
    
    //threadpool related stats
    String CFTHREADS_QUEUED = "CFTHREADSQUEUED";
    String CFTHREADS_RUNNING = "CFTHREADSRUNNING";
    
    /**
     * Static interface methods need Java 8 or later. ALERT_STATUSFLAGS is set by calling this
     * method, so it is not a compile-time constant: it is read when the interface is initialised
     * and cannot be used as a switch case label. Its declared type is Object, though the value is
     * a String.
     */
    static Object begin$ALERT_STATUSFLAGS()
    {
      return "ALERT_STATUSFLAGS";
    }

  
   
}
