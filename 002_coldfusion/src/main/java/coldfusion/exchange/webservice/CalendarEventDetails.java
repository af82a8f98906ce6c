/*
 * Plain data holder for one calendar event's details: a store id, subject and location plus five
 * yes/no flags for meeting, recurring, exception, reminder and privacy. Each field has a getter
 * and a setter that only read or assign it, with no checks or conversions, so an unset String
 * stays null and an unset flag stays false.
 */
package coldfusion.exchange.webservice;

public class CalendarEventDetails {

    private String storeId;
    private String subject;
    private String location;
    private boolean meeting;
    private boolean recurring;
    private boolean exception;
    private boolean reminderSet;
    /**
     * The field is named isPrivate, but its accessors are isPrivate() and setPrivate(), so
     * bean-style tools see a property called "private".
     */
    private boolean isPrivate;
    
    public String getStoreId() {
        return storeId;
    }
    public String getSubject() {
        return subject;
    }
    public String getLocation() {
        return location;
    }
    public boolean isMeeting() {
        return meeting;
    }
    public boolean isRecurring() {
        return recurring;
    }
    public boolean isException() {
        return exception;
    }
    public boolean isReminderSet() {
        return reminderSet;
    }
    
    public boolean isPrivate() {
        return isPrivate;
    }
    
    public void setStoreId(String storeId) {
        this.storeId = storeId;
    }
    public void setSubject(String subject) {
        this.subject = subject;
    }
    public void setLocation(String location) {
        this.location = location;
    }
    public void setMeeting(boolean meeting) {
        this.meeting = meeting;
    }
    public void setRecurring(boolean recurring) {
        this.recurring = recurring;
    }
    public void setException(boolean exception) {
        this.exception = exception;
    }
    public void setReminderSet(boolean reminderSet) {
        this.reminderSet = reminderSet;
    }
    public void setPrivate(boolean isPrivate) {
        this.isPrivate = isPrivate;
    }
}
