/*
 * Holds one suggested day as a date and a quality string, together with a list of TimeSuggestion
 * entries that addTimeSuggestion fills one at a time.
 */
package coldfusion.exchange.webservice;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;

public class Suggestion {
    private Date date;
    private String quality;

    private Collection<TimeSuggestion> timeSuggestions = new ArrayList<TimeSuggestion>();

    public Suggestion() {
    }

    public Date getDate() {
        return date;
    }

    public String getQuality() {
        return quality;
    }

    /**
     * Returns the internal list itself, so changes made through it affect this object.
     */
    public Collection<TimeSuggestion> getTimeSuggestions() {
        return timeSuggestions;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public void setQuality(String quality) {
        this.quality = quality;
    }

    public void addTimeSuggestion(TimeSuggestion timeSuggestion) {
        this.timeSuggestions.add(timeSuggestion);
    }
}
