/*
 * Holds an appointment's repeat rule in plain fields that the set methods fill in groups. Each set
 * method picks the pattern or range type and writes only the fields that type reads, so the
 * getters still return values from earlier calls for fields the current type ignores. The two
 * static validateRecurrenceStartDate methods share firstOccurrence, which moves a start date
 * forward onto the day that a relative monthly or yearly rule names and keeps its time of day.
 */
package coldfusion.exchange;

import java.io.Serializable;
import java.util.Calendar;
import java.util.Date;

/**
 * The repeat rule of an appointment. Pattern types: 1 daily, 2 weekly, 3 monthly, 4 yearly.
 * Range types: 1 no end, 2 ends after a count, 3 ends on a date. Week days are the codes MO..SU
 * (comma separated for weekly rules); the week of a relative rule is 1 to 4, or 5 for the last.
 */
public class RecurrenceInfo implements Serializable {

    private static final long serialVersionUID = 1L;
    /**
     * Ordered so that index plus one equals Calendar's DAY_OF_WEEK value, Sunday being 1 and
     * Saturday 7, which firstOccurrence relies on.
     */
    private static final String[] DAY_CODES = { "SU", "MO", "TU", "WE", "TH", "FR", "SA" };

    private int recurrencePatternType;
    /**
     * Starts as 1 (no end), so a rule whose range is never set repeats without end.
     */
    private int recurrenceRangeType = 1;
    private boolean everyWeekday;
    private int everyNumDays = 1;
    private int everyNumWeeks = 1;
    private int everyNumMonths = 1;
    /**
     * Shared by two kinds of rule: the weekly rule stores a comma list here, while relative
     * monthly and yearly rules store a single day code.
     */
    private String recurrenceWeekDays;
    /**
     * A null value marks a monthly or yearly rule as tied to the start date's day rather than to a
     * week, which is why the date-based setters clear it.
     */
    private String recurrenceWeek;
    private int recurranceMonth;
    private Integer endRecurrenceAfterCount;
    private Date endRecurrenceByDate;

    public void setDailyRecurrence(int everyNumDays) {
        this.recurrencePatternType = 1;
        this.everyWeekday = false;
        this.everyNumDays = everyNumDays;
    }

    public void setRecurrenceEveryWeekDay() {
        this.recurrencePatternType = 1;
        this.everyWeekday = true;
    }

    public void setWeeklyRecurrence(int everyNumWeeks, String weekDays) {
        this.recurrencePatternType = 2;
        this.everyNumWeeks = everyNumWeeks;
        this.recurrenceWeekDays = weekDays;
    }

    /** On the start date's day of the month, every N months. */
    public void setMonthlyRecurrence(int everyNumMonths) {
        this.recurrencePatternType = 3;
        this.everyNumMonths = everyNumMonths;
        this.recurrenceWeek = null;
    }

    /** On the given week's day (e.g. the 2nd TU), every N months. */
    public void setMonthlyRecurrence(String week, String weekDay, int everyNumMonths) {
        this.recurrencePatternType = 3;
        this.recurrenceWeek = week;
        this.recurrenceWeekDays = weekDay;
        this.everyNumMonths = everyNumMonths;
    }

    /** On the start date, every year. */
    public void setYearlyRecurrence() {
        this.recurrencePatternType = 4;
        this.recurrenceWeek = null;
    }

    /** On the given week's day of the month (1 to 12), every year. */
    public void setYearlyRecurrence(String week, String weekDay, int month) {
        this.recurrencePatternType = 4;
        this.recurrenceWeek = week;
        this.recurrenceWeekDays = weekDay;
        this.recurranceMonth = month;
    }

    public void setNoRecurrenceEndDate() {
        this.recurrenceRangeType = 1;
    }

    public void setEndRecurrenceAfterCount(Integer count) {
        // Only the range type chooses which end applies; an end date set by an earlier call is
        // left in its field.
        this.recurrenceRangeType = 2;
        this.endRecurrenceAfterCount = count;
    }

    public void setEndRecurrenceByDate(Date date) {
        this.recurrenceRangeType = 3;
        this.endRecurrenceByDate = date;
    }

    public int getRecurrencePatternType() {
        return recurrencePatternType;
    }

    public int getRecurrenceRangeType() {
        return recurrenceRangeType;
    }

    public boolean isEveryWeekday() {
        return everyWeekday;
    }

    public int getEveryNumDays() {
        return everyNumDays;
    }

    public int getEveryNumWeeks() {
        return everyNumWeeks;
    }

    public int getEveryNumMonths() {
        return everyNumMonths;
    }

    public String getRecurrenceWeekDays() {
        return recurrenceWeekDays;
    }

    public String getRecurrenceWeek() {
        return recurrenceWeek;
    }

    public int getRecurranceMonth() {
        return recurranceMonth;
    }

    public Integer getEndRecurrenceAfterCount() {
        return endRecurrenceAfterCount;
    }

    public Date getEndRecurrenceByDate() {
        return endRecurrenceByDate;
    }

    /**
     * The first date on or after start that falls on the given week's day of a month; the time of
     * day is kept. A day code other than MO..SU means the start's own week day.
     */
    public static Date validateRecurrenceStartDate(Date start, String week, String weekDay) {
        return firstOccurrence(start, week, weekDay, -1);
    }

    /** As above, within the given month (1 to 12) of a year. */
    public static Date validateRecurrenceStartDate(Date start, String week, String weekDay, int month) {
        return firstOccurrence(start, week, weekDay, month - 1);
    }

    private static Date firstOccurrence(Date start, String week, String weekDay, int month) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(start);
        // This default, the start's own week day, is kept when weekDay matches no code, a null
        // weekDay included, since equalsIgnoreCase of null is false.
        int dayOfWeek = cal.get(Calendar.DAY_OF_WEEK);
        for (int i = 0; i < DAY_CODES.length; i++) {
            if (DAY_CODES[i].equalsIgnoreCase(weekDay)) {
                dayOfWeek = i + 1;
            }
        }
        // A week that is not a whole number throws NumberFormatException; 5 or more selects the
        // last such day of the month.
        int weekNum = Integer.parseInt(week.trim());
        // Day 1 is set before the month so that a start on the 31st does not roll over into the
        // following month when moved to a shorter one.
        if (month >= 0) {
            cal.set(Calendar.DAY_OF_MONTH, 1);
            cal.set(Calendar.MONTH, month);
        }
        // Each try looks in one month for a monthly rule, or in the named month of one year for a
        // yearly rule, and moves on a period when the day found lies before start; after three
        // misses, start itself is returned.
        for (int tries = 0; tries < 3; tries++) {
            Calendar c = (Calendar) cal.clone();
            c.set(Calendar.DAY_OF_MONTH, 1);
            if (weekNum >= 5) {
                // For the last week, the walk goes back from the month's final day, so a 30-day
                // month ending on a Friday gives the 24th for SA.
                c.set(Calendar.DAY_OF_MONTH, c.getActualMaximum(Calendar.DAY_OF_MONTH));
                while (c.get(Calendar.DAY_OF_WEEK) != dayOfWeek) {
                    c.add(Calendar.DAY_OF_MONTH, -1);
                }
            } else {
                while (c.get(Calendar.DAY_OF_WEEK) != dayOfWeek) {
                    c.add(Calendar.DAY_OF_MONTH, 1);
                }
                // Example: if the month's first day is a Thursday and TU is asked for, the walk
                // stops on the 6th, and week 3 then adds 14 days, giving the 20th.
                c.add(Calendar.DAY_OF_MONTH, 7 * (weekNum - 1));
            }
            // Only a day strictly before start is rejected, so an occurrence at start's exact
            // instant counts; the clone keeps start's time of day, so the comparison is to the
            // millisecond.
            if (!c.getTime().before(start)) {
                return c.getTime();
            }
            cal.add(month >= 0 ? Calendar.YEAR : Calendar.MONTH, 1);
        }
        return start;
    }
}
