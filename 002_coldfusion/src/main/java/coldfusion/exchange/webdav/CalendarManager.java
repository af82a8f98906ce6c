/*
 * Maps appointments to and from the property maps of CFWebDAVResource. props turns an
 * ExchangeAppointment into properties to write, appointment builds one from a search row, and the
 * public methods send these through the resource the connection holds, which is fetched again on
 * each call. Searches build one SQL WHERE string from the filter with the resource's helpers, and
 * a list of uids runs one search per uid with an extra href condition.
 */
package coldfusion.exchange.webdav;

import coldfusion.exchange.AppointmentFilterInfo;
import coldfusion.exchange.ExchangeAppointment;
import coldfusion.exchange.webservice.Exchange2007Manager;
import coldfusion.util.RB;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import static coldfusion.exchange.webdav.CFWebDAVResource.CALENDAR;
import static coldfusion.exchange.webdav.CFWebDAVResource.DAV;
import static coldfusion.exchange.webdav.CFWebDAVResource.HTTPMAIL;
import static coldfusion.exchange.webdav.CFWebDAVResource.MAILHEADER;
import static coldfusion.exchange.webdav.CFWebDAVResource.OFFICE;

/**
 * Calendar items of a WebDAV connection: appointments in the mailbox's Calendar folder (or the
 * folder path the tag names), their uid the item's href. Meeting requests and responses are not
 * sent over WebDAV.
 */
public class CalendarManager {

    /**
     * These are the properties every search asks for, and appointment reads only from them, so a
     * field added to appointment must be added here as well.
     */
    private static final String[] PROPS = { HTTPMAIL + "subject", CALENDAR + "dtstart", CALENDAR + "dtend",
            CALENDAR + "location", CALENDAR + "organizer", CALENDAR + "alldayevent", CALENDAR + "resources",
            CALENDAR + "reminderoffset", HTTPMAIL + "to", HTTPMAIL + "cc", HTTPMAIL + "textdescription",
            HTTPMAIL + "htmldescription", HTTPMAIL + "importance", MAILHEADER + "sensitivity", HTTPMAIL + "hasattachment",
            OFFICE + "Keywords", HTTPMAIL + "datereceived", DAV + "getlastmodified" };

    private final WebDAVConnection con;

    public CalendarManager(WebDAVConnection con) {
        this.con = con;
    }

    private CFWebDAVResource resource() {
        // The connection's resource is cast and fetched on each call; a connection that holds
        // another resource type gives ClassCastException.
        return (CFWebDAVResource) con.getWebDAVResournce();
    }

    private static String folder(String path) {
        // A null path means the mailbox's Calendar folder; any other value is used as a path under
        // the mailbox, and an empty one names the mailbox root.
        return path != null ? path : "Calendar";
    }

    public void createAppointment(ExchangeAppointment apt, boolean sendNotification) throws Throwable {
        createAppointment(apt, null, null, sendNotification);
    }

    public void createAppointment(ExchangeAppointment apt, String[] attachedFileNames, Object[] attachedFileContents,
            boolean sendNotification) throws Throwable {
        // Only an end strictly before the start is refused (code 8); equal times or a missing time
        // pass.
        if (apt.getStartTime() != null && apt.getEndTime() != null && apt.getEndTime().before(apt.getStartTime())) {
            throw new WebDAVExceptions(8, "EndTime");
        }
        Map<String, String> props = props(apt);
        // The content class and message class are added on top of props so the item is created as
        // an appointment; the modify methods do not write them again.
        props.put(DAV + "contentclass", "urn:content-classes:appointment");
        props.put("http://schemas.microsoft.com/exchange/outlookmessageclass", "IPM.Appointment");
        // The id set on apt is the new item's href, which later calls pass back as its uid.
        apt.setId(resource().create(folder(apt.getCalendarFolderPath()), props, attachedFileNames, attachedFileContents));
    }

    public ArrayList getAppointments(AppointmentFilterInfo filter) throws Throwable {
        StringBuilder where = new StringBuilder();
        CFWebDAVResource.like(where, HTTPMAIL + "subject", filter.getSubject());
        CFWebDAVResource.like(where, CALENDAR + "location", filter.getLocation());
        CFWebDAVResource.like(where, CALENDAR + "organizer", filter.getOrganizer());
        CFWebDAVResource.like(where, HTTPMAIL + "textdescription", filter.getMessage());
        CFWebDAVResource.like(where, HTTPMAIL + "to", filter.getRequiredAttendees());
        CFWebDAVResource.like(where, HTTPMAIL + "cc", filter.getOptionalAttendees());
        CFWebDAVResource.like(where, CALENDAR + "resources", filter.getResources());
        CFWebDAVResource.like(where, OFFICE + "Keywords", filter.getCategories());
        // Importance is compared with its code 0, 1 or 2 unquoted, while sensitivity is compared
        // as quoted text.
        if (filter.getImportance() != null) {
            CFWebDAVResource.where(where, HTTPMAIL + "importance", "=", CFWebDAVResource.importanceCode(filter.getImportance()));
        }
        if (filter.getSensitivity() != null) {
            CFWebDAVResource.where(where, MAILHEADER + "sensitivity", "=", CFWebDAVResource.literal(filter.getSensitivity()));
        }
        if (filter.getIsAllDay() != null) {
            CFWebDAVResource.where(where, CALENDAR + "alldayevent", "=", filter.getIsAllDay().booleanValue() ? "1" : "0");
        }
        if (filter.getHasAttachment() != null) {
            CFWebDAVResource.where(where, HTTPMAIL + "hasattachment", "=", filter.getHasAttachment().booleanValue() ? "1" : "0");
        }
        CFWebDAVResource.range(where, CALENDAR + "dtstart", filter.getFromStartTime(), filter.getToStartTime());
        CFWebDAVResource.range(where, CALENDAR + "dtend", filter.getFromEndTime(), filter.getToEndTime());
        CFWebDAVResource.range(where, DAV + "getlastmodified", filter.getFromLastModifiedDate(), filter.getToLastModifiedDate());
        String folder = folder(filter.getCalendarFolderPath());
        ArrayList result = new ArrayList();
        if (filter.getUids() != null) {
            // Each uid gets its own copy of the shared conditions plus an href match, so two uids
            // run two searches and maxRows limits each search, not the total.
            for (String uid : Utils.splitString(filter.getUids())) {
                StringBuilder one = new StringBuilder(where);
                CFWebDAVResource.where(one, DAV + "href", "=", CFWebDAVResource.literal(uid.trim()));
                // Results keep the order of the uids; a uid with no match adds nothing and throws
                // nothing.
                for (Map<String, String> item : resource().search(folder, PROPS, one.toString(), filter.getMaxRows())) {
                    result.add(appointment(item));
                }
            }
            return result;
        }
        for (Map<String, String> item : resource().search(folder, PROPS, where.toString(), filter.getMaxRows())) {
            result.add(appointment(item));
        }
        return result;
    }

    public void deleteAppointments(String[] uids, boolean notify, String message) throws Throwable {
        // Each uid is trimmed; the first failure stops the loop, so the uids after it stay
        // undeleted.
        for (String uid : uids) {
            deleteAppointment(uid.trim());
        }
    }

    public void deleteAppointment(String href) throws Throwable {
        CFWebDAVResource r = resource();
        // item refuses an href outside the mailbox with code 4 before any request is sent, and a
        // missing item gives code 4 from send's 404 check.
        r.delete(r.item(href));
    }

    public void modifyAppointments(AppointmentFilterInfo filterInfo, String[] uids, ExchangeAppointment apt,
            String[] attachedFileNames, Object[] attachedFileContents, boolean sendNotification) throws Throwable {
        CFWebDAVResource r = resource();
        for (String uid : uids) {
            // Every uid gets the same properties; fields that apt leaves null are not written, so
            // those items keep their stored values.
            r.proppatch(r.item(uid.trim()), props(apt));
            // Attachments are added after the properties for every uid alike; a failure on one uid
            // stops the uids after it.
            r.addAttachments(uid.trim(), attachedFileNames, attachedFileContents);
        }
    }

    public void modifyAppointment(AppointmentFilterInfo filterInfo, ExchangeAppointment apt, boolean sendNotification)
            throws Throwable {
        modifyAppointments(filterInfo, new String[] { apt.getId() }, apt, null, null, sendNotification);
    }

    public void modifyAppointment(AppointmentFilterInfo filterInfo, ExchangeAppointment apt, String[] attachedFileNames,
            Object[] attachedFileContents, boolean sendNotification) throws Throwable {
        modifyAppointments(filterInfo, new String[] { apt.getId() }, apt, attachedFileNames, attachedFileContents, sendNotification);
    }

    public String findMeetingUID(String href) throws Throwable {
        throw new UnsupportedOperationException(RB.getString(this, "WebDAVConnection.UnsupportedOperation"));
    }

    public void responseToMeetingRequest(String uid, int responseCode, boolean sendResponse, String responseMessage)
            throws Throwable {
        throw new UnsupportedOperationException(RB.getString(this, "WebDAVConnection.UnsupportedOperation"));
    }

    /** Over Exchange 2007 the attachments are read through its web services. */
    public ArrayList getAttachments(String uid, boolean getContent) throws Throwable {
        // On Exchange 2007, attachments are read through Exchange2007Manager, which needs the
        // appointment, so the appointment is first found by a search on its href alone.
        if (con.getLoginInfo().getExchangeVersion() == 2007) {
            AppointmentFilterInfo filter = new AppointmentFilterInfo();
            filter.setUids(resource().item(uid));
            ArrayList found = getAppointments(filter);
            // An href inside the mailbox that matches no item is reported as an unknown uid (code
            // 4).
            if (found.isEmpty()) {
                throw new WebDAVExceptions(4, "uid");
            }
            return new Exchange2007Manager(con).getAttachments((ExchangeAppointment) found.get(0), "calendar", null, getContent);
        }
        return resource().getAttachments(uid, getContent);
    }

    public void deleteAttachments(String uid, String[] fileNames) throws Throwable {
        // There is no version switch here: deletion always goes over WebDAV, Exchange 2007
        // included.
        resource().deleteAttachments(uid, fileNames);
    }

    /** The properties the appointment sets; a field it leaves null is not written. */
    private static Map<String, String> props(ExchangeAppointment apt) {
        Map<String, String> props = new LinkedHashMap<String, String>();
        CFWebDAVResource.put(props, HTTPMAIL + "subject", apt.getSubject());
        CFWebDAVResource.put(props, CALENDAR + "dtstart", apt.getStartTime());
        CFWebDAVResource.put(props, CALENDAR + "dtend", apt.getEndTime());
        CFWebDAVResource.put(props, CALENDAR + "location", apt.getLocation());
        CFWebDAVResource.put(props, CALENDAR + "organizer", apt.getOrganizer());
        CFWebDAVResource.put(props, CALENDAR + "alldayevent", apt.isAllDay());
        CFWebDAVResource.put(props, CALENDAR + "resources", apt.getResources());
        CFWebDAVResource.put(props, HTTPMAIL + "to", apt.getRequiredAttendees());
        CFWebDAVResource.put(props, HTTPMAIL + "cc", apt.getOptionalAttendees());
        CFWebDAVResource.put(props, HTTPMAIL + "textdescription", apt.getMessage());
        CFWebDAVResource.put(props, HTTPMAIL + "importance", CFWebDAVResource.importanceCode(apt.getImportance()));
        CFWebDAVResource.put(props, MAILHEADER + "sensitivity", apt.getSensitivity());
        CFWebDAVResource.put(props, OFFICE + "Keywords", apt.getCategories());
        // The reminder period is in minutes and reminderoffset in seconds, so 15 is written as
        // 900; zero or less writes nothing and leaves any stored reminder as it was.
        if (apt.getReminderPeriod() > 0) {
            props.put(CALENDAR + "reminderoffset", String.valueOf(apt.getReminderPeriod() * 60));
        }
        return props;
    }

    /** An appointment of the properties a search returned, as the web service connection fills one. */
    private static ExchangeAppointment appointment(Map<String, String> item) {
        ExchangeAppointment apt = new ExchangeAppointment();
        apt.setId(item.get(DAV + "href"));
        apt.setSubject(item.get(HTTPMAIL + "subject"));
        apt.setStartTime(CFWebDAVResource.date(item, CALENDAR + "dtstart"));
        apt.setEndTime(CFWebDAVResource.date(item, CALENDAR + "dtend"));
        if (apt.getStartTime() != null && apt.getEndTime() != null) {
            // The duration is in whole minutes, truncated, so a span of 90 minutes and 30 seconds
            // gives 90.
            apt.setDuration((apt.getEndTime().getTime() - apt.getStartTime().getTime()) / 60000);
        }
        apt.setLocation(item.get(CALENDAR + "location"));
        apt.setOrganizer(item.get(CALENDAR + "organizer"));
        // The organizer also fills the from id, and the to list below also fills the to id.
        apt.setFromId(item.get(CALENDAR + "organizer"));
        apt.setAllDay(CFWebDAVResource.bool(item, CALENDAR + "alldayevent"));
        apt.setResources(item.get(CALENDAR + "resources"));
        apt.setRequiredAttendees(item.get(HTTPMAIL + "to"));
        apt.setToId(item.get(HTTPMAIL + "to"));
        apt.setOptionalAttendees(item.get(HTTPMAIL + "cc"));
        apt.setMessage(item.get(HTTPMAIL + "textdescription"));
        // When there is no HTML description, the text description is used for both.
        apt.setHtmlMessage(item.get(HTTPMAIL + "htmldescription") != null ? item.get(HTTPMAIL + "htmldescription") : apt.getMessage());
        // A missing importance counts as 1, giving Normal, and a missing sensitivity counts as
        // empty, also giving Normal, so neither field is ever null.
        apt.setImportance(CFWebDAVResource.importance(item.containsKey(HTTPMAIL + "importance") ? item.get(HTTPMAIL + "importance") : "1"));
        apt.setSensitivity(CFWebDAVResource.sensitivity(item.containsKey(MAILHEADER + "sensitivity") ? item.get(MAILHEADER + "sensitivity") : ""));
        apt.setHasAttachment(CFWebDAVResource.bool(item, HTTPMAIL + "hasattachment"));
        apt.setCategories(item.get(OFFICE + "Keywords"));
        String reminder = item.get(CALENDAR + "reminderoffset");
        if (reminder != null && reminder.trim().length() > 0) {
            // Seconds are turned back into minutes, truncated, so 90 becomes 1; text that is not a
            // number throws NumberFormatException.
            apt.setReminderPeriod(Integer.parseInt(reminder.trim()) / 60);
        }
        // Always set to non-recurring, since no recurrence property is among those read.
        apt.setRecurring(Boolean.FALSE);
        apt.setRecurringSeries(Boolean.FALSE);
        apt.setTimeReceived(CFWebDAVResource.date(item, HTTPMAIL + "datereceived"));
        apt.setLastModified(CFWebDAVResource.date(item, DAV + "getlastmodified"));
        return apt;
    }
}
