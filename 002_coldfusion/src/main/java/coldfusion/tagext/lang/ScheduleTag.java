/*
 * Implements the cfschedule tag. Setters gather the attributes, then doStartTag gets the
 * CronService from ServiceFactory, checks the mode and publish rules, and dispatches on the action
 * to one doAction method. The update path validates priority, misfire, retry count, file
 * extension, url or handler, dates, interval and cron syntax, then copies every attribute into a
 * ScheduleTagData and passes it to updateTask. The other actions pass task, group and mode
 * straight to the service. Service failures are rethrown as the nested SchedulingException;
 * validation failures use the other nested exception types.
 */
package coldfusion.tagext.lang;

import coldfusion.featurerouter.EFRConstants;
import coldfusion.featurerouter.FeatureRouter;
import coldfusion.runtime.CFPage;
import coldfusion.runtime.ExpressionException;
import coldfusion.runtime.IllegalDateFormatException;
import coldfusion.runtime.NeoException;
import coldfusion.runtime.OleDateTime;
import coldfusion.scheduling.CronTabEntry;
import coldfusion.scheduling.CronUtil;
import coldfusion.scheduling.ScheduleTagData;
import coldfusion.server.CronService;
import coldfusion.server.ServiceException;
import coldfusion.server.ServiceFactory;
import coldfusion.sql.QueryTable;
import coldfusion.tagext.GenericTag;
import coldfusion.tagext.GenericTagPermission;
import coldfusion.tagext.InvalidTagAttributeException;
import coldfusion.tagext.validation.RequiredAttributesException;

import java.security.Permission;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import javax.servlet.jsp.JspException;

public class ScheduleTag extends GenericTag
{
    /**
     * Permission object for the cfschedule tag, handed out by getPermission.
     */
    private static final GenericTagPermission tp = new GenericTagPermission("cfschedule");

    public static final String SERVER = "server";
    public static final String APPLICATION = "application";
    
    /**
     * Defaults to update, so a tag without an action attribute creates or replaces a task.
     */
    protected String action="update";
    protected String task;
    protected String operation="HTTPRequest";
    protected String url;
    protected String file;
    protected String path;
    protected String startDate;
    protected String startTime;
    protected String endDate;
    protected String endTime;
    protected String interval;
    protected String requestTimeOut="";
    protected String password="";
    protected String username="";
    protected String proxyServer="";
    protected String proxyUser="";
    protected String proxyPassword="";
    protected String port="80";
    protected String proxyPort="80";
    protected boolean publish=false;
    protected boolean resolveURL=false;
    protected String group;
    protected String onexception;
    protected String eventhandler;
    protected String oncomplete;
    protected String onmisfire="";
    protected String repeat="-1";
    protected String crontime;
    protected String priority="5";
    protected boolean cluster=false;
    protected boolean overwrite=true;
    protected Object exclude;
    protected String retrycount="3";
    /**
     * Every task operation is scoped by this value; validateMode checks it against MODESET for
     * users who are not admins.
     */
    protected String mode = SERVER;
    
    /**
     * Name of the page attribute that receives the list action's QueryTable; when null, the list
     * is fetched but not stored.
     */
    protected String result = null;
    
    /**
     * Lower-case mode names accepted by validateMode; filled once by the static block below.
     */
    private static final Set<String> MODESET = new HashSet<String>();
    static
    {
    	MODESET.add(APPLICATION);
    	MODESET.add(SERVER);
    }
    public String getResult()
    {
        return result;
    }

    public void setResult(String result)
    {
        this.result = result;
    }

    public String getMode()
    {
        return mode;
    }

    public void setMode(String mode)
    {
        this.mode = mode;
    }

    protected Permission getPermission()
    {
        return tp;
    }
    
    /**
     * Built fresh on each update action and handed to CronService.updateTask.
     */
    protected ScheduleTagData scheduleTagData;

	/**
	 * Treats null and a zero-length string alike; a string of spaces counts as non-empty.
	 */
	private boolean isEmpty(String value)
	{
		return value == null || value.length() == 0;
	}

    public void setAction(String action)
    {
        this.action=action;
    }

    public String getAction()
    {
        return action;
    }

    /**
     * Stores the trimmed task name, so leading and trailing spaces never reach the scheduler.
     */
    public void setTask(String task)
    {
        this.task=task.trim();
    }

    public String getTask()
    {
        return task;
    }

    public void setOperation(String operation)
    {
        this.operation=operation;
    }

    public String getOperation()
    {
        return operation;
    }

    public void setRetrycount(String retrycount)
    {
        this.retrycount=retrycount;
    }

    public String getRetrycount()
    {
        return retrycount;
    }
    
    public void setUrl(String url)
    {
        this.url=url;
    }

    public String getUrl()
    {
        return url;
    }

    public void setFile(String file)
    {
        this.file=file;
    }

    public String getFile()
    {
        return file;
    }

    public void setPath(String path)
    {
        this.path=path;
    }

    public String getPath()
    {
        return path;
    }

    public void setStartDate(String startDate)
    {
        this.startDate=startDate;
    }

    public String getStartDate()
    {
        return startDate;
    }

    public void setStartTime(String startTime)
    {
        this.startTime=startTime;
    }

    public String getStartTime()
    {
        return startTime;
    }

    public void setEndDate(String endDate)
    {
        this.endDate=endDate;
    }

    public String getEndDate()
    {
        return endDate;
    }

    public void setEndTime(String endTime)
    {
        this.endTime=endTime;
    }

    public String getEndTime()
    {
        return endTime;
    }

    public void setInterval(String interval)
    {
        this.interval=interval;
    }

    public String getInterval()
    {
        return interval;
    }

    public void setPublish(boolean publish)
    {
        this.publish=publish;
    }

    public boolean isPublish()
    {
        return publish;
    }

    public void setRequestTimeOut(String requestTimeOut)
    {
        this.requestTimeOut=requestTimeOut;
    }

    public String getRequestTimeOut()
    {
        return requestTimeOut;
    }

    public void setPassword(String password)
    {
        this.password=password;
    }

    protected String getPassword()
    {
        return password;
    }

    public void setUsername(String username)
    {
        this.username=username;
    }
			
    public String getUsername()
    {
        return username;
    }

    public void setProxyServer(String proxyServer)
    {
        this.proxyServer=proxyServer;
    }
		
    public String getProxyServer()
    {
        return proxyServer;
    }
    
    public void setProxyPassword(String proxyPassword)
    {
        this.proxyPassword=proxyPassword;
    }
		
    public String getProxyPassword()
    {
        return proxyPassword;
    }
		
    public void setProxyUser(String proxyUser)
    {
        this.proxyUser=proxyUser;
    }
		
    public String getProxyUser()
    {
        return proxyUser;
    }
		
    public void setResolveURL(boolean resolveURL)
    {
        this.resolveURL=resolveURL;
    }
		
    public boolean isResolveURL()
    {
        return resolveURL;
    }
		
    public void setPort(String port)
    {
        this.port=port;
    }
		
    public String getPort()
    {
        return port;
    }
		
    public void setProxyPort(String proxyPort)
    {
        this.proxyPort=proxyPort;
    }

    public String getProxyPort()
    {
        return proxyPort;
    }

	public String getGroup() {
		return group;
	}
	
	public void setGroup(String group) {
		// Trimmed like the task name, because both are used to look up tasks in the service.
		this.group = group.trim();
	}

	public String getOnexception() {
		return onexception;
	}

	public void setOnexception(String onexception) {
		this.onexception = onexception;
	}

	public String getEventhandler() {
		return eventhandler;
	}

	public void setEventhandler(String eventhandler) {
		this.eventhandler = eventhandler;
	}

	/**
	 * Getter for the oncomplete value; on update that value is passed to ScheduleTagData as its
	 * chained tasks.
	 */
	public String Oncomplete() {
		return oncomplete;
	}

	public void setOncomplete(String onexecute) {
		this.oncomplete = onexecute;
	}

	public String getOnmisfire() {
		return onmisfire;
	}

	public void setOnmisfire(String misfirehandle) {
		// The feature router is told about the call before the value is stored, so every misfire
		// setting goes through it.
		FeatureRouter.getInstance().allowFeature(EFRConstants.scheduler_new_features.intValue(),null); 

		this.onmisfire = misfirehandle;
	}

	public String getRepeat() {
		return repeat;
	}

	public void setRepeat(String repeat) {
		this.repeat = repeat;
	}
	
	public String getCrontime() {

		return crontime;
	}

	public void setCrontime(String crontime) {
		this.crontime = crontime;
	}

	public String getPriority() {
		return priority;
	}

	public void setPriority(String priority) {
		this.priority = priority;
	}

	public boolean isCluster() {
		return cluster;
	}
	
	public void setOverwrite(boolean overwrite) {
		this.overwrite = overwrite;
	}

	public boolean isOverwrite() {
		return overwrite;
	}
	
	public void setCluster(boolean cluster) {
		this.cluster = cluster;
	}

	public Object getExclude() {
		return exclude;
	}

	public void setExclude(Object exclude) {
		this.exclude = exclude;
	}

	/**
	 * Only the fields listed here are set to null; action, mode, group, the handler fields, the
	 * booleans and the other defaults keep their current values.
	 */
	public void release()
    {
        task=null;
        operation=null;
        url=null;
        file=null;
        path=null;
        startDate=null;
        startTime=null;
        endDate=null;
        endTime=null;
        interval=null;
        requestTimeOut=null;
        password=null;
        username=null;
        proxyServer=null;
        port=null;
        proxyPort=null;
        super.release();
    }

    /**
     * Order matters: the service lookup comes first, then the mode check, then the publish check,
     * and only then the action dispatch, so no service call is made when a check fails.
     */
    public int doStartTag() throws JspException
    {
        CronService cronService;

        try {
                cronService = ServiceFactory.getCronService();
                // The logger is fetched here so that a failure in the logging service is wrapped
                // in SchedulingException together with a failure in the cron service lookup.
                ServiceFactory.getLoggingService().getLogger("coldfusion.schedule");
        } catch (Exception ex) {
            ex.printStackTrace();
            throw new SchedulingException(ex);
        }
        // Admin users skip the mode check entirely; any other user must give a mode that
        // validateMode accepts.
        if(!ServiceFactory.getSecurityService().isAdminUser())
        {
        	if(!validateMode())
        		throw new SchedulingModeException(mode);
        }
        // If user specify "publish" to "true", then at least "file" and "path" should be 
        // specified.
        if(publish)
        {
        	// With publish set, both file and path are required; file is checked first, so when
        	// both are missing the error names file.
        	if(isEmpty(file))
        		throw  new RequiredAttributesException("CFSCHEDULE", "file");
        	if(isEmpty(path))
        		throw  new RequiredAttributesException("CFSCHEDULE", "path");
        }

        // Actions are matched without regard to case, so "Update" and "UPDATE" both go to
        // doActionUpdate; any other value raises InvalidTagAttributeException.
        if(action.equalsIgnoreCase("update"))
            doActionUpdate(cronService);
        else if(action.equalsIgnoreCase("delete"))
            doActionDelete(cronService);
        else if(action.equalsIgnoreCase("pause"))
            doActionPause(cronService);
        else if(action.equalsIgnoreCase("resume"))
            doActionResume(cronService);
        else if(action.equalsIgnoreCase("pauseall"))
            doActionPauseall(cronService);
        else if(action.equalsIgnoreCase("resumeall"))
            doActionResumeall(cronService);
        else if(action.equalsIgnoreCase("list"))
            doActionList(cronService);
        else if(action.equalsIgnoreCase("run"))
            doActionRun(cronService);
        else
            throw new InvalidTagAttributeException("CFSCHEDULE", "action", action);

        return 5;
    }
    
    private void doActionList(CronService cronService)
    {
    	try
        {
        	// A null task or group is passed through unchanged, so the service decides how to
        	// filter on it.
        	QueryTable qt = cronService.listTasks(task,group,mode);
        	// The query is stored only when a result name was given; otherwise it is dropped.
        	if(null != result)
        		pageContext.setAttribute(result, qt);
    	}
    	catch(ServiceException ex)
		{
    		throw new SchedulingException(ex);
		}
    }
    private void doActionResumeall(CronService cronService)
    {
    	try
    	{
        	// Passes false as the third argument, whereas a resume action without a task passes
        	// true.
        	cronService.resumeAllTasks(group, mode, false);
    	}
    	catch(ServiceException ex)
		{
    		throw new SchedulingException(ex);
		}
    }

    private void doActionPauseall(CronService cronService)
    {
    	try
    	{
			cronService.pauseAllTasks(group, mode, false);
    	}
    	catch(ServiceException ex)
		{
    		throw new SchedulingException(ex);
		}   	
    }

    private void doActionRun(CronService cronService)
    {
    	try
        {
            // The check is case-insensitive, so "__LIST" is skipped too; a null task makes
            // equalsIgnoreCase throw, and that is wrapped by the catch below.
            if(!task.equalsIgnoreCase("__list"))
                cronService.runCall(task, group, mode);
        }
        catch(Exception ex)
        {   
            throw new SchedulingException(ex);
        }
        catch(Throwable t)
        {
        	throw new SchedulingException(t);
        }
    }
    
    private void doActionResume(CronService cronService)
    {
    	try{
        // A resume with no task resumes all tasks in the group and mode, passing true where the
        // resumeall action passes false.
        if(null == task){
            cronService.resumeAllTasks(group, mode, true);
        }else {
            cronService.resumeTask(task, group, mode);
        }
    	}catch(Exception ex){
    		throw new SchedulingException(ex);
    	}
    }

    private void doActionPause(CronService cronService)
    {
        try {
            // Mirrors doActionResume: with no task, every task in the group and mode is paused
            // with the flag set to true.
            if (null == task) {
                cronService.pauseAllTasks(group, mode, true);
            } else {
                cronService.pauseTask(task, group, mode);
            }
        } catch (Exception ex) {
            throw new SchedulingException(ex);
        }
    }

    private void doActionDelete(CronService cronService)
    {
        try
        {
        	// Task and group go to the service as given; any exception it throws is wrapped.
        	cronService.deleteTask(task, group, mode);
        }
        catch(Exception ex)
        {   
            throw new SchedulingException(ex);
        }
    }

    private void doActionUpdate(CronService cronService)
    {
        Date sdate=null;
        Date edate=null;
        Date stime=null;
        Date etime=null;
        /* first level of validation will be done here directly. Giving the user 
         * message as why exactly is there any error. Applicable for errors which can be
         * done at cfml end. 
         */
        validatePriority();
        validateMisfire();
        validateRetrycount();
        validateFile();
        // Update needs a url or an eventhandler. With a handler, empty onmisfire and onexception
        // default to invokehandler; validateMisfire has already run, so this default is not
        // checked against MISFIREMAP.
        if (CronUtil.stringNullCheck(url) && CronUtil.stringNullCheck(eventhandler)) {
            throw new SchedulingNoUrlHandlerException();
        } else if (!CronUtil.stringNullCheck(eventhandler)) {
            if (CronUtil.stringNullCheck(onmisfire))
                onmisfire = "invokehandler";
            if (CronUtil.stringNullCheck(onexception))
                onexception = "invokehandler";
        }
        // Each date or time is parsed only when given; an absent one stays null and is passed to
        // ScheduleTagData as null.
        if(!isEmpty(startDate))
            sdate=CFPage.ParseDateTime(startDate);
        if(!isEmpty(startTime))
            stime=CFPage.ParseDateTime(startTime);
            
        if(!isEmpty(endDate))
            edate=CFPage.ParseDateTime(endDate);
        if(!isEmpty(endTime))
            etime=CFPage.ParseDateTime(endTime);

        // Validated after the dates, so a date parse error is reported before a bad interval.
        validate_interval(interval);
        	
        // The start date and time are merged only when both were parsed; with only one of them,
        // each is passed on separately.
        if (null != sdate && null != stime)
            CronTabEntry.mergeDates(sdate, stime, false);
        // The cron check runs only when crontime was given; interval-based tasks skip it.
        if(crontime!=null)
        {
        	if(checkCronSyntax())
                throw new SchedulingCrontimeException(crontime);
        }
        
        try {
            // init runs after every setter, so it sees the full set of values; a ServiceException
            // from it is wrapped just like the update failures below.
            scheduleTagData = new ScheduleTagData();
            scheduleTagData.setTask(task);
            scheduleTagData.setGroup(group);
            scheduleTagData.setPublish(publish);
            scheduleTagData.setReqtimeout(requestTimeOut);
            scheduleTagData.setPassword(password);
            scheduleTagData.setUsername(username);
            scheduleTagData.setProxyserver(proxyServer);
            scheduleTagData.setProxyuser(proxyUser);
            scheduleTagData.setProxypassword(proxyPassword);
            scheduleTagData.setResolveUrl(resolveURL);
            scheduleTagData.setPort(port);
            scheduleTagData.setProxyport(proxyPort);
            scheduleTagData.setFile(file);
            scheduleTagData.setPath(path);
            scheduleTagData.setUrl(url);
            scheduleTagData.setEventhandler(eventhandler);
            scheduleTagData.setOnexception(onexception);
            scheduleTagData.setChianedtasks(oncomplete);
            scheduleTagData.setRetrycount(retrycount);
            scheduleTagData.setRepeat(repeat);
            scheduleTagData.setInterval(interval);
            scheduleTagData.setCrontime(crontime);
            scheduleTagData.setMisfire(onmisfire);
            scheduleTagData.setStartdate(sdate);
            scheduleTagData.setStarttime(stime);
            scheduleTagData.setEnddate(edate);
            scheduleTagData.setEndtime(etime);
            scheduleTagData.setPriority(priority);
            scheduleTagData.setExclude(exclude);
            scheduleTagData.setMode(mode);
            scheduleTagData.setClustered(cluster);
            scheduleTagData.setOverwrite(overwrite);
            scheduleTagData.init();
        } catch (ServiceException ex) {
            throw new SchedulingException(ex);
        }
        
        try {
            // Date format, number format and any other failure from updateTask all end up as
            // SchedulingException.
            cronService.updateTask(scheduleTagData);
        } catch (IllegalDateFormatException ex) {
            throw new SchedulingException(ex);
        } catch(java.lang.NumberFormatException ex){
            throw new SchedulingException(ex);
        } catch (Exception ex) {
            throw new SchedulingException(ex);
        }
    }
    
    private void validateFile()
    {
        // No file attribute means there is nothing to check.
        if (null == file || file.length() == 0) {
            return;
        }
        String ext = "";
        try
        {
            // The service returns "true" for an allowed extension; any other string is passed to
            // the exception, and a ServiceException leaves ext not equal to "true", so it also
            // leads to the exception.
            ext = ServiceFactory.getCronService().checkAllowedFileExtensions(file);
        }
        catch(ServiceException e)
        {
        }
        if(!"true".equals(ext))
        	throw new SchedulingInvalidFileExtensionException(ext);
    }

    private void validateMisfire()
    {
    	// An empty onmisfire is allowed here; the eventhandler default may fill it in later.
    	if (null == onmisfire || onmisfire.length() == 0) 
        {
            return;
        }
    	// Valid values are the keys of ScheduleTagData.MISFIREMAP, matched with case.
    	Set<String> misfireset = ScheduleTagData.MISFIREMAP.keySet();
    	if(!misfireset.contains(onmisfire))
    	{
    		// Builds the comma-separated list of valid keys for the error; for keys a and b it
    		// appends "a,b," and then removes the last comma, leaving "a,b".
    		StringBuilder misfires = new StringBuilder();
    		
    		for(String misfire: misfireset)
    		{
    			misfires.append(misfire).append(",");
    		}
    		misfires.deleteCharAt(misfires.length()-1);
    		throw new IncorrectMisfire(onmisfire, misfires.toString());
    	}
    }
    
    private void validatePriority()
    {
        try
        {
            // Any value that parses as an int passes, including negatives; null, an empty string
            // or "high" makes parseInt throw, and that becomes IncorrectPriority.
            Integer.parseInt(priority);
        }
        catch(Exception e)
        {
            throw new IncorrectPriority(priority);
        }
    }

    private void validateRetrycount()
    {
        try
        {
            // Only 0 through 3 are accepted; "4" throws in the try, and "x" throws from parseInt;
            // the catch turns both into IncorrectRetrycount with the same text.
            int count = Integer.parseInt(retrycount);
            if(count < 0 || count > 3)
                throw new IncorrectRetrycount(retrycount);
        }
        catch(Exception e)
        {
            throw new IncorrectRetrycount(retrycount);
        }
    }
    
    /**
     * Non-static inner class, so it can only be created from a ScheduleTag instance; it wraps a
     * cause.
     */
    public class SchedulingException extends NeoException
    {
        SchedulingException(Throwable ex)
        {
            super(ex);
        }
    }
    
    /**
     * A mode that CronUtil.stringNullCheck flags passes; any other mode is lower-cased before the
     * lookup, so "Server" matches server.
     */
    private boolean validateMode()
	{
    	if(!CronUtil.stringNullCheck(mode))
    		return MODESET.contains(mode.toLowerCase());
    	return true;
	}
    	
    /**
     * Static, so the stored mode can be read from the exception without a tag instance.
     */
    public static class SchedulingModeException extends NeoException
    {
        private static final long serialVersionUID = 1L;
        
        public String mode;

        public SchedulingModeException(String mode)
        {
            this.mode = mode;
        }
    }

    public static class SchedulingEventhandlerException extends NeoException
    {
        private static final long serialVersionUID = 1L;
        
        public String eventhandler;

        public SchedulingEventhandlerException(String eventhandler)
        {
            this.eventhandler = eventhandler;
        }
    }

    /**
     * Carries the crontime string that failed checkCronSyntax.
     */
    public static class SchedulingCrontimeException extends NeoException
    {
        private static final long serialVersionUID = 1L;
        
        public String crontime;

        public SchedulingCrontimeException(String crontime)
        {
            this.crontime = crontime;
        }
    }
    
    // thrown when neither url nor eventhandler is given during schedule update
    public class SchedulingNoUrlHandlerException extends ExpressionException {

        SchedulingNoUrlHandlerException() {
        }
    }

    /**
     * Keeps the task name in a public field named Task.
     */
    public class TaskPausedException extends NeoException
    {
        public String Task;
        TaskPausedException(String Task)
        {
            this.Task = Task;
        }
    }

    /**
     * Carries the priority text that failed to parse as an int.
     */
    public class IncorrectPriority extends ExpressionException
    {
        public String priority = null;
        IncorrectPriority(String priority)
        {
            this.priority = priority;
        }
    }
    /**
     * Carries the retry count text that was out of range or not a number.
     */
    public class IncorrectRetrycount extends ExpressionException
    {
        public String rc = null;
        IncorrectRetrycount(String rc)
        {
            this.rc = rc;
        }
    }
    
    /**
     * Carries both the rejected value and the comma-joined valid values built in validateMisfire.
     */
    public class IncorrectMisfire extends ExpressionException
    {
        public String misfire = null,validmisfires=null;
        IncorrectMisfire(String mis,String validmisfires)
        {
            this.misfire = mis;
            this.validmisfires=validmisfires;
        }
    }

    /**
     * Carries whatever checkAllowedFileExtensions returned in place of "true".
     */
    public class SchedulingInvalidFileExtensionException extends ExpressionException
    {
        public String ext = null;
        SchedulingInvalidFileExtensionException(String ext)
        {
            this.ext = ext;
        }
    }

    public class IntervalNotSpecifiedException extends ExpressionException
    {
        IntervalNotSpecifiedException()
        {
        }
    }    
    public class StartPeriodMissingException extends ExpressionException
    {
        StartPeriodMissingException()
        {
        }
    }
    /**
     * Carries the interval text that was neither a keyword nor an int.
     */
    public class IncorrectInterval extends ExpressionException
    {
        public String interval=null;
        IncorrectInterval(String interval)
        {
            this.interval = interval;
        }
    }
    /**
     * Returns true when the expression has the wrong number of fields, which makes the caller
     * throw. "0 0 12 * * ?" splits into 6 fields and is accepted. Splitting on a single space
     * means a double space adds an empty field to the count.
     */
    private boolean checkCronSyntax() {
        return ((crontime.split(" ")).length < 5
                || (crontime.split(" ")).length > 7);

    }


    /**
     * A null interval passes. Daily, weekly, monthly and once are accepted in any case; "3600"
     * passes as a number; "hourly" fails parseInt and raises IncorrectInterval.
     */
    private void validate_interval(String value)
    {
        if(value != null)
       {
           if(!value.equalsIgnoreCase("daily") && !value.equalsIgnoreCase("weekly") && !value.equalsIgnoreCase("monthly") && !value.equalsIgnoreCase("once"))
           {
               try {
                    Integer.parseInt(value);
               } catch (Exception ex) {
                   throw new IncorrectInterval(value);
               }
           }
       }
    }
	/**
	 * Standalone routine that splits a "start to end" string and expands it into a list of daily
	 * Calendar values; the tag's own code does not call it.
	 */
	public static void main(String[] args) {
		ArrayList<Calendar> calendarlist=new ArrayList<Calendar>();
		String excludestr="01/25/11 to 01/29/11";
		// The text before " to " is the start date, and the text after its four characters,
		// trimmed, is the end date.
		int startendindex=excludestr.indexOf(" to ");
		String startdate=excludestr.substring(0,startendindex);
		String enddate=excludestr.substring(startendindex+4).trim();
		
			Date parsedstartdate=OleDateTime.parseCrazyDate(startdate);
			Date parsedenddate=OleDateTime.parseCrazyDate(enddate);
		Calendar cal=Calendar.getInstance(); // intialising the startdate
		cal.setTime(parsedstartdate);
		Calendar cal2=Calendar.getInstance(); // intialising the lastdate
		cal2.setTime(parsedenddate);
		// The first Calendar object itself is added, not a copy; every later entry is a new
		// Calendar.
		Calendar callatest=cal;
		calendarlist.add(callatest); //first date added to the list
		// Each pass copies the latest date, adds one day and appends it; the loop ends once the
		// latest entry is after the end date. With equal start and end dates, the list gets the
		// start, then the next day, and then stops.
		while(!callatest.after(cal2))// until endate is not come yet we need to keep adding the date here
		{
		Calendar cal3=Calendar.getInstance(); //Created a new object
		cal3.setTime(callatest.getTime());// taking value from the previous date
		cal3.add(Calendar.DATE, 1); // incrementing by 1 
		calendarlist.add(cal3); // storing the next date here 
		callatest=cal3; 		// taking the latest copy as the initial copy for the next iteration
		}
		
		}

}
