/*
 * Adds one string, the meeting UID, to all the appointment fields; it is stored and returned
 * unchanged.
 */
package coldfusion.exchange;

/**
 * A meeting request or response found in the mail: the meeting, with its unique id.
 */
public class ExchangeMailMeeting extends ExchangeAppointment {

    private String meetingUID;

    public String getMeetingUID() {
        return meetingUID;
    }

    public void setMeetingUID(String meetingUID) {
        this.meetingUID = meetingUID;
    }
}
