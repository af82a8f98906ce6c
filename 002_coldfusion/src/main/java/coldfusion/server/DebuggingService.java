/*
 * Declares the contract for the server's debugging service. It defines integer event codes with
 * matching string labels and two debugger ids. It also declares accessors for settings maps and
 * output templates, and the enable switches for debug output, Ajax and robust debugging. It
 * further covers client IP checks, the start, stop and restart of the line debugger with its port
 * and session limit, and the registration of builder sessions by login id.
 */
package coldfusion.server;

import coldfusion.debug.Debugger;
import coldfusion.debug.buildersession.CFBuilderSession;

import java.util.Map;

public interface DebuggingService extends Service
{
	/**
	 * Built-in event codes run from 1 to 14 without gaps; ORM_SQL_QUERY_EVENT takes 14 even though
	 * its label is listed beside the SQL query label.
	 */
	public static final int TEMPLATE_EVENT = 1;
	public static final int EXECUTION_TIME_EVENT = 2;
	public static final int DATABASE_EVENT = 3;
	public static final int SQL_QUERY_EVENT = 4;
	public static final int OBJECT_QUERY_EVENT = 5;
	public static final int STORED_PROC_EVENT = 6;
	public static final int TRACE_EVENT = 7;
	public static final int EXCEPTION_EVENT = 8;
	public static final int UNEXPECTED_EXCEPTION_EVENT = 9;
	public static final int LOCKING_WARNING_EVENT = 10;
	public static final int LOCKING_CREATE_EVENT = 11;
	public static final int LOCKING_ACQUIRE_EVENT = 12;
	public static final int LOCKING_RELEASE_EVENT = 13;
	public static final int ORM_SQL_QUERY_EVENT = 14;
	
	/**
	 * User-defined events use 99, which lies outside both the 1–14 range and the 100-series scope
	 * codes.
	 */
	public static final int USER_DEFINED_EVENT = 99;

	/**
	 * Variable-scope events form their own block: 100 for the general variables event and 101–109
	 * for the individual scopes, in alphabetical order of scope name.
	 */
	public static final int VARIABLE_EVENT = 100;
	public static final int APPLICATION_VARIABLE_EVENT = 101;
	public static final int CGI_VARIABLE_EVENT = 102;
	public static final int CLIENT_VARIABLE_EVENT = 103;
	public static final int COOKIE_VARIABLE_EVENT = 104;
	public static final int FORM_VARIABLE_EVENT = 105;
	public static final int REQUEST_VARIABLE_EVENT = 106;
	public static final int SERVER_VARIABLE_EVENT = 107;
	public static final int SESSION_VARIABLE_EVENT = 108;
	public static final int URL_VARIABLE_EVENT = 109;

	/**
	 * HTTP events start a separate 200 block.
	 */
	public static final int HTTP_EVENT = 200;

	/**
	 * Each label pairs with the code constant of the same prefix. Labels are plain strings, so a
	 * renamed label does not change the numeric code.
	 */
	public static final String TEMPLATE_EVENT_LABEL = "Template";
	public static final String EXECUTION_TIME_EVENT_LABEL = "ExecutionTime";
	public static final String DATABASE_EVENT_LABEL = "Database";
	public static final String SQL_QUERY_EVENT_LABEL = "SqlQuery";
	public static final String ORM_SQL_QUERY_EVENT_LABEL = "ORMSqlQuery";
	public static final String OBJECT_QUERY_EVENT_LABEL = "ObjectQuery";
	public static final String STORED_PROC_EVENT_LABEL = "StoredProcedure";
	public static final String TRACE_EVENT_LABEL = "Trace";
	public static final String EXCEPTION_EVENT_LABEL = "Exception";
	public static final String UNEXPECTED_EXCEPTION_EVENT_LABEL = "Unexpected";
	public static final String LOCKING_WARNING_EVENT_LABEL = "LockWarning";
	public static final String LOCKING_CREATE_EVENT_LABEL = "LockCreate";
	public static final String LOCKING_ACQUIRE_EVENT_LABEL = "LockAcquire";
	public static final String LOCKING_RELEASE_EVENT_LABEL = "LockRelease";

	public static final String USER_DEFINED_EVENT_LABEL = "UserDefined";
	public static final String VARIABLE_EVENT_LABEL = "Variables";
	public static final String APPLICATION_VARIABLE_EVENT_LABEL = "ApplicationVar";
	public static final String CGI_VARIABLE_EVENT_LABEL = "CGIVar";
	public static final String CLIENT_VARIABLE_EVENT_LABEL = "ClientVar";
	public static final String COOKIE_VARIABLE_EVENT_LABEL = "CookieVar";
	public static final String FORM_VARIABLE_EVENT_LABEL = "FormVar";
	public static final String REQUEST_VARIABLE_EVENT_LABEL = "RequestVar";
	public static final String SERVER_VARIABLE_EVENT_LABEL = "ServerVar";
	public static final String SESSION_VARIABLE_EVENT_LABEL = "SessionVar";
	public static final String URL_VARIABLE_EVENT_LABEL = "URLVar";
	public static final String HTTP_EVENT_LABEL = "Http";

	/**
	 * These are the only debugger ids this interface defines.
	 */
	public static final int CFML_DEBUGGER = 1;
	public static final int AMF_DEBUGGER  = 2;

	public Debugger getDebugger();
	/**
	 * Two reset forms are declared: one for a single debugger id, and one with no argument.
	 */
	public void reset(int debuggerID);
	public void reset();
	public long getDebuggerStartTime();

	public Map getSettings();

	// Check options
	public String getDebugTemplate();
	public String getXMLTemplate();
	public Map getIplist();
	
	public boolean getShowdebug();
	public void setShowdebug(boolean showdebug);
	
	//Ajax Debugging
	public boolean isAjaxDebugEnabled();
	public void setAjaxDebugEnabled(boolean enableAjaxDebug);
	
	public boolean isEnabled();
	public void setEnabled (boolean b);
	
	public boolean isRobustEnabled();
    public boolean isRobustEnabledInAdministrator();
	public void setRobustEnabled (boolean b);
	
	public boolean check(String key);
	/**
	 * The check method is overloaded on a string key and an int id; the event codes above are the
	 * only int ids this interface declares.
	 */
	public boolean check(int groupID);
	public boolean isValidIP(String ipAddress);
	/**
	 * Because it returns a boxed Boolean, this method can yield null, which isValidIP's primitive
	 * result cannot.
	 */
	public Boolean isValidIPInAppSetting(String ipAddress);

	// Configuration options
	public boolean isTimerEnabled();
	public boolean isFlashFormCompileErrorsEnabled();
	public boolean isLineDebuggerEnabled();
	/**
	 * The line-debugger setters, the port getter and the start and restart calls all declare
	 * ServiceException, so callers must handle it.
	 */
	public void setLineDebuggerEnabled (boolean enabled) throws ServiceException;
	public int getLineDebuggerPort() throws ServiceException;
	public void setLineDebuggerPort(int port) throws ServiceException;
	public int getMaxDebuggingSessions();
	public void setMaxDebuggingSessions(int sessions);
	
	public void stopLineDebugger();
	public boolean isLineDebuggerRunning();
	public void startDebugger() throws ServiceException;
	public void restartDebugger() throws ServiceException;

	// Map associated with Line Debugger (RDS)
	public Map getLineDebugSettings();
	public Map getRemoteInspectionSettings();
	public boolean getShowAjaxDebug();
	
	public void storeRemoteInspectionUI()throws ServiceException;
	
	public boolean isPresentinListOfFilesForDebug(String filePath);
	public String getDebugJettyServerIpForFile(String filePath);

    /**
     * Builder sessions are keyed by login id; the same id must be passed to removeCFBuilderSession
     * to drop a session.
     */
    public void addCFBuilderSession(String loginID, CFBuilderSession cfbSession);
    public void removeCFBuilderSession(String loginID);
}
