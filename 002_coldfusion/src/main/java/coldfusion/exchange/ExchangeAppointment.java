/*
 * Carries one calendar item as a plain bean: each setter stores its argument as given and each
 * getter returns it, with no checks and no link between fields. Wrapper types such as Boolean and
 * Integer can be null, meaning not set. The primitive fields always hold a value, false or 0 until
 * set. ExchangeMailMeeting extends this class and adds a meeting UID.
 */
package coldfusion.exchange;

import java.util.Date;

/**
 * A calendar item. Times are local; a null field is not set.
 */
public class ExchangeAppointment extends ExchangeAbstractObject {

    private String subject;
    /**
     * The Date is stored by reference, not copied, so a caller that later changes the passed Date
     * also changes this appointment; the same holds for every Date field here.
     */
    private Date startTime;
    private Date endTime;
    /**
     * Boolean so that null can mean not set; isAllDay hands back that null, and unboxing it in a
     * plain if statement throws NullPointerException.
     */
    private Boolean allDay;
    private String location;
    private String organizer;
    /**
     * A primitive, so it cannot be unset: a new appointment reports false here until
     * setIsOrganizer is called.
     */
    private boolean isOrganizer;
    /**
     * Attendee and resource lists are single strings; nothing here splits or checks them.
     */
    private String requiredAttendees;
    private String optionalAttendees;
    private String resources;
    private String sensitivity;
    private String importance;
    private String message;
    private String htmlMessage;
    private String fromId;
    private String toId;
    private String categories;
    /**
     * Integer so that null means no label; any number is accepted.
     */
    private Integer label;
    /**
     * Defaults to 0 and is not derived from startTime and endTime: changing either time leaves
     * duration as it was, and nothing here checks that the three agree.
     */
    private long duration;
    /**
     * Defaults to 0 and accepts any int, negative ones included.
     */
    private int reminderPeriod;
    /**
     * Primitive, so it reads false both when there is no attachment and when it was never set.
     */
    private boolean hasAttachment;
    /**
     * recurring and recurringSeries are separate nullable flags; setting one never changes the
     * other.
     */
    private Boolean recurring;
    private Boolean recurringSeries;
    /**
     * Held by reference as given and null until set.
     */
    private RecurrenceInfo recurrenceInfo;
    /**
     * recurrenceId and recurrenceIdRange are plain strings kept side by side; nothing here parses
     * or pairs them.
     */
    private String recurrenceId;
    private String recurrenceIdRange;
    private String appointmentType;
    private Date lastModified;
    private Date timeReceived;
    private String busyStatus;
    /**
     * The folder id and the folder path are independent fields; setting one does not update the
     * other.
     */
    private String calendarFolderId;
    private String calendarFolderPath;
    /**
     * Stored next to calendarFolderPath as given; no code here splits the path with it.
     */
    private String pathDelimitter;

    public String getSubject() {
        return subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public Date getStartTime() {
        return startTime;
    }

    public void setStartTime(Date startTime) {
        this.startTime = startTime;
    }

    public Date getEndTime() {
        return endTime;
    }

    public void setEndTime(Date endTime) {
        this.endTime = endTime;
    }

    public Boolean isAllDay() {
        return allDay;
    }

    public void setAllDay(Boolean allDay) {
        this.allDay = allDay;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public String getOrganizer() {
        return organizer;
    }

    public void setOrganizer(String organizer) {
        this.organizer = organizer;
    }

    /**
     * Named getIsOrganizer rather than isIsOrganizer, so bean tools see a property called
     * isOrganizer.
     */
    public boolean getIsOrganizer() {
        return isOrganizer;
    }

    public void setIsOrganizer(boolean isOrganizer) {
        this.isOrganizer = isOrganizer;
    }

    public String getRequiredAttendees() {
        return requiredAttendees;
    }

    public void setRequiredAttendees(String requiredAttendees) {
        this.requiredAttendees = requiredAttendees;
    }

    public String getOptionalAttendees() {
        return optionalAttendees;
    }

    public void setOptionalAttendees(String optionalAttendees) {
        this.optionalAttendees = optionalAttendees;
    }

    public String getResources() {
        return resources;
    }

    public void setResources(String resources) {
        this.resources = resources;
    }

    public String getSensitivity() {
        return sensitivity;
    }

    public void setSensitivity(String sensitivity) {
        this.sensitivity = sensitivity;
    }

    public String getImportance() {
        return importance;
    }

    public void setImportance(String importance) {
        this.importance = importance;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getHtmlMessage() {
        return htmlMessage;
    }

    public void setHtmlMessage(String htmlMessage) {
        this.htmlMessage = htmlMessage;
    }

    public String getFromId() {
        return fromId;
    }

    public void setFromId(String fromId) {
        this.fromId = fromId;
    }

    public String getToId() {
        return toId;
    }

    public void setToId(String toId) {
        this.toId = toId;
    }

    public String getCategories() {
        return categories;
    }

    public void setCategories(String categories) {
        this.categories = categories;
    }

    public Integer getLabel() {
        return label;
    }

    public void setLabel(Integer label) {
        this.label = label;
    }

    public long getDuration() {
        return duration;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public int getReminderPeriod() {
        return reminderPeriod;
    }

    public void setReminderPeriod(int reminderPeriod) {
        this.reminderPeriod = reminderPeriod;
    }

    /**
     * The same kind of flag is read through isHasAttachment here but through getHasAttachment in
     * ExchangeContact and ExchangeTask, so code that looks getters up by name must use each
     * class's own spelling.
     */
    public boolean isHasAttachment() {
        return hasAttachment;
    }

    public void setHasAttachment(boolean hasAttachment) {
        this.hasAttachment = hasAttachment;
    }

    /**
     * Returns null when never set; a caller can test it with Boolean.TRUE.equals(...) to avoid
     * unboxing a null.
     */
    public Boolean isRecurring() {
        return recurring;
    }

    public void setRecurring(Boolean recurring) {
        this.recurring = recurring;
    }

    public Boolean isRecurringSeries() {
        return recurringSeries;
    }

    public void setRecurringSeries(Boolean recurringSeries) {
        this.recurringSeries = recurringSeries;
    }

    public RecurrenceInfo getRecurrenceInfo() {
        return recurrenceInfo;
    }

    public void setRecurrenceInfo(RecurrenceInfo recurrenceInfo) {
        this.recurrenceInfo = recurrenceInfo;
    }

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

    public String getAppointmentType() {
        return appointmentType;
    }

    public void setAppointmentType(String appointmentType) {
        this.appointmentType = appointmentType;
    }

    public Date getLastModified() {
        return lastModified;
    }

    public void setLastModified(Date lastModified) {
        this.lastModified = lastModified;
    }

    public Date getTimeReceived() {
        return timeReceived;
    }

    public void setTimeReceived(Date timeReceived) {
        this.timeReceived = timeReceived;
    }

    public String getBusyStatus() {
        return busyStatus;
    }

    public void setBusyStatus(String busyStatus) {
        this.busyStatus = busyStatus;
    }

    public String getCalendarFolderId() {
        return calendarFolderId;
    }

    public void setCalendarFolderId(String calendarFolderId) {
        this.calendarFolderId = calendarFolderId;
    }

    public String getCalendarFolderPath() {
        return calendarFolderPath;
    }

    public void setCalendarFolderPath(String calendarFolderPath) {
        this.calendarFolderPath = calendarFolderPath;
    }

    public String getPathDelimitter() {
        return pathDelimitter;
    }

    public void setPathDelimitter(String pathDelimitter) {
        this.pathDelimitter = pathDelimitter;
    }
}
