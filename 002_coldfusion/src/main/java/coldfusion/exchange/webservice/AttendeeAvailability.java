/*
 * Holds one attendee's availability: calendar events and merged free/busy status strings added one
 * at a time, plus a view type and working hours set directly. The getters return the live lists,
 * so changes made through them change this object.
 */
package coldfusion.exchange.webservice;

import java.util.ArrayList;
import java.util.Collection;

public class AttendeeAvailability {
	
	private Collection<CalendarEvent> calendarEvents;
	private Collection<String> statuses;
	private String viewType;
	private WorkingHours workingHours;
	
	/**
	 * Both lists start empty, so the add methods never meet a null list.
	 */
	public AttendeeAvailability () {
		calendarEvents = new ArrayList<CalendarEvent>();
		statuses = new ArrayList<String>();
	}
	
	public Collection<CalendarEvent> getCalendarEvents() {
		return calendarEvents;
	}

	public Collection<String> getMergedFreeBusyStatus() {
		return statuses;
	}

	public String getViewType() {
		return viewType;
	}

	public WorkingHours getWorkingHours() {
		return workingHours;
	}

	public void addCalendarEvent(CalendarEvent calendarEvent) {
		calendarEvents.add(calendarEvent);
	}
	
	public void addFreeBusyStatus(String freeBusyStatus) {
		statuses.add(freeBusyStatus);
	}
	
	public void setViewType (String viewType) {
		this.viewType = viewType;
	}
	
	public void setWorkingHours (WorkingHours workingHours) {
		this.workingHours = workingHours;
	}
}
