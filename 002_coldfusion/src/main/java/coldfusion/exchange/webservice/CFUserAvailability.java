/*
 * Gathers per-attendee availability records and suggestions in two lists. Both start empty, grow
 * only through the add methods, keep insertion order and are returned live by the getters.
 */
package coldfusion.exchange.webservice;

import java.util.ArrayList;
import java.util.Collection;

public class CFUserAvailability {
	
	private Collection<AttendeeAvailability> attendeesAvailability;
	private Collection<Suggestion> suggestions;
	
	public CFUserAvailability () {
		attendeesAvailability = new ArrayList<AttendeeAvailability>();
		suggestions = new ArrayList<Suggestion>();
	}
	
	public Collection<AttendeeAvailability> getAttendeesAvailability() {
		return attendeesAvailability;
	}

	public Collection<Suggestion> getSuggestions() {
		return suggestions;
	}

	public void addAttendeeAvailability(AttendeeAvailability attendeeAvailability) {
		attendeesAvailability.add(attendeeAvailability);
	}
	
	public void addSuggestion(Suggestion suggestion) {
		suggestions.add(suggestion);
	}
}
