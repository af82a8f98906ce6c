/*
 * Holds one calendar event's start and end times, its free/busy status string and its details. No
 * setter checks its argument, so nulls, or an end before the start, are stored as given.
 */
package coldfusion.exchange.webservice;

import java.util.Date;

public class CalendarEvent {
	private Date startTime;
	private Date endTime;
	private String freeBusyStatus;
	private CalendarEventDetails details;
	
	public Date getStartTime() {
		return startTime;
	}
	
	public Date getEndTime() {
		return endTime;
	}
	
	public String getFreeBusyStatus() {
		return freeBusyStatus;
	}
	
	public CalendarEventDetails getDetails() {
		return details;
	}
	
	public void setStartTime(Date startTime) {
		this.startTime = startTime;
	}
	
	public void setEndTime(Date endTime) {
		this.endTime = endTime;
	}
	
	public void setFreeBusyStatus(String freeBusyStatus) {
		this.freeBusyStatus = freeBusyStatus;
	}
	
	public void setDetails(CalendarEventDetails details) {
		this.details = details;
	}
}
