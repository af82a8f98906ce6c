/*
 * A serializable bean for a user's working days, start and end minutes, and time zone.
 */
package coldfusion.exchange.webservice;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;

/**
 * The working hours of a mailbox user: the working days, and start and end as minutes after
 * midnight in the user's time zone.
 */
public class WorkingHours implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Days accumulate in the order they are added, duplicates kept; getDaysOfTheWeek hands out
     * this same collection, so changes made through it show here.
     */
    private final Collection<String> daysOfTheWeek = new ArrayList<String>();
    /**
     * Both times are 0 until set; e.g. 9:00 to 17:30 is 540 and 1050. The setters accept any long.
     */
    private long startTime;
    private long endTime;
    private CFTimeZone timeZone;

    public void addDayOfTheWeek(String day) {
        daysOfTheWeek.add(day);
    }

    public Collection<String> getDaysOfTheWeek() {
        return daysOfTheWeek;
    }

    public long getStartTime() {
        return startTime;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public long getEndTime() {
        return endTime;
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }

    public CFTimeZone getTimeZone() {
        return timeZone;
    }

    public void setTimeZone(CFTimeZone timeZone) {
        this.timeZone = timeZone;
    }
}
