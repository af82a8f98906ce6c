/*
 * Holds one proposed meeting time with a work-time flag and a quality string, plus a list of
 * Conflict entries added through addConflict. Suggestion collects these objects in its own list.
 */
package coldfusion.exchange.webservice;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;

public class TimeSuggestion {
    private Date meetingTime;
    private boolean workTime;
    private String quality;
    private Collection<Conflict> conflicts = new ArrayList<Conflict>();

    public TimeSuggestion() {
    }

    public Date getMeetingTime() {
        return meetingTime;
    }

    public boolean isWorkTime() {
        return workTime;
    }

    public String getQuality() {
        return quality;
    }

    /**
     * Returns the internal list itself rather than a copy, so callers share and can change its
     * contents.
     */
    public Collection<Conflict> getConflicts() {
        return conflicts;
    }

    public void addConflict(Conflict conflict) {
        this.conflicts.add(conflict);
    }

    public void setMeetingTime(Date meetingTime) {
        this.meetingTime = meetingTime;
    }

    public void setWorkTime(boolean workTime) {
        this.workTime = workTime;
    }

    public void setQuality(String quality) {
        this.quality = quality;
    }
}
