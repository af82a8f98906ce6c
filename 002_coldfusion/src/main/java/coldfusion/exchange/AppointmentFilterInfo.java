/*
 * Carries the criteria for an appointment search as a serializable bean of independent get/set
 * pairs, with no checks or logic between fields. Every instance field but maxRows starts null.
 * Setters that take a primitive boolean or int for a wrapper field box it, so for those fields a
 * null from the getter shows the setter was never called, rather than meaning false or zero. Dates
 * come in from/to pairs that bound the start time, end time and last-modified date.
 */
package coldfusion.exchange;

import java.io.Serializable;
import java.util.Date;

public class AppointmentFilterInfo implements Serializable
{

    /**
     * Fixed version number for Java serialization; changing it makes instances serialized before
     * the change fail to load.
     */
    private static final long serialVersionUID = 1L;
    /**
     * The Date setters store the caller's object itself, so changing that Date afterwards changes
     * the filter.
     */
    private Date    fromStartTime        = null;
	private Date    toStartTime          = null;
	private Date    fromEndTime          = null;
	private Date    toEndTime            = null;
	private Boolean isAllDay             = null;
	private String  sensitivity          = null;
	private Boolean hasAttachment        = null;
	private String  location             = null;
	private String  organizer            = null;
	/**
	 * Attendee, organizer and resource criteria are each kept as a single String, with no
	 * splitting done here.
	 */
	private String  resources            = null;
	private String  requiredAttendees    = null;
	private String  optionalAttendees    = null;
	/**
	 * A row limit of 100 applies when setMaxRows is never called; setMaxRows takes any int without
	 * a range check.
	 */
	private int     maxRows              = 100;
	private String  subject              = null;
	private String  importance           = null;
	private Boolean isPrivate            = null;
	private String  uids                 = null;
	/**
	 * appStateFlags, recurringSeries and duration are Integer so that null can mean not set; their
	 * setters accept only int, so once set they cannot go back to null.
	 */
	private Integer appStateFlags        = null;
	private Integer recurringSeries      = null;
	private String  href                 = null;
	private String  message              = null;
	private String  fromId               = null;
	private Integer duration             = null;
	private String  categories           = null;
	private Integer label = null;
	private Date fromLastModifiedDate = null;
	private Date toLastModifiedDate = null;
	private String recurrenceId = null;
	private String recurrenceIdRange = null;
	private String calendarFolderPath = null;
	private String calendarFolderId = null;
	private String pathDelimiter = null;
	
	public String getRecurrenceId() {
		return recurrenceId;
	}

	public void setRecurrenceId(String recurrenceId) {
		this.recurrenceId = recurrenceId;
	}

	public String getRecurrenceIdRange() {
		return recurrenceIdRange;
	}

	public void setRecurrenceIdRange(String recurrenceIdRange) {
		this.recurrenceIdRange = recurrenceIdRange;
	}

	public Date getToLastModifiedDate() {
		return toLastModifiedDate;
	}

	/**
	 * Upper bound of the last-modified range; nothing here checks that it comes after the lower
	 * bound.
	 */
	public void setToLastModifiedDate(Date toLastModifiedDate) {
		this.toLastModifiedDate = toLastModifiedDate;
	}

	public Date getFromLastModifiedDate() {
		return fromLastModifiedDate;
	}

	public void setFromLastModifiedDate(Date fromLastModifiedDate) {
		this.fromLastModifiedDate = fromLastModifiedDate;
	}

	public Integer getDuration()
	{
		return this.duration;
	}

	public void setDuration(int duration)
	{
		// Boxes the int, so getDuration returns null until this is called.
		this.duration = new Integer(duration);
	}

	public String getFromId()
	{
		return this.fromId;
	}

	public void setFromId(String fromId)
	{
		this.fromId = fromId;
	}

	public String getMessage()
	{
		return this.message;
	}

	public void setMessage(String message)
	{
		this.message = message;
	}

	public String getHref()
	{
		return this.href;
	}

	public void setHref(String href)
	{
		this.href = href;
	}

	public Integer getAppStateFlags()
	{
		return this.appStateFlags;
	}

	public Integer getRecurringSeries()
	{
		return this.recurringSeries;
	}

	/**
	 * Boxes into appStateFlags; getAppStateFlags returns null before the first call.
	 */
	public void setAppStateFlags(int appStateFlags)
	{
		this.appStateFlags =new Integer(appStateFlags);
	}

	public void setRecurringSeries(int recurring)
	{
		// Stores into recurringSeries even though the parameter is named recurring.
		this.recurringSeries = new Integer(recurring);
	}

	public String getUids()
	{
		return this.uids;
	}

	public void setUids(String uids)
	{
		this.uids = uids;
	}

	public Boolean getIsPrivate()
	{
		return this.isPrivate;
	}

	public void setIsPrivate(boolean isPrivate)
	{
		// Maps the primitive onto the shared Boolean constants; false is stored as Boolean.FALSE,
		// which is distinct from the null of an unset criterion.
		this.isPrivate = isPrivate ? Boolean.TRUE : Boolean.FALSE;
	}

	public String getImportance()
	{
		return this.importance;
	}

	public void setImportance(String importance)
	{
		this.importance = importance;
	}

	public String getSubject()
	{
		return this.subject;
	}

	public void setSubject(String subject)
	{
		this.subject = subject;
	}

	/**
	 * Returns a plain int, since maxRows always has a value.
	 */
	public int getMaxRows()
	{
		return this.maxRows;
	}

	public void setMaxRows(int maxRows)
	{
		this.maxRows = maxRows;
	}

	public Date getFromEndTime()
	{
		return this.fromEndTime;
	}
	public void setFromEndTime(Date fromEndTime)
	{
		this.fromEndTime = fromEndTime;
	}
	public Date getFromStartTime()
	{
		return this.fromStartTime;
	}
	public void setFromStartTime(Date fromStarttime)
	{
		this.fromStartTime = fromStarttime;
	}
	public Boolean getHasAttachment()
	{
		return this.hasAttachment;
	}
	public void setHasAttachment(boolean hasAttachment)
	{
		// Same boxing as setIsPrivate, so getHasAttachment stays null until this is called.
		this.hasAttachment = hasAttachment ? Boolean.TRUE : Boolean.FALSE;
	}
	public Boolean getIsAllDay()
	{
		return this.isAllDay;
	}
	public void setIsAllDay(boolean isAllDay)
	{
		this.isAllDay = isAllDay ? Boolean.TRUE : Boolean.FALSE;
	}
	public String getLocation()
	{
		return this.location;
	}
	public void setLocation(String location)
	{
		this.location = location;
	}
	public String getOptionalAttendees()
	{
		return this.optionalAttendees;
	}
	public void setOptionalAttendees(String optionalAttendees)
	{
		this.optionalAttendees = optionalAttendees;
	}
	public String getOrganizer()
	{
		return this.organizer;
	}
	public void setOrganizer(String organizer)
	{
		this.organizer = organizer;
	}
	public String getRequiredAttendees()
	{
		return this.requiredAttendees;
	}
	public void setRequiredAttendees(String requiredAttendees)
	{
		this.requiredAttendees = requiredAttendees;
	}
	public String getResources()
	{
		return this.resources;
	}
	public void setResources(String resources)
	{
		this.resources = resources;
	}
	public String getSensitivity()
	{
		return this.sensitivity;
	}
	public void setSensitivity(String sensitivity)
	{
		this.sensitivity = sensitivity;
	}
	public Date getToEndTime()
	{
		return this.toEndTime;
	}
	public void setToEndTime(Date toEndTime)
	{
		this.toEndTime = toEndTime;
	}
	public Date getToStartTime()
	{
		return this.toStartTime;
	}
	public void setToStartTime(Date toStartTime)
	{
		this.toStartTime = toStartTime;
	}

	/**
	 * @return the categories
	 */
	public String getCategories() {
		return categories;
	}

	/**
	 * @param categories the categories to set
	 */
	public void setCategories(String categories) {
		this.categories = categories;
	}

	/**
	 * @return the label
	 */
	public Integer getLabel() {
		return label;
	}

	/**
	 * @param label the label to set
	 */
	public void setLabel(Integer label) {
		// Unlike the int setters above, this takes an Integer and so can clear the label back to
		// null.
		this.label = label;
	}

	public String getCalendarFolderPath() {
		return calendarFolderPath;
	}

	public void setCalendarFolderPath(String calendarFolderPath) {
		this.calendarFolderPath = calendarFolderPath;
	}

	public String getCalendarFolderId() {
		return calendarFolderId;
	}

	public void setCalendarFolderId(String calendarFolderId) {
		this.calendarFolderId = calendarFolderId;
	}

	/**
	 * Accessor pair for the pathDelimiter field.
	 */
	public String getPathDelimitter() {
		return pathDelimiter;
	}

	public void setPathDelimitter(String pathDelimitter) {
		this.pathDelimiter = pathDelimitter;
	}
}
