/*
 * Holds one scheduled task's settings in two forms at once: as typed fields, and as string-keyed
 * entries in the map this class extends, which most setters keep in step. The full constructor
 * copies an attribute map through setAttributes, which ends by calling setup to parse the stored
 * date and time strings. It then builds a Quartz JobDetail in createJob and a Trigger in
 * createTrigger, in that order. createTrigger picks a cron schedule, a single-run simple schedule
 * or a daily time-interval schedule. handleInterval may first turn daily, weekly or monthly
 * intervals into a cron expression. init repeats setup, checks the event handler, marks the task
 * Running and rebuilds the job and trigger.
 */
package coldfusion.scheduling;

import coldfusion.featurerouter.EFRConstants;
import coldfusion.featurerouter.FeatureRouter;
import coldfusion.filter.FusionContext;
import coldfusion.log.CFLogs;
import coldfusion.runtime.Array;
import coldfusion.runtime.AttributeCollection;
import coldfusion.runtime.Cast;
import coldfusion.runtime.MetadataUtils;
import coldfusion.runtime.NeoException;
import coldfusion.runtime.NeoPageContext;
import coldfusion.runtime.OleDateTime;
import coldfusion.runtime.TemplateProxyFactory;
import coldfusion.server.ConfigMap;
import coldfusion.server.ServiceException;
import coldfusion.server.ServiceFactory;
import coldfusion.tagext.lang.ScheduleTag;
import coldfusion.tagext.net.HttpTag;
import coldfusion.util.CaseInsensitiveHashtable;
import coldfusion.util.DateUtils;
import coldfusion.util.PasswordUtils;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.ListIterator;
import java.util.Locale;
import java.util.Map;

import org.quartz.CronScheduleBuilder;
import org.quartz.DailyTimeIntervalScheduleBuilder;
import org.quartz.JobBuilder;
import org.quartz.JobDetail;
import org.quartz.SchedulerException;
import org.quartz.SimpleScheduleBuilder;
import org.quartz.TimeOfDay;
import org.quartz.Trigger;
import org.quartz.TriggerBuilder;
import org.quartz.impl.calendar.AnnualCalendar;

/**
 * Fields and map entries can drift apart when a setter skips a null, so code that reads the map
 * should expect values as last written there, not as currently held in the fields.
 */
public class ScheduleTagData extends ConfigMap
{
    private static final long serialVersionUID = 1L;

    /**
     * Case-insensitive lookup table used only by getMisfireInst; both FIRE_NOW and FIRENOW resolve
     * to 1 and invokehandler to 4.
     */
    public static final Map MISFIREMAP = new CaseInsensitiveHashtable();

    /**
     * password holds the stored form; getHttpTag decrypts it with the cron service's seed, not
     * with the seed field here.
     */
    private String onexception, chianedtasks, eventhandler, eventhandlerrp, port, username, password, proxyport, proxyuser, proxypassword, proxyserver, reqtimeout, seed, file, path, task;
    /**
     * These defaults hold only until setAttributes runs, which assigns group straight from the
     * incoming map, null included; getGroupName and createTrigger fall back to DEFAULT when it is
     * empty.
     */
    private String group = "DEFAULT";    private String retrycount = "3";
    protected boolean _logFlag = false;
    private boolean resolveUrl;
    private boolean publish;
    private String url;
    /**
     * Either a comma-separated String, where each item is one date or a "date to date" range, or
     * an Array of Strings and Dates; excludeDates turns it into a Quartz calendar.
     */
    private Object exclude;

    /**
     * Stays null until createJob has run, through the full constructor or init.
     */
    public JobDetail getJobdetail() {
		return jobdetail;
	}

	public Trigger getTrigger() {
		return trigger;
	}

	/**
	 * trigger stays null when createTrigger returns early because it found nothing to schedule and
	 * marked the task chained.
	 */
	private JobDetail jobdetail;
    private Trigger trigger;

    /**
     * Only the hours, minutes and seconds of this value are read by handleInterval and
     * createDailyTriggerBuilder; the calendar day comes from startdate.
     */
    private Date starttime;

    /**
     * When null, the daily schedule gets no end time of day, and no end instant is merged for the
     * trigger.
     */
    private Date endtime = null;
    /**
     * repeat of -1 means run without limit; interval holds either a count of seconds or one of the
     * words once, daily, weekly or monthly; priority is parsed with Integer.valueOf when the
     * trigger is built.
     */
    private String repeat = "-1", interval, crontime, misfire = "", priority = "5";
    /**
     * Replaced in setAttributes when the map names an application, cleared in application mode,
     * and reset in init.
     */
    private String appname = CronUtil.getServerName();

    private Date startdate, enddate;

    /**
     * clustered chooses which scheduler instance receives the exclusion calendar; chained records
     * whether createTrigger left the task without a trigger.
     */
    private boolean clustered = false;
    private boolean chained = false;
    private String mode = "server";
    /**
     * These two flags live only in the fields and are never mirrored into the map.
     */
    private boolean encrypted = false;
    private boolean proxypasswordencrypted = false;


    public Date getStarttime()
    {
        return starttime;
    }

    /**
     * Mirrors the time as hours without padding, minutes, seconds and AM/PM in the display locale,
     * such as 9:30:00 PM; a null argument clears the field but leaves any earlier start_time entry
     * in place.
     */
    public void setStarttime(Date starttime)
    {
        this.starttime = starttime;
        SimpleDateFormat formatter = null;
        String fout = null;
        if (starttime != null) {
            formatter = new SimpleDateFormat("h:mm:ss a", Locale.getDefault(Locale.Category.DISPLAY));
            fout = formatter.format(starttime);
            put("start_time", fout);
        }
    }

    public Date getEndtime()
    {
        return endtime;
    }

    /**
     * Same pattern as setStarttime: a null end time leaves the previous end_time map entry
     * untouched.
     */
    public void setEndtime(Date endtime)
    {
        this.endtime = endtime;
        SimpleDateFormat formatter = null;
        String fout = null;
        if (endtime != null) {
            formatter = new SimpleDateFormat("h:mm:ss a", Locale.getDefault(Locale.Category.DISPLAY));
            fout = formatter.format(endtime);
            put("end_time", fout);
        }
    }

    public Date getStartdate()
    {
        return startdate;
    }

    /**
     * The date is written as month and day without padding and a four-digit year, using the JVM
     * default locale rather than the display locale used for times.
     */
    public void setStartdate(Date startdate)
    {
        this.startdate = startdate;
        SimpleDateFormat formatter = null;
        String fout = null;
        if (startdate != null) {
            formatter = new SimpleDateFormat("M/d/yyyy");
            fout = formatter.format(startdate);
            put("start_date", fout);
        }
    }

    public Date getEnddate()
    {
        return enddate;
    }

    /**
     * A null end date clears the field but keeps any stored end_date string.
     */
    public void setEnddate(Date enddate)
    {
        this.enddate = enddate;
        SimpleDateFormat formatter = null;
        String fout = null;
        if (enddate != null) {
            formatter = new SimpleDateFormat("M/d/yyyy");
            fout = formatter.format(enddate);
            put("end_date", fout);
        }
    }

    static {
        // Both spellings map to the same value, so callers may use either form.
        MISFIREMAP.put("FIRE_NOW", 1);
        MISFIREMAP.put("FIRENOW", 1);
        MISFIREMAP.put("invokehandler", 4);
    }


    /**
     * Attributes must be applied first: createJob reads task, group, mode and appname, and
     * createTrigger reads the dates that setup parses. Exceptions raised while building the
     * trigger, for bad start or exclude dates, propagate out of the constructor.
     */
    public ScheduleTagData(Map tmap, boolean logFlag, String seed) throws ServiceException {
        _logFlag = logFlag;
        this.seed = seed;
        setAttributes(tmap);
        createJob();
        createTrigger();
    }

    /**
     * Leaves every field at its default; the caller is expected to fill values through setters and
     * then call init to build the job and trigger.
     */
    public ScheduleTagData()
    {
    }




    /**
     * Chooses between three schedule kinds and then applies priority and excluded dates to the
     * trigger it builds. It may instead return without a trigger after marking the task chained.
     */
    private void createTrigger() throws ServiceException
    {
        // With no start date, no start time and no cron expression there is nothing to schedule,
        // so no trigger is built and chained is stored as "true".
        if (null == startdate && null == starttime && CronUtil.stringNullCheck(crontime)) {
            setChained(true);
            return;
        }

        setChained(false);

        // If only one half of the start moment was given, the other half is filled with the
        // current moment, so both are present from here on.
        if (startdate != null && starttime == null) {
            setStarttime(new Date());
        }
        if (startdate == null && starttime != null) {
            setStartdate(new Date());
        }


       
        // The group name is the application name, the CronUtil delimiter and the group; it is
        // upper-cased where the trigger identity is set.
        String groupname = CronUtil.stringNullCheck(group)?"DEFAULT":group;
        String fullgrpname = appname + CronUtil.getTasknameDelimiter() + groupname;



        // The original interval is kept because handleInterval rewrites "once" to "0"; the
        // captured value still says "once" and selects the single-run branch below.
        String inter = interval;
        // Only when no cron expression was given and both start parts exist can a daily, weekly or
        // monthly word become a generated cron expression.
        if (CronUtil.stringNullCheck(crontime) && starttime != null && startdate != null){
            handleInterval();

        }
        // edate stays null without an end date, and a null end passed to endAt leaves the trigger
        // open-ended.
        Date edate = null;
        if(null != enddate){
            edate = CronUtil.getMergedTime(enddate, endtime);
        }

        // Reached with a null start time only when a cron expression was given without any start
        // date or time.
        if (starttime == null) {
            setStarttime(new Date(System.currentTimeMillis()));
        }
        TriggerBuilder<Trigger> triggerbuilder = TriggerBuilder.newTrigger().endAt(edate);

        // set start date/time
        if (null != startdate && null != (CronUtil.getMergedTime(startdate, starttime))) {
            triggerbuilder.startAt(CronUtil.getMergedTime(startdate, starttime));
        } else {
            triggerbuilder.startAt(new Date());
        }

        // Also taken when handleInterval has just produced a cron expression from a daily, weekly
        // or monthly interval.
        if (!CronUtil.stringNullCheck(crontime) && crontime.length() > 0) {
            createCronTriggerBuilder(triggerbuilder, fullgrpname);

        } else if ("once".equalsIgnoreCase(inter)) {
            createNonDailyTriggerBuilder(triggerbuilder, fullgrpname, inter);
        } else{

            // A numeric interval needs both a start time and an interval; if either is missing the
            // task is marked chained and no trigger is built.
            if(null == starttime || null == interval){
                setChained(true);
                return;
            }else if (startdate == null) {
                throw new InvalidStartdateException(); //createDailyTrigger but no start date
            } else {
                createDailyTriggerBuilder(triggerbuilder, fullgrpname);
            }
        }

        // Priority and excluded dates apply to every kind of trigger built above.
        setPriority(triggerbuilder);
        excludeDates(triggerbuilder);


        if (!CronUtil.stringNullCheck(misfire)) {
        }

        // When no start date was set, it is taken back from the built trigger so the map shows the
        // actual start_date.
        trigger = triggerbuilder.build();
        if (startdate == null) {
            setStartdate(trigger.getStartTime());
        }
    }

    /**
     * Only FIRENOW chooses fire-and-proceed on a missed firing; every other value, including the
     * empty default, ignores missed firings. A bad cron expression fails inside
     * CronScheduleBuilder.cronSchedule.
     */
    private void createCronTriggerBuilder(TriggerBuilder<Trigger> triggerbuilder, String fullgrpname) throws ServiceException {
        CronScheduleBuilder schedule = CronScheduleBuilder.cronSchedule(crontime);
        if ( "FIRENOW".equals(misfire)) {
            schedule = schedule.withMisfireHandlingInstructionFireAndProceed();
        } else {
            schedule = schedule.withMisfireHandlingInstructionDoNothing();
        }


        // The trigger's name and group come from the task name and the upper-cased full group, and
        // the job it points to is named the same way.
        triggerbuilder.withIdentity(CronUtil.getTriggername(task), fullgrpname.toUpperCase()).
        forJob(CronUtil.getJobname(task), fullgrpname.toUpperCase()).
      withSchedule(schedule);

    }

    /**
     * Builds a simple repeating schedule; createTrigger calls this only for the "once" interval,
     * which becomes a single firing.
     */
    private void createNonDailyTriggerBuilder(TriggerBuilder<Trigger> triggerbuilder, String fullgrpname, String inter) {

        if (null != enddate && null != endtime) {
            if (!"once".equalsIgnoreCase(inter)) {
                //repeat -1 means run forever
                if (Integer.valueOf(repeat).intValue() <= 0) {
                    repeat = "-1";
                }
            }
        }

        // For a single run, repeat becomes 0 and interval becomes 0, so the schedule fires exactly
        // once.
        if ("once".equalsIgnoreCase(inter)) {
            setRepeat("0");
            interval = "0";
        }

        // interval and repeat must be numeric strings, or Integer.valueOf throws. The default
        // misfire rule, next-with-remaining-count, applies unless one of the names below matches
        // the upper-cased misfire value.
        SimpleScheduleBuilder schedule = SimpleScheduleBuilder.simpleSchedule().withIntervalInSeconds(Integer.valueOf(interval)).withRepeatCount(Integer.valueOf(repeat))
                .withMisfireHandlingInstructionNextWithRemainingCount();
        
        if ("FIRENOW".equals(misfire)) {
            schedule.withMisfireHandlingInstructionFireNow();
        } else if ("NEXT_EXISTING".equals(misfire)) {
            schedule.withMisfireHandlingInstructionNextWithExistingCount();
        } else if ("NEXT_REMAINING".equals(misfire)) {
            schedule.withMisfireHandlingInstructionNextWithRemainingCount();
        } else if ("NOW_EXISTING".equals(misfire)) {
            schedule.withMisfireHandlingInstructionNowWithExistingCount();
        } else if ("NOW_REMAINING".equals(misfire)) {
            schedule.withMisfireHandlingInstructionNowWithRemainingCount();
        }

        triggerbuilder.withIdentity(CronUtil.getTriggername(task), fullgrpname.toUpperCase()).
        forJob(CronUtil.getJobname(task), fullgrpname.toUpperCase()).
      withSchedule(schedule);

        // If no merged start instant is available, the earlier startAt is replaced with the
        // current moment.
        if (null == (CronUtil.getMergedTime(startdate, starttime))) {
            triggerbuilder.startAt(new Date());
        }
    }



    /**
     * Builds a schedule that fires every interval seconds from the start time of day, read in the
     * JVM's local time zone. interval must be a numeric string here.
     */
    private void createDailyTriggerBuilder(TriggerBuilder<Trigger> triggerbuilder, String fullgrpname) {
        TimeOfDay stime = new TimeOfDay(starttime.getHours(),starttime.getMinutes(),starttime.getSeconds());
        TimeOfDay etime = null;
        if(null != endtime){
            etime = new TimeOfDay(endtime.getHours(),endtime.getMinutes(),endtime.getSeconds());
        }

        DailyTimeIntervalScheduleBuilder schedBuilder = DailyTimeIntervalScheduleBuilder.dailyTimeIntervalSchedule().withIntervalInSeconds(Integer.valueOf(interval)).
                startingDailyAt(stime);

        // Same misfire choice as the cron branch: FIRENOW fires and proceeds, and anything else
        // ignores missed firings.
        if ("FIRENOW".equals(misfire))
        {
            schedBuilder = schedBuilder.withMisfireHandlingInstructionFireAndProceed();
        } else {
            schedBuilder = schedBuilder.withMisfireHandlingInstructionDoNothing();
        }



        // Sets a daily cut-off when an end time was given.
        if(null != etime){
            schedBuilder.endingDailyAt(etime);
        }

        // -1 repeats indefinitely
        if(Integer.valueOf(repeat).intValue() != -1) {
            // The count covers the first firing plus the repeats, and it replaces any end time of
            // day set above. For example, a start of 9:00, an interval of 3600 and a repeat of 2
            // give a count of 3, so firings fall at 9:00, 10:00 and 11:00 each day; a repeat of 0
            // gives one firing a day.
            schedBuilder.endingDailyAfterCount(Integer.valueOf(repeat).intValue()+1);
        }


        triggerbuilder.withIdentity(CronUtil.getTriggername(task), fullgrpname.toUpperCase()).
                forJob(CronUtil.getJobname(task), fullgrpname.toUpperCase()).withSchedule(schedBuilder);
    }

    /**
     * priority must be a numeric string; the default is "5".
     */
    private void setPriority(TriggerBuilder triggerbuilder) {
        {
          
            triggerbuilder.withPriority(Integer.valueOf(priority));
        }

    }

    /**
     * Turns the words daily, weekly and monthly into a six-field cron expression that starts with
     * seconds, built from the start time and start date. A numeric interval passes through every
     * branch and is left unchanged.
     */
    private void handleInterval() {
        if (null == interval) {
            return;
        }
        // These time fields come from the deprecated Date getters, so they are local-time values.
        int seconds = starttime.getSeconds();
        int minutes = starttime.getMinutes();
        int hours = starttime.getHours();

        int dayofweek = startdate.getDay() + 1;
        // DayOfWeek
        startdate.getMonth();
        // Day of the month, from 1 to 31, used only by the monthly expression.
        int dayofmonth = startdate.getDate();
        // DayOfMonth
        if (CronUtil.stringNullCheck(interval)) {
            return;
        }

        if (interval.equalsIgnoreCase("weekly")) {
            // Example: a start time of 9:30:00 and interval "weekly" gives "0 30 9 ? * " followed
            // by startdate.getDay() + 1, since cron counts Sunday as 1 while getDay() counts it as 0.
            crontime = seconds + " " + minutes + " " + hours + " ?" + " * " + dayofweek;
        } else if (interval.equalsIgnoreCase("daily")) {
            // A start of 9:30:00 gives "0 30 9 * * ?", which fires every day at that time.
            crontime = seconds + " " + minutes + " " + hours + " * * ?";
        } else if (interval.equalsIgnoreCase("monthly")) {
            // A start date on the 15th at 9:30:00 gives "0 30 9 15 * ?", which fires on that day
            // of every month.
            crontime = seconds + " " + minutes + " " + hours + " " + dayofmonth + " * ?";
        } else if (interval.equalsIgnoreCase("once")) {
            // The rewrite to "0" matters only to later readers of interval; createTrigger still
            // routes on the "once" value it captured earlier.
            setRepeat("0");
            interval = "0";
        }

    }

    /**
     * Builds a Quartz calendar of excluded days from the exclude value and attaches it to the
     * trigger under a per-job name. Any failure while parsing dates is logged and becomes
     * InvalidExcludedateException.
     */
    private void excludeDates(TriggerBuilder triggerbuilder
    ) {
        if (null == exclude) {
            return;
        }

        // A non-blank string or a non-empty array reports use of the newer scheduler features to
        // the FeatureRouter before any parsing.
        if (exclude instanceof String && !((String) exclude).trim().equals("") || exclude instanceof Array && ((Array) exclude).size() > 0) {
            FeatureRouter.getInstance().allowFeature(EFRConstants.scheduler_new_features.intValue(), null);
        }

        // Filled only from Array input; for String input it stays empty, so exclude keeps the
        // caller's original string.
        String excludelist = "";

        try {
            ArrayList<Calendar> calendarlist = new ArrayList<Calendar>();

            if (exclude instanceof String) {
                String excludestr = ((String) exclude).toLowerCase();

                if (CronUtil.stringNullCheck(excludestr)) {
                    return;
                }
                String startdate, enddate;
                // The string was lower-cased so that the " to " separator is found whatever case
                // the caller used; items are split on commas and trimmed before parsing.
                String dateary[] = excludestr.split(",");
                for (String date : dateary) {
                    if (date.toLowerCase().contains(" to ")) {
                        int startendindex = date.indexOf(" to ");
                        startdate = date.substring(0, (startendindex)).trim();
                        enddate = date.substring(startendindex + 4).trim();


                        Date parsedstartdate = OleDateTime.parseCrazyDate(startdate),
                            parsedenddate = OleDateTime.parseCrazyDate(enddate);

                        Calendar cal = Calendar.getInstance();
                        cal.setTime(parsedstartdate);

                        Calendar cal2 = Calendar.getInstance();
                        cal2.setTime(parsedenddate);

                        // A range is expanded one day at a time and includes both ends: a range
                        // from day D to day D+2 adds D, D+1 and D+2. If the end comes before the
                        // start, only the start day is added.
                        calendarlist.add(cal);
                        Calendar cal3;
                        Calendar callatest = cal;
                        while(!callatest.after(cal2)){
                            cal3 = Calendar.getInstance();
                            cal3.setTime(callatest.getTime());
                            cal3.add(Calendar.DATE, 1);
                            if (cal3.after(cal2)) break;
                            calendarlist.add(cal3);
                            callatest = cal3;
                        }

                    } else {

                        Date parseddate = OleDateTime.parseCrazyDate(date.trim());
                        Calendar cal = Calendar.getInstance();
                        cal.setTime(parseddate);
                        calendarlist.add(cal);
                    }
                }
            } else if (exclude instanceof Array) {
                // Strings are trimmed and parsed, and Dates are used as they are; any other
                // element leaves parseddate null, Calendar.setTime then fails, and the outer catch
                // turns that into InvalidExcludedateException.
                Array ary = (Array) exclude;
                ListIterator iter = ary.listIterator();
                while (iter.hasNext()) {
                    Object obj = iter.next();
                    String date = "";
                    Date parseddate = null;
                    if (obj instanceof String) {
                       date = obj.toString().trim();
                        excludelist += date + ",";
                        parseddate = OleDateTime.parseCrazyDate(date);
                    } else if (obj instanceof Date) {
                        parseddate = (Date) obj;
                        excludelist += parseddate.toString() + ",";
                    }

                    Calendar cal = Calendar.getInstance();
                    cal.setTime(parseddate);
                    calendarlist.add(cal);

                }

            }
            // Removes the trailing comma and stores the joined list, so two items A and B become
            // "A,B" and a later rebuild goes through the string branch.
            if (excludelist.length() > 0) {
                excludelist = excludelist.substring(0, excludelist.length() - 1);
                setExclude(excludelist);
            }

            // AnnualCalendar excludes by month and day of month only, so each excluded date is
            // skipped in every year, not just the year it was written with.
            AnnualCalendar excludedates = new AnnualCalendar();

            //   pull back the Calendar objects
            excludedates.setDaysExcluded(calendarlist);
            try {
                // The calendar replaces any earlier one with the same name and updates the
                // triggers that use it. A scheduler error is only logged, and the trigger is then
                // built without the exclusion calendar.
                CronServiceImpl.getSchedulerInstance(clustered).addCalendar(CronUtil.getJobname(task) + "_" + CronUtil.getFullGroupName(group, mode) + "_holidays", excludedates, true, true);
                triggerbuilder.modifiedByCalendar(CronUtil.getJobname(task) + "_" + CronUtil.getFullGroupName(group, mode) + "_holidays");
            } catch (SchedulerException ex) {
                CFLogs.SCHEDULER_LOG.error(ex);
            }
        } catch (Exception ex) {
            CFLogs.SCHEDULER_LOG.error(ex);
            throw new InvalidExcludedateException();
        }

    }

    /**
     * With a cron expression, any misfire other than FIRENOW gives 2; otherwise the value is
     * looked up in MISFIREMAP.
     */
    private int getMisfireInst(String misfire) {

        if (!CronUtil.stringNullCheck(crontime) && !"FIRENOW".equalsIgnoreCase(misfire)) {
            return 2;

        } else {
            return ((Integer) MISFIREMAP.get(misfire)).intValue();
        }
    }

    /**
     * Uses the mode when appname is blank and the application name otherwise. If CronUtil throws,
     * the name is built by hand from appname, the delimiter and the group or DEFAULT; either
     * result is upper-cased.
     */
    public String getFullGroupName() {
        String fullname = "";
        try {
            if (CronUtil.stringNullCheck(appname)) {
                fullname = CronUtil.getFullGroupName(group, mode);
            } else {
                fullname = CronUtil.getFullGroupName(group, appname);
            }
        } catch (Exception e) {
            fullname = appname + CronUtil.getTasknameDelimiter() + getGroupName();
        }

return fullname.toUpperCase();

    }

    public String getGroup()
    {
        return group;
    }

    public String getGroupName()
    {
        return group==null?"DEFAULT":group;
    }

    /**
     * Only null is replaced by DEFAULT; a blank string is stored as given.
     */
    public void setGroup(String group)
    {
        if(null == group){
            group = "DEFAULT";
        }
        put("group", group);
        this.group = group;
    }

    public String getTask()
    {
        return task;
    }

    public void setTask(String task)
    {
        put("task", task);
        this.task = task;
    }

    public String getChianedtasks()
    {
        return chianedtasks;
    }

    /**
     * The chained task names are kept under the map key oncomplete.
     */
    public void setChianedtasks(String onexecute)
    {
        put("oncomplete", onexecute);
        chianedtasks = onexecute;
    }

    public String getPort()
    {
        return port;
    }

    /**
     * The field always takes the new value, but the map is updated only for non-null values, so
     * setting null leaves the old http_port entry. The same pattern holds for the credential,
     * proxy and timeout setters below.
     */
    public void setPort(String httpport)
    {
        port = httpport;
        if (httpport != null) {
            put("http_port", httpport);
        }
    }

    public String getSeed()
    {
        return seed;
    }

    public void setSeed(String seed)
    {
        this.seed = seed;
    }

    public String getFile()
    {
        return file;
    }

    public void setFile(String file)
    {
        put("file", file);
        this.file = file;
    }

    public String getPath()
    {
        return path;
    }

    public void setPath(String path)
    {
        put("path", path);
        this.path = path;
    }

    public String getUsername()
    {
        return username;
    }

    public void setUsername(String username)
    {
        if (username != null) {
            put("username", username);
        }
        this.username = username;
    }

    public String getPassword()
    {
        return password;
    }

    public void setPassword(String password)
    {
        if (password != null) {
            put("password", password);
        }
        this.password = password;
    }

    public String getProxyport()
    {
        return proxyport;
    }

    public void setProxyport(String httpproxyport)
    {
        if (httpproxyport != null) {
            put("http_proxy_port", httpproxyport);
        }
        proxyport = httpproxyport;
    }

    public String getProxyuser()
    {
        return proxyuser;
    }

    public void setProxyuser(String proxyUser)
    {
        if (proxyUser != null) {
            put("proxy_user", proxyUser);
        }
        proxyuser = proxyUser;
    }

    public String getProxypassword()
    {
        return proxypassword;
    }

    public void setProxypassword(String proxyPassword)
    {
        if (proxyPassword != null) {
            put("proxy_password", proxyPassword);
        }
        proxypassword = proxyPassword;
    }

    public String getProxyserver()
    {
        return proxyserver;
    }

    public void setProxyserver(String proxyserver)
    {
        if(proxyserver != null) {
          put("proxy_server", proxyserver);
        }
        this.proxyserver = proxyserver;
    }

    public String getReqtimeout()
    {
        return reqtimeout;
    }

    public void setReqtimeout(String requesttimeout)
    {
        if(requesttimeout != null) {
            put("request_time_out", requesttimeout);
        }
        reqtimeout = requesttimeout;
    }

    public boolean isResolveUrl()
    {
        return resolveUrl;
    }

    public void setResolveUrl(boolean resolveurl)
    {
        this.resolveUrl = resolveurl;
        put("resolveurl", resolveurl);
    }

    public boolean isPublish()
    {
        return publish;
    }

    public void setPublish(boolean publish)
    {
        put("publish", publish);
        this.publish = publish;
    }

    public String getUrl()
    {
        return url;
    }

    public void setUrl(String url)
    {
        put("url", url);
        this.url = url;
    }

    public String getOnexception()
    {
        return onexception;
    }

    public String getMode()
    {
        return mode;
    }


    public void setMode(String mode)
    {
        this.mode = mode;
        put("mode", mode);
    }

    public void setOnexception(String onexception)
    {
        put("onexception", onexception);
        this.onexception = onexception;
    }

    public String getEventhandler()
    {
        return eventhandler;
    }

    public void setEventhandler(String eventhandler)
    {
        put("eventhandler", eventhandler);
        this.eventhandler = eventhandler;
    }

    public String getEventhandlerrp()
    {
        return eventhandlerrp;
    }

    public void setEventhandlerrp(String eventhandlerrp)
    {
        put("eventhandlerrp", eventhandlerrp);
        this.eventhandlerrp = eventhandlerrp;
    }

    /**
     * Copies a string-keyed attribute map into fields and map entries, applying defaults where
     * values are blank. It then calls setup to parse the stored dates. Values read through a
     * String cast must be Strings or null, or a ClassCastException results.
     */
    public void setAttributes(Map map)
    {
    	String str = "";
        task = (String) map.get("task");
        put("task", task);
        url = (String) map.get("url");
        put("url", url);
        file = (String) map.get("file");
        put("file", file);
        path = (String) map.get("path");
        put("path", path);
        publish = Cast._boolean(map.get("publish"));
        put("publish", publish);
        //set start date
        put("start_date", map.get("start_date"));
        //set end date
        str = (String) map.get("end_date");
        if (str != null) {
            put("end_date", str);
        }
        
        //set start time
        put("start_time", map.get("start_time"));
        //set end time
        str = (String) map.get("end_time");
        if (str != null) {
            put("end_time", str);
        }
        interval = (String) map.get("interval");
        put("interval", interval);
        reqtimeout = (String) map.get("request_time_out");
        if (reqtimeout != null) {
            put("request_time_out", reqtimeout);
        }
        password = (String) map.get("password");
        if (password != null) {
            put("password", password);
        }
        username = (String) map.get("username");
        if (username != null) {
            put("username", username);
        }
        proxyserver = (String) map.get("proxy_server");
        if (proxyserver != null) {
            put("proxy_server", proxyserver);
        }
        proxyuser = (String) map.get("proxy_user");
        if (proxyuser != null) {
            put("proxy_user", proxyuser);
        }
        proxypassword = (String) map.get("proxy_password");
        if (proxypassword != null) {
            put("proxy_password", proxypassword);
        }
        resolveUrl = Cast._boolean(map.get("resolveurl"));
        put("resolveurl", resolveUrl);

        // overwrite defaults to true when the map does not mention it.
        if (null == map.get("overwrite")) {
            overwrite = true;
        } else {
            overwrite = Cast._boolean(map.get("overwrite"));
        }
        put("overwrite", overwrite);

        port = (String) map.get("http_port");
        if (port != null) {
            put("http_port", port);
        }
        proxyport = (String)map.get("http_proxy_port");
        if (proxyport!=null) {
            put("http_proxy_port", proxyport);
        }

        str = (String) map.get("last_run");
        if (str != null) {
            put("last_run", str);
        }

        str = (String) map.get("lastfire");
        if (str != null) {
            put("lastfire", str);
        }

        // disabled defaults to false when absent.
        put("disabled", map.get("disabled") == null ? false : map.get("disabled"));

        // The final assignment wins, so the group field ends up equal to the map's raw value, null
        // or blank included, while the map entry receives the same raw value.
        String group = (String) map.get("group");
        if (!CronUtil.stringNullCheck(group)) {
            this.group = group;
        }
        put("group", group);
        this.group = (String) map.get("group");

        // Only a non-blank value replaces the current misfire. setMisfire rewrites fire_now to
        // FIRENOW and upper-cases the field but not the map entry, so next_existing is stored in
        // the map as typed and in the field as NEXT_EXISTING.
        String misfire = (String) map.get("misfire");
        if (!CronUtil.stringNullCheck(misfire)) {
            this.misfire = (String) map.get("misfire");
        }
        setMisfire(this.misfire);

        put("onexception", map.get("onexception"));
        this.onexception = (String) map.get("onexception");
        put("oncomplete", map.get("oncomplete"));
        chianedtasks = (String) map.get("oncomplete");

        // A blank repeat keeps the current value, which defaults to "-1" for unlimited.
        String repeat = (String) map.get("repeat");

        if (!CronUtil.stringNullCheck(repeat)) {
            this.repeat = (String) map.get("repeat");
        }
        put("repeat", this.repeat);

        put("crontime", map.get("crontime"));
        crontime = (String) map.get("crontime");
        String retrycount = (String) map.get("retrycount");

        if (!CronUtil.stringNullCheck(retrycount)) {
            this.retrycount = (String) map.get("retrycount");
        }
        put("retrycount", this.retrycount);

        put("eventhandler", map.get("eventhandler"));
        eventhandler = (String) map.get("eventhandler");

        put("eventhandlerrp", map.get("eventhandlerrp"));
        eventhandlerrp = (String) map.get("eventhandlerrp");

        String priority = (String) map.get("priority");
        if (!CronUtil.stringNullCheck(priority)) {
            this.priority = (String) map.get("priority");
        }
        put("priority", this.priority);

        // status stays at NOT_STARTED, the string "0", unless the map supplies one.
        String status = (String) map.get("status");
        if (!CronUtil.stringNullCheck(status)) {
            this.status = (String) map.get("status");
        }
        put("status", this.status);


        put("exclude", map.get("exclude"));
        exclude = map.get("exclude");

        String mode = (String) map.get("mode");
        if (!CronUtil.stringNullCheck(mode)) {
            this.mode = (String) map.get("mode");
        }
        put("mode", this.mode);

        // A given application name is used as is; with none, application mode clears it to "",
        // which makes createJob group by mode, while server mode keeps the server name default.
        String appname = (String) map.get("appname");
        if (!CronUtil.stringNullCheck(appname)) {
            this.appname = (String) map.get("appname");
            put("appname", this.appname);
        } else {
            if (this.mode.equalsIgnoreCase("application")) {
                this.appname = "";
                put("appname", "");
            }
        }

        // setup must run last, because it parses the date and time strings stored just above.
        setup();
    }

    public Object getExclude() {
        return exclude;
    }

    public void setExclude(Object exclude) {
        this.exclude = exclude;
        put("exclude", exclude);
    }

    public String getRepeat()
    {
        return repeat;
    }

    public void setRepeat(String repeat)
    {
        put("repeat", repeat);
        this.repeat = repeat;
    }

    public String getInterval()
    {
        return interval;
    }

    public void setInterval(String interval)
    {
        put("interval", interval);
        this.interval = interval;
    }

    public String getCrontime()
    {
        return crontime;
    }

    public void setCrontime(String crontime)
    {
        put("crontime", crontime);
        this.crontime = crontime;
    }

    public String getMisfire()
    {
        return misfire;
    }

    /**
     * misfire must not be null, since the field is upper-cased; setAttributes always passes at
     * least the empty default.
     */
    public void setMisfire(String misfire)
    {
        if ("fire_now".equalsIgnoreCase(misfire)) {
            misfire = "FIRENOW";
        }
        put("misfire", misfire);
        this.misfire = misfire.toUpperCase();
    }

    public String getPriority()
    {
        return priority;
    }

    public void setPriority(String priority)
    {
        put("priority", priority);
        this.priority = priority;
    }

    /**
     * Turns the stored date and time strings back into Date fields. End values are parsed only
     * when present, and start values only when non-blank, with a locale-specific parse as a
     * fallback.
     */
    public void setup()
    {
        String str = (String) get("end_date");

        if (str != null) {
            enddate = DateUtils.parseDateTime(str);
        }

        str = (String) get("end_time");
        if (str != null) {
            endtime = DateUtils.parseDateTime(str);
        }

        str = (String) get("start_date");
        if (!CronUtil.stringNullCheck(str))
             try {
                 startdate = DateUtils.parseDateTime(str);
             } catch (Exception e) {
                 startdate = DateUtils.parseDateTime(str, Locale.getDefault());
             }

        str = (String) get("start_time");
        if (!CronUtil.stringNullCheck(str)){
               try {
                   starttime = DateUtils.parseDateTime(str);
               } catch (Exception e) {
                   starttime = DateUtils.parseDateTime(str, Locale.getDefault());
               }
        }

        // Concatenating with "" turns a missing interval into the string "null", which is why that
        // word is checked below.
        str = get("interval") + "";

        if (str.equalsIgnoreCase("once")) {
        }
        // An interval with no start at all makes the task start now, and both values are mirrored
        // into the map.
        if (!str.equalsIgnoreCase("null") && str.length() > 0
                && startdate == null && starttime == null) {
                startdate = new Date();
                starttime = new Date();
                setStartdate(startdate);
                setStarttime(starttime);
        }

        // The publish entry must hold a Boolean, as setAttributes and setPublish store it; a
        // missing entry cannot be unboxed into the field.
        publish = (Boolean) get("publish");
    }

    /**
     * Builds an HTTP request for the task URL, or returns null when no URL is set. port and
     * proxyport must be numeric strings, or Integer.parseInt throws.
     */
    public HttpTag getHttpTag()
    {
        String url = this.url;
        if (url != null && !"".equals(url)) {
            // The timeout is appended as a query parameter, joined with & when a ? appears after
            // the first character: page.cfm?a=1 with timeout 30 becomes
            // page.cfm?a=1&RequestTimeout=30.
            if (!isEmpty(reqtimeout))
                if (url.indexOf('?') > 0)
                    url = url + "&RequestTimeout=" + reqtimeout;
                else
                    url = url + "?RequestTimeout=" + reqtimeout;
            HttpTag http = new HttpTag(url);
            http.setResolveurl(resolveUrl);
            http.setUseragent("CFSCHEDULE");
            if (!isEmpty(port)) {
                http.setPort(Integer.parseInt(port));
            }
            if (!isEmpty(username)) {
                http.setUsername(username);
            }
            if (!isEmpty(password)) {
                // The stored password is decrypted with the cron service's seed before it is
                // handed to the request.
                String p = PasswordUtils.decryptPassword(password, ((CronServiceImpl)ServiceFactory.getCronService()).getSeed());
                http.setPassword(p);
                
            }
            if (!isEmpty(proxyport))
                http.setProxyport(Integer.parseInt(proxyport));
            if (!isEmpty(proxyserver))
                http.setProxyserver(proxyserver);
            if (!isEmpty(reqtimeout))
                http.setTimeout(Cast._int(reqtimeout));
            http.disableDeflate();

            
            return http;
        } else {
            return null;
        }
    }


    private boolean isEmpty(String s)
    {
        return s == null || s.length() == 0;
    }

    public void setRetrycount(String retrycount) {
        put("retrycount",retrycount);
        this.retrycount = retrycount;
    }

    public String getRetrycount() {
        return retrycount;
    }



    /**
     * Status values: NOT_STARTED is the default set in setAttributes, and ACTIVE is set by init.
     */
    private String status = NOT_STARTED;
    public static final String NOT_STARTED  = "0";
    public static final String PAUSED = "Paused";
    public static final String FINISHED = "Expired";
    public static final String RESUMED = "Resumed";
    public static final String ACTIVE = "Running";

    private static final String REPEAT = "repeat";
    private static final String ONMISFIRE = "misfire";
    private static final String ONCOMPLETE = "oncomplete";
    private static final String RETRYCOUNT = "retrycount";
    private static final String STATUS = "status";
    private static final String APPNAME = "appname";
    private static final String MODE = "mode";


    /**
     * The map always gets a String, so a null status is stored as "null".
     */
    public void setStatus(String status) {
        this.status = status;
        put("status",status+"");
    }

    public String getStatus() {
        return status;
    }



    /**
     * Both flags are mirrored as the strings "true" and "false", not as Booleans.
     */
    public void setClustered(boolean clustered) {
        this.clustered = clustered;
        put("clustered", clustered+"");

    }

    public void setChained(boolean chained) {
        this.chained = chained;
        put("chained", chained+"");

    }


    public boolean isClustered() {
        return clustered;
    }

    public boolean isChained() {
        return chained;
    }

    public void setAppname(String appname) {
        this.appname = appname;
        put("appname",appname+"");
    }

    public String getAppname() {
        return appname;
    }


    public void init() throws ServiceException
    {
        init(true);
    }
    /**
     * Recomputes appname, reparses dates, checks the event handler, marks the task Running and
     * rebuilds the job and trigger. The status is set before the builders run, so it reads Running
     * even if trigger creation throws.
     */
    public void init(boolean validateEventHandler) throws ServiceException
    {

        // Server mode, or having no current application, makes the task belong to the server name.
        String appname = CronUtil.getApplicationName();
        if (null == appname || "server".equalsIgnoreCase(mode)) {
            appname = CronUtil.getServerName();
        }
        this.appname = appname;
        put("appname", appname);

        setup();

        // The flag is inverted because validateEventhandler takes an ignore-errors switch: init()
        // passes true here, so a bad handler throws.
        validateEventhandler(!validateEventHandler);

        setStatus(ScheduleTagData.ACTIVE);
        createJob();
        createTrigger();


    }




    /**
     * The job runs CronTask, is kept when no trigger refers to it, and asks for re-execution after
     * a scheduler crash. Its group uses the mode when appname is blank and the application name
     * otherwise.
     */
    private void createJob()
    {
        if (CronUtil.stringNullCheck(appname)) {

            jobdetail = JobBuilder.newJob(CronTask.class).withIdentity(CronUtil.getJobname(task), CronUtil.getFullGroupName(group, mode)).storeDurably(true).requestRecovery(true).build();
            } else {

                jobdetail = JobBuilder.newJob(CronTask.class).withIdentity(CronUtil.getJobname(task), CronUtil.getFullGroupName(group,appname)).storeDurably(true).requestRecovery(true).build();

            }
    }


    /**
     * Resolves the handler path against the current request's page context and checks that the
     * component implements cfide.scheduler.ITaskEventHandler. The path as given is kept in
     * eventhandlerrp before the field is replaced with the absolute file path.
     */
    public void validateEventhandler(boolean ignoreError) {

        if (null == eventhandler || "".equals(eventhandler)) {
            return;
        }

        setEventhandlerrp(eventhandler);
        FusionContext fusionContext = FusionContext.getCurrent();
        NeoPageContext pageContext = fusionContext.pageContext;
        AttributeCollection metaData = null;
        String cfc = eventhandler;
        try {
          File cfcFile = TemplateProxyFactory.getResolvedFile(eventhandler, pageContext);
          eventhandler = cfcFile.getAbsolutePath();
          setEventhandler(eventhandler);
          metaData = (AttributeCollection)MetadataUtils.getComponentMetadata(new File(eventhandler), pageContext, eventhandler, true);
        } catch (Throwable t) {
        	// Resolution or metadata failure either throws with the path as given or silently
        	// returns, leaving eventhandlerrp already updated.
        	if (!ignoreError)
        		throw(new SchedulingEventhandlerNofileException(cfc));
        	else return;
        }

        // IMPLEMENTS may come back as a String, matched case-insensitively as a substring, or as a
        // collection checked by key.
        Object implement = metaData.get("IMPLEMENTS");
        boolean isImplemented = false;

        if (null != implement) {
          if (implement instanceof String) {
            if (((String)implement).toLowerCase().indexOf("cfide.scheduler.ITaskEventHandler".toLowerCase()) >= 0)
              isImplemented = true;
          } else if (implement instanceof AttributeCollection) {
            isImplemented = ((AttributeCollection)implement).containsKey("cfide.scheduler.ITaskEventHandler");
          }
        }
        if((!isImplemented) && !ignoreError){

          throw new ScheduleTag.SchedulingEventhandlerException(cfc);


        }

      }
    private java.util.Date lastfire;
    private java.util.Date nextfire;

    /**
     * Stored in the map as month/day/four-digit year and a 12-hour time; a null leaves the
     * previous lastfire entry in place.
     */
    public void setLastfire(java.util.Date lastfire) {
        this.lastfire = lastfire;
        SimpleDateFormat formatter = null;
        String fout = null;
        if (lastfire != null) {
            formatter = new SimpleDateFormat("M/d/yyyy h:mm:ss a");
            fout = formatter.format(lastfire);
            put("lastfire", fout);
        }
    }

    public java.util.Date getLastfire() {
        return lastfire;
    }

    /**
     * Unlike setLastfire, a null here removes the nextfire entry from the map.
     */
    public void setNextfire(java.util.Date nextfire) {
        this.nextfire = nextfire;
        SimpleDateFormat formatter = null;
        String fout = null;
        if (nextfire != null) {
            formatter = new SimpleDateFormat("M/d/yyyy h:mm:ss a");
            fout = formatter.format(nextfire);
            put("nextfire", fout);
        }
        else
          remove("nextfire");
    }

    public java.util.Date getNextfire() {
        return nextfire;
    }

    public void setEncrypted(boolean encrypted) {
        this.encrypted = encrypted;
    }

    public boolean isEncrypted() {
        return encrypted;
    }

    public boolean isProxypasswordencrypted() {
        return proxypasswordencrypted;
    }

    public void setProxypasswordencrypted(boolean proxypasswordencrypted) {
        this.proxypasswordencrypted = proxypasswordencrypted;
    }


    /**
     * Raised by excludeDates when any exclude entry cannot be parsed.
     */
    public static class InvalidExcludedateException extends NeoException
    {
        private static final long serialVersionUID = 1L;

    }

    /**
     * Raised by createTrigger when a numeric-interval schedule has no start date.
     */
    public static class InvalidStartdateException extends NeoException
    {
        private static final long serialVersionUID = 1L;

    }


    /**
     * Carries the handler path as the caller wrote it, before any resolution.
     */
    public static class SchedulingEventhandlerNofileException extends NeoException
    {

        private static final long serialVersionUID = 1L;

        public String eventhandler;

        public SchedulingEventhandlerNofileException(
            String eventhandler) {
             super();
             this.eventhandler = eventhandler;
         }
        }
    private String remainingCount;

    /**
     * Stored in the map exactly as given, null included.
     */
    public void setRemainingCount(String remainingCount) {
        this.remainingCount = remainingCount;
        put("remainingCount", remainingCount);
    }

    public String getRemainingCount() {
        return remainingCount;
    }

    /**
     * setAttributes stores a Boolean under overwrite, while this setter stores the string "true"
     * or "false".
     */
    private boolean overwrite = true;
    public void setOverwrite(boolean overwrite) {
        this.overwrite = overwrite;
        put("overwrite", overwrite+"");
    }

    public Boolean getOverwrite() {
        return overwrite;
    }

}
