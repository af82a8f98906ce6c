/*
 * Carries one task as a plain bean and converts between numeric status codes and status names.
 * Both conversions rest on the STATUS table, where a name's index is its code, so
 * statusIntToString and statusStringToInt round-trip for codes 0 to 4. The status field itself is
 * a free string: setStatus neither calls these methods nor checks the value.
 */
package coldfusion.exchange;

import java.util.Date;

/**
 * A task. status is one of the five task states, priority 0 low, 1 normal, 2 high.
 */
public class ExchangeTask extends ExchangeAbstractObject {

    private String subject;
    private String status;
    /**
     * The setter takes any Integer, not only 0 to 2, and null means not set.
     */
    private Integer priority;
    /**
     * A Float with no range check; null means not set.
     */
    private Float percentComplete;
    private Date startDate;
    private Date dueDate;
    private Date dateCompleted;
    private Date reminderDate;
    /**
     * A nullable Boolean read through getIsReminderSet, which returns null when it was never set.
     */
    private Boolean isReminderSet;
    private Boolean isRecurring;
    private Boolean taskComplete;
    private String teamTask;
    /**
     * actualWork and totalWork are independent Integers; nothing checks that one stays within the
     * other.
     */
    private Integer actualWork;
    private Integer totalWork;
    private String billingInfo;
    private String mileage;
    private String companies;
    private String categories;
    private String message;
    private String htmlMessage;
    /**
     * Primitive, so it reads false until setHasAttachment is called.
     */
    private boolean hasAttachment;
    private Date lastModified;
    private Date timeReceived;

    public String getSubject() {
        return subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public Integer getPriority() {
        return priority;
    }

    public void setPriority(Integer priority) {
        this.priority = priority;
    }

    public Float getPercentComplete() {
        return percentComplete;
    }

    public void setPercentComplete(Float percentComplete) {
        this.percentComplete = percentComplete;
    }

    public Date getStartDate() {
        return startDate;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public Date getDueDate() {
        return dueDate;
    }

    public void setDueDate(Date dueDate) {
        this.dueDate = dueDate;
    }

    public Date getDateCompleted() {
        return dateCompleted;
    }

    public void setDateCompleted(Date dateCompleted) {
        this.dateCompleted = dateCompleted;
    }

    public Date getReminderDate() {
        return reminderDate;
    }

    public void setReminderDate(Date reminderDate) {
        this.reminderDate = reminderDate;
    }

    public Boolean getIsReminderSet() {
        return isReminderSet;
    }

    public void setIsReminderSet(Boolean isReminderSet) {
        this.isReminderSet = isReminderSet;
    }

    public Boolean getIsRecurring() {
        return isRecurring;
    }

    public void setIsRecurring(Boolean isRecurring) {
        this.isRecurring = isRecurring;
    }

    public Boolean getTaskComplete() {
        return taskComplete;
    }

    public void setTaskComplete(Boolean taskComplete) {
        this.taskComplete = taskComplete;
    }

    public String getTeamTask() {
        return teamTask;
    }

    public void setTeamTask(String teamTask) {
        this.teamTask = teamTask;
    }

    public Integer getActualWork() {
        return actualWork;
    }

    public void setActualWork(Integer actualWork) {
        this.actualWork = actualWork;
    }

    public Integer getTotalWork() {
        return totalWork;
    }

    public void setTotalWork(Integer totalWork) {
        this.totalWork = totalWork;
    }

    public String getBillingInfo() {
        return billingInfo;
    }

    public void setBillingInfo(String billingInfo) {
        this.billingInfo = billingInfo;
    }

    public String getMileage() {
        return mileage;
    }

    public void setMileage(String mileage) {
        this.mileage = mileage;
    }

    public String getCompanies() {
        return companies;
    }

    public void setCompanies(String companies) {
        this.companies = companies;
    }

    public String getCategories() {
        return categories;
    }

    public void setCategories(String categories) {
        this.categories = categories;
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

    public boolean getHasAttachment() {
        return hasAttachment;
    }

    public void setHasAttachment(boolean hasAttachment) {
        this.hasAttachment = hasAttachment;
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

    /**
     * Order matters: each name's index is its numeric code, so reordering or inserting entries
     * changes what every stored code means.
     */
    private static final String[] STATUS = { "Not_Started", "In_Progress", "Completed", "Waiting", "Deferred" };

    /** The status name for its code, 0 to 4 (as a string); null for any other value. */
    public static String statusIntToString(String code) {
        try {
            // Surrounding blanks are removed first, so " 2 " gives 2.
            int i = Integer.parseInt(code.trim());
            // For example, "2" gives Completed, while "5" and "-1" fall outside 0 to 4 and give
            // null.
            return i >= 0 && i < STATUS.length ? STATUS[i] : null;
        } catch (RuntimeException e) {
            // A null code throws NullPointerException at trim, and text such as "abc" throws
            // NumberFormatException; both are RuntimeExceptions, so either way the result is null.
            return null;
        }
    }

    /** The code of a status name, matched without case and with blanks read as underscores; -1 if unknown. */
    public static int statusStringToInt(String status) {
        if (status != null) {
            // Each space becomes one underscore, so "in progress" becomes "in_progress" and
            // matches In_Progress for 1, while a double space gives two underscores and matches
            // nothing.
            String s = status.trim().replace(' ', '_');
            // A linear scan of five entries; the first case-insensitive match wins.
            for (int i = 0; i < STATUS.length; i++) {
                if (STATUS[i].equalsIgnoreCase(s)) {
                    return i;
                }
            }
        }
        // Reached for null, for empty text and for any unmatched text such as "Started".
        return -1;
    }

}
