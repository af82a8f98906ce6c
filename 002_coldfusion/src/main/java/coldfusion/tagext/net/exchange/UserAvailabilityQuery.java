/*
 * Turns an availability result from the Exchange web-service layer into a one-row query whose
 * cells hold nested lists of case-insensitive maps. populate first builds the column layout from
 * UserAvailabilityQueryMetaData, then puts each list at the cell position that layout expects:
 * attendee availability and scheduling suggestions each fill one cell. The private helpers walk
 * the result tree from the top down. Each one converts one level (attendees, calendar events,
 * working hours, suggestions, time suggestions, conflicts) into maps and calls the next helper for
 * any nested collection. Dates go through CFPage.CreateODBCDateTime and primitive values are
 * boxed.
 */
package coldfusion.tagext.net.exchange;

import coldfusion.exchange.webservice.AttendeeAvailability;
import coldfusion.exchange.webservice.CFTimeZone;
import coldfusion.exchange.webservice.CFUserAvailability;
import coldfusion.exchange.webservice.CalendarEvent;
import coldfusion.exchange.webservice.CalendarEventDetails;
import coldfusion.exchange.webservice.Conflict;
import coldfusion.exchange.webservice.Suggestion;
import coldfusion.exchange.webservice.TimeSuggestion;
import coldfusion.exchange.webservice.WorkingHours;
import coldfusion.runtime.CFPage;
import coldfusion.sql.QueryTable;
import coldfusion.util.CaseInsensitiveMap;
import coldfusion.util.Key;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

public class UserAvailabilityQuery extends QueryTable implements CalendarConstants
{

    public void populate(CFUserAvailability userAvailability)
    {
        // The metadata is built before the null check because even an empty result needs column
        // names and a count; for null input it gives the single Suggestions column.
        meta = new UserAvailabilityQueryMetaData(userAvailability);
        col_count = meta.getColumnCount();
        col_names = meta.getColumnLabels();
        if (null == userAvailability)
        {
            // A null result leaves a zero-row query with that one-column layout.
            row_count = 0;
            return;
        }
        ensureCapacity(1);
        // There is one slot per metadata column, so the length is 1 or 2, and the index each list
        // lands in must match the column order the metadata chose.
        Object colData[] = new Object[col_count];
        // With both collections present the layout is AttendeeAvailability then Suggestions, so
        // suggestions go to cell 1.
        if ((null != userAvailability.getAttendeesAvailability()) && (null != userAvailability.getSuggestions()))
        {
            colData[0] = getAttendeeAvailabilityList(userAvailability.getAttendeesAvailability());
            colData[1] = getSuggestions(userAvailability.getSuggestions());
        }
        // Cell 0 is the attendee column whenever attendees exist; otherwise the only column is
        // Suggestions, so a result holding just three suggestions yields one cell containing a
        // list of three maps.
        if (null != userAvailability.getAttendeesAvailability())
            colData[0] = getAttendeeAvailabilityList(userAvailability.getAttendeesAvailability());
        else
            colData[0] = getSuggestions(userAvailability.getSuggestions());
        // Only one row is added; each attendee or suggestion is an element inside a cell's list,
        // not a separate row.
        addRow(colData);
    }

    /**
     * Builds one map per attendee with four keys, in the input order. The calendar events, merged
     * free/busy statuses and working hours are each converted by their own helper, while ViewType
     * is stored as the raw string.
     */
    private List<CaseInsensitiveMap> getAttendeeAvailabilityList(Collection<AttendeeAvailability> attendeesAvailability)
    {
        List<CaseInsensitiveMap> attendeeAvailabilityList = new ArrayList<CaseInsensitiveMap>();
        for (AttendeeAvailability attendeeAvailability : attendeesAvailability)
        {
            CaseInsensitiveMap availabilityStruct = new CaseInsensitiveMap();
            Collection<CalendarEvent> calendarEvents = attendeeAvailability.getCalendarEvents();
            availabilityStruct.put(Key.getInstance("CalendarEvents"), getCalendarEvents(calendarEvents));
            Collection<String> mergedFreeBusyStatus = attendeeAvailability.getMergedFreeBusyStatus();
            availabilityStruct.put(Key.getInstance("MergedFreeBusyStatus"), getFreeBusyStatus(mergedFreeBusyStatus));
            String viewType = attendeeAvailability.getViewType();
            availabilityStruct.put(Key.getInstance("ViewType"), viewType);
            WorkingHours workingHours = attendeeAvailability.getWorkingHours();
            availabilityStruct.put(Key.getInstance("WorkingHours"), getWorkingHours(workingHours));
            attendeeAvailabilityList.add(availabilityStruct);
        }

        return attendeeAvailabilityList;
    }

    /**
     * Each event becomes a map with StartTime, EndTime and FreeBusyStatus. Location, StoreId,
     * Subject and the five boolean flags are added only when the event carries details, so readers
     * of these maps must treat those keys as optional.
     */
    private List<CaseInsensitiveMap> getCalendarEvents(Collection<CalendarEvent> calendarEvents)
    {
        List<CaseInsensitiveMap> calendarEventsList = new ArrayList<CaseInsensitiveMap>();
        for (CalendarEvent calendarEvent : calendarEvents)
        {
            CaseInsensitiveMap calendarEventStruct = new CaseInsensitiveMap();
            Date startTime = calendarEvent.getStartTime();
            calendarEventStruct.put(Key.getInstance("StartTime"), CFPage.CreateODBCDateTime(startTime));
            Date endTime = calendarEvent.getEndTime();
            calendarEventStruct.put(Key.getInstance("EndTime"), CFPage.CreateODBCDateTime(endTime));
            String freeBusyStatus = calendarEvent.getFreeBusyStatus();
            calendarEventStruct.put(Key.getInstance("FreeBusyStatus"), freeBusyStatus);
            CalendarEventDetails details = calendarEvent.getDetails();
            if (null != details)
            {
                calendarEventStruct.put(Key.getInstance("Location"), details.getLocation());
                calendarEventStruct.put(Key.getInstance("StoreId"), details.getStoreId());
                calendarEventStruct.put(Key.getInstance("Subject"), details.getSubject());
                calendarEventStruct.put(Key.getInstance("isException"), Boolean.valueOf(details.isException()));
                calendarEventStruct.put(Key.getInstance("isMeeting"), Boolean.valueOf(details.isMeeting()));
                calendarEventStruct.put(Key.getInstance("isPrivate"), Boolean.valueOf(details.isPrivate()));
                calendarEventStruct.put(Key.getInstance("isRecurring"), Boolean.valueOf(details.isRecurring()));
                calendarEventStruct.put(Key.getInstance("isReminderSet"), Boolean.valueOf(details.isReminderSet()));
            }
            calendarEventsList.add(calendarEventStruct);
        }

        return calendarEventsList;
    }

    /**
     * Wraps each status string in its own one-key map under Status and keeps the input order, so
     * two statuses give a list of two maps.
     */
    private List<CaseInsensitiveMap> getFreeBusyStatus(Collection<String> mergedFreeBusyStatus)
    {
        List<CaseInsensitiveMap> statusList = new ArrayList<CaseInsensitiveMap>();
        for (String legacyFreeBusyStatus : mergedFreeBusyStatus)
        {
            CaseInsensitiveMap statusStruct = new CaseInsensitiveMap();
            statusStruct.put(Key.getInstance("Status"), legacyFreeBusyStatus);
            statusList.add(statusStruct);
        }

        return statusList;
    }

    /**
     * Returns an empty map rather than null when there are no working hours, so every attendee map
     * still has a WorkingHours entry.
     */
    private CaseInsensitiveMap getWorkingHours(WorkingHours workingHours)
    {
        CaseInsensitiveMap workingHoursStruct = new CaseInsensitiveMap();
        if (null != workingHours)
        {
            long startTime = workingHours.getStartTime();
            // Start and end are stored as boxed longs exactly as received, with no date
            // conversion, unlike the event and suggestion times.
            workingHoursStruct.put(Key.getInstance("StartTime"), Long.valueOf(startTime));
            long endTime = workingHours.getEndTime();
            workingHoursStruct.put(Key.getInstance("EndTime"), Long.valueOf(endTime));
            Collection<String> daysOfTheWeek = workingHours.getDaysOfTheWeek();
            workingHoursStruct.put(Key.getInstance("DaysOfTheWeek"), getDaysOfTheWeek(daysOfTheWeek));
            CFTimeZone timeZone = workingHours.getTimeZone();
            // TimeZoneDefinition is left out when there is no time zone, so callers must check for
            // the key.
            if (null != timeZone)
                workingHoursStruct.put(Key.getInstance("TimeZoneDefinition"), getTimeZone(timeZone));
        }
        return workingHoursStruct;
    }

    /**
     * Copies only the id and the name of the time zone into a two-key map.
     */
    private Object getTimeZone(CFTimeZone timeZone)
    {
        CaseInsensitiveMap timeZoneStruct = new CaseInsensitiveMap();
        String id = timeZone.getId();
        timeZoneStruct.put(Key.getInstance("id"), id);
        String name = timeZone.getName();
        timeZoneStruct.put(Key.getInstance("Name"), name);
        return timeZoneStruct;
    }

    /**
     * As in the status helper, each day string becomes a one-key map under DayOfTheWeek, in input
     * order.
     */
    private List<CaseInsensitiveMap> getDaysOfTheWeek(Collection<String> daysOfTheWeek)
    {
        List<CaseInsensitiveMap> daysOfTheWeekList = new ArrayList<CaseInsensitiveMap>();
        for (String dayOfTheWeek : daysOfTheWeek)
        {
            CaseInsensitiveMap dayOfTheWeekStruct = new CaseInsensitiveMap();
            dayOfTheWeekStruct.put(Key.getInstance("DayOfTheWeek"), dayOfTheWeek);
            daysOfTheWeekList.add(dayOfTheWeekStruct);
        }

        return daysOfTheWeekList;
    }

    /**
     * Each suggestion keeps its date as an ODBC date-time, its quality string, and its time
     * suggestions converted one level down.
     */
    private List<CaseInsensitiveMap> getSuggestions(Collection<Suggestion> suggestions)
    {
        List<CaseInsensitiveMap> suggestionsList = new ArrayList<CaseInsensitiveMap>();
        for (Suggestion suggestion : suggestions)
        {
            CaseInsensitiveMap suggestionStruct = new CaseInsensitiveMap();
            Date date = suggestion.getDate();
            suggestionStruct.put(Key.getInstance("Date"), CFPage.CreateODBCDateTime(date));
            String quality = suggestion.getQuality();
            suggestionStruct.put(Key.getInstance("Quality"), quality);
            Collection<TimeSuggestion> timeSuggestions = suggestion.getTimeSuggestions();
            suggestionStruct.put(Key.getInstance("TimeSuggestions"), getTimeSuggestions(timeSuggestions));
            suggestionsList.add(suggestionStruct);
        }

        return suggestionsList;
    }

    /**
     * The meeting time is stored under the key MeetingDate, not MeetingTime. IsWorkTime is boxed,
     * and the conflicts list comes from getConflicts.
     */
    private List<CaseInsensitiveMap> getTimeSuggestions(Collection<TimeSuggestion> timeSuggestions)
    {
        List<CaseInsensitiveMap> timeSuggestionsList = new ArrayList<CaseInsensitiveMap>();
        for (TimeSuggestion timeSuggestion : timeSuggestions)
        {
            CaseInsensitiveMap timeSuggestionsStruct = new CaseInsensitiveMap();
            Date meetingTime = timeSuggestion.getMeetingTime();
            timeSuggestionsStruct.put(Key.getInstance("MeetingDate"), CFPage.CreateODBCDateTime(meetingTime));
            String quality = timeSuggestion.getQuality();
            timeSuggestionsStruct.put(Key.getInstance("Quality"), quality);
            Collection<Conflict> conflicts = timeSuggestion.getConflicts();
            timeSuggestionsStruct.put(Key.getInstance("Conflicts"), getConflicts(conflicts));
            boolean isWorkTime = timeSuggestion.isWorkTime();
            timeSuggestionsStruct.put(Key.getInstance("IsWorkTime"), Boolean.valueOf(isWorkTime));
            timeSuggestionsList.add(timeSuggestionsStruct);
        }

        return timeSuggestionsList;
    }

    /**
     * Each conflict keeps its type and status strings plus four member counts boxed as Integer;
     * here the status key is spelled FreebusyStatus, unlike the FreeBusyStatus key used for
     * events.
     */
    private List<CaseInsensitiveMap> getConflicts(Collection<Conflict> conflicts)
    {
        List<CaseInsensitiveMap> conflictsList = new ArrayList<CaseInsensitiveMap>();
        for (Conflict conflict : conflicts)
        {
            CaseInsensitiveMap conflictStruct = new CaseInsensitiveMap();
            String conflictType = conflict.getConflictType();
            conflictStruct.put(Key.getInstance("ConflictType"), conflictType);
            String freeBusyStatus = conflict.getFreeBusyStatus();
            conflictStruct.put(Key.getInstance("FreebusyStatus"), freeBusyStatus);
            conflictStruct.put(Key.getInstance("NumberOfMembers"), Integer.valueOf(conflict.getNumberOfMembers()));
            conflictStruct.put(Key.getInstance("NumberOfMembersAvailable"), Integer.valueOf(conflict.getNumberOfMembersAvailable()));
            conflictStruct.put(Key.getInstance("NumberOfMembersWithConflict"), Integer.valueOf(conflict.getNumberOfMembersWithConflict()));
            conflictStruct.put(Key.getInstance("NumberOfMembersWithNoData"), Integer.valueOf(conflict.getNumberOfMembersWithNoData()));
            conflictsList.add(conflictStruct);
        }

        return conflictsList;
    }
}
