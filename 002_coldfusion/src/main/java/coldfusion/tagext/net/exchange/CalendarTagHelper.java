/*
 * Carries out the calendar actions of the Exchange calendar tag: listing events or occurrences,
 * creating or modifying one event from a map of attributes, deleting, replying to meeting
 * requests, and listing rooms, room lists and user availability. Each action reuses the connection
 * the tag already holds, or creates one and closes it in a finally block, so a connection owned by
 * the tag stays open. List results are wrapped in CalendarQuery, RoomQuery or
 * UserAvailabilityQuery objects and stored in the page context under the tag's name. Errors from
 * the connection go to the tag's processException, and attribute errors to ExchangeExceptions.
 */
package coldfusion.tagext.net.exchange;

import coldfusion.exchange.AppointmentFilterInfo;
import coldfusion.exchange.ExchangeAppointment;
import coldfusion.exchange.ExchangeConnection;
import coldfusion.exchange.RecurrenceInfo;
import coldfusion.exchange.webdav.Utils;
import coldfusion.exchange.webservice.AvailabilityData;
import coldfusion.exchange.webservice.CFUserAvailability;
import coldfusion.exchange.webservice.EmailAddress;
import coldfusion.tagext.validation.RequiredAttributesException;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;

/**
 * Holds only static methods and keeps no state of its own. The tag supplies every attribute and
 * receives every result.
 */
class CalendarTagHelper implements CalendarConstants {

	/**
	 * Lists appointments into a CalendarQuery. Without getOccurrence, the tag's filter is passed
	 * as it is. With it, no other filter field may be set, and only the start and end dates bound
	 * the search for occurrences.
	 */
	static void getCalendarEvents(ExchangeCalendarTag tag) {
		ExchangeConnection con = null;
		// Records whether the connection was created here, so the finally block closes only that
		// one and leaves the tag's own connection open.
		boolean getTempConnection = false;
		con = tag.getConnection(false);
		if (con == null) {
			con = tag.createConnection();
			getTempConnection = true;
		}
		try {
		boolean returnOccurrence = tag.getGetOccurrence();

		ArrayList calResults = null;

		AppointmentFilterInfo filter = tag.getFilterInfo();

		if (!returnOccurrence) {
			try {
				calResults = con.getAppointments(filter);
			} catch (Throwable t) {
				tag.processException(t);
			}
		} else {

			Date startDate = tag.getStartDate();
			Date endDate = tag.getEndDate();

			// The check runs before setFromStartTime and setFromEndTime below; run afterwards,
			// those two dates alone would count as a set filter field.
			if (isFilterSet(tag))
				ExchangeExceptions.throwFilterNotSupportedException();

			// A missing start or end date skips the order check. Equal dates pass, because only an
			// end strictly before the start is rejected.
			if (startDate != null && endDate != null)
				if (endDate.compareTo(startDate) < 0)
					ExchangeExceptions.throwInvalidStartEndTimeException();

			try {

				filter.setFromStartTime(startDate);
				filter.setFromEndTime(endDate);
				calResults = con.getAppointmentOccurences(filter);
			} catch (Throwable t) {
				tag.processException(t);
			}
		}

		// Building and storing the query happen inside the try, so a temporary connection is
		// closed even if populating or storing fails.
		CalendarQuery queryResult = new CalendarQuery();
		queryResult.populate(calResults);
		tag.getPageContext().setAttribute(tag.getName(), queryResult);

		} finally {
		if (getTempConnection)
			con.closeConnection();
		}
	}

	/**
	 * True when any of the filter's fields is non-null. Only presence is checked, so an empty
	 * string or a Boolean false still counts as set.
	 */
	private static boolean isFilterSet(ExchangeCalendarTag tag) {
		AppointmentFilterInfo filterInfo = tag.getFilterInfo();
		return filterInfo.getHasAttachment() != null || filterInfo.getIsAllDay() != null
				|| filterInfo.getIsPrivate() != null || filterInfo.getAppStateFlags() != null
				|| filterInfo.getCategories() != null || filterInfo.getDuration() != null
				|| filterInfo.getFromEndTime() != null || filterInfo.getFromId() != null
				|| filterInfo.getFromLastModifiedDate() != null || filterInfo.getFromStartTime() != null
				|| filterInfo.getHref() != null || filterInfo.getImportance() != null || filterInfo.getLabel() != null
				|| filterInfo.getLocation() != null || filterInfo.getMessage() != null
				|| filterInfo.getOptionalAttendees() != null || filterInfo.getOrganizer() != null
				|| filterInfo.getRecurrenceId() != null || filterInfo.getRecurrenceIdRange() != null
				|| filterInfo.getRecurringSeries() != null || filterInfo.getRequiredAttendees() != null
				|| filterInfo.getResources() != null || filterInfo.getSensitivity() != null
				|| filterInfo.getSubject() != null || filterInfo.getToEndTime() != null
				|| filterInfo.getToLastModifiedDate() != null || filterInfo.getToStartTime() != null
				|| filterInfo.getUids() != null;
	}

	/**
	 * Builds an ExchangeAppointment from the event map and either creates it (isNew) or modifies
	 * the appointment named by the tag's uid. isNew is also passed to getDateAttribute, which
	 * makes StartTime, and EndTime for timed events, required on create.
	 */
	static void saveCalendarEvent(ExchangeCalendarTag tag, Map event, boolean isNew) {
		// A modify takes a single uid, so a comma-separated list such as "a1,b2" is rejected
		// before any connection is opened. A missing uid is caught later, after the attributes are
		// read.
		if (!isNew && tag.getUid() != null && tag.getUid().indexOf(',') != -1) {
			ExchangeExceptions.throwMultipleUIDsInModifyActionException("cfexchangecalendar");
		}

		ExchangeConnection con = null;
		boolean getTempConnection = false;
		con = tag.getConnection(false);
		if (con == null) {
			con = tag.createConnection();
			getTempConnection = true;
		}

		try {
		ExchangeAppointment apt = new ExchangeAppointment();
		// When AllDayEvent is absent, the appointment's all-day setting is left untouched and the
		// value is treated as false below, so the timed EndTime and Duration handling applies.
		Boolean isAllDayObj = tag.getBooleanAttribute(event, "AllDayEvent", false);
		if (isAllDayObj != null)
			apt.setAllDay(isAllDayObj.booleanValue());
		else
			isAllDayObj = Boolean.FALSE;

		Integer intObj = tag.getIntAttribute(event, "Duration", false);
		// -1 marks that no Duration was given, which sends the end time to the EndTime attribute.
		int duration = -1;
		if (intObj != null) {
			duration = intObj.intValue();
			apt.setDuration(duration);
		} else {
			duration = -1;
		}

		apt.setStartTime(tag.getDateAttribute(event, "StartTime", isNew));
		if (!isAllDayObj.booleanValue()) {
			// A positive Duration overrides EndTime when there is a start time. For example, a
			// start of 10:00 with a duration of 90 gives an end of 11:30. With a zero or negative
			// duration, or without a start time, EndTime is read instead, and it is required when
			// creating.
			if (duration <= 0 || apt.getStartTime() == null)
				apt.setEndTime(tag.getDateAttribute(event, "EndTime", isNew));
			else {
				Calendar cal = Calendar.getInstance();
				cal.setTime(apt.getStartTime());
				cal.add(Calendar.MINUTE, duration);
				apt.setEndTime(cal.getTime());
			}
		} else {
			// For all-day events, EndTime is optional even on create, and Duration is not used to
			// compute the end.
			apt.setEndTime(tag.getDateAttribute(event, "EndTime", false));
		}

		String tmpStr = null;
		Integer reminder = null;

		apt.setSubject(tag.getStringAttribute(event, "Subject", false));
		apt.setMessage(tag.getStringAttribute(event, "Message", false));
		apt.setLocation(tag.getStringAttribute(event, "Location", false));
		apt.setOrganizer(tag.getStringAttribute(event, "Organizer", false));

		// Sensitivity and Importance are each checked by the tag's validator before being set, and
		// a failing value is reported under its attribute name.
		tmpStr = tag.getStringAttribute(event, "Sensitivity", false);
		if (tmpStr != null) {
			if (!tag.validateSensitivity(tmpStr)) {
				ExchangeExceptions.throwInvalidSensitivityException("Sensitivity");
			}
			apt.setSensitivity(tmpStr);
		}

		tmpStr = tag.getStringAttribute(event, "Importance", false);
		if (tmpStr != null) {
			if (!tag.validateImportance(tmpStr))
				ExchangeExceptions.throwInvalidImportanceException("Importance");
			apt.setImportance(tmpStr);
		}

		String attendees = tag.getStringAttribute(event, "RequiredAttendees", false);
		// InternetAddress.parse in strict mode only validates the comma-separated list; its result
		// is discarded and the raw string is stored. A list that is blank after trimming is not
		// set on the appointment.
		try {
			if (attendees != null)
				InternetAddress.parse(attendees, true);
		} catch (AddressException e) {
			ExchangeExceptions.throwInvalidEmailException("RequiredAttendees");
		}
		if (attendees != null && attendees.trim().length() != 0)
			apt.setRequiredAttendees(attendees);

		attendees = tag.getStringAttribute(event, "OptionalAttendees", false);
		try {
			if (attendees != null)
				InternetAddress.parse(attendees, true);
		} catch (AddressException e) {
			ExchangeExceptions.throwInvalidEmailException("OptionalAttendees");
		}
		if (attendees != null && attendees.trim().length() != 0)
			apt.setOptionalAttendees(attendees);

		apt.setResources(tag.getStringAttribute(event, "Resources", false));

		// When reminder is absent, the appointment's reminder period is left unset.
		reminder = tag.getIntAttribute(event, "reminder", false);
		if (reminder != null) {
			apt.setReminderPeriod(reminder.intValue());
		}

		// Recurrence is read after StartTime is set, because setRecurrentInfo falls back on the
		// start time's weekday and month when the day or month attributes are absent.
		setRecurrentInfo(tag, event, apt);

		apt.setRecurrenceId(tag.getStringAttribute(event, "recurrenceid", false));
		apt.setRecurrenceIdRange(tag.getStringAttribute(event, "recurrenceidrange", false));

		// uid is required only for modify, where it becomes the id of the appointment passed to
		// the modify call.
		if (!isNew) {
			String id = tag.getUid();
			if (id == null)
				throw new RequiredAttributesException(tag.getTagPublicName(), "uid");
			apt.setId(id);
		}

		apt.setCategories(tag.getStringAttribute(event, "Categories", false));

		// A Label may be a known name or a number. For example, "Travel Required" gives 6 and "12"
		// gives 12. Text such as "Urgent" gives -1, and it is rejected like any negative number.
		tmpStr = tag.getStringAttribute(event, "Label", false);
		if (tmpStr != null) {
			// Translate from string to label int code
			int labelCode = getLabelCode(tmpStr);
			if (labelCode < 0)
				ExchangeExceptions.throwInvalidLabelException("Label");
			apt.setLabel(Integer.valueOf(labelCode));
		}

		String attachmentPaths = tag.getStringAttribute(event, "attachments", false);
		String[] attachedFileNames = null;
		Object[] attachedFilecontent = null;
		if (attachmentPaths != null) {
			// readAttachmentFiles returns a pair: element 0 is the array of file names and element
			// 1 the matching content array. The create and modify calls take them together.
			Object[] tmpArray = tag.readAttachmentFiles(attachmentPaths);
			attachedFileNames = (String[]) tmpArray[0];
			attachedFilecontent = (Object[]) tmpArray[1];
		}

		try {
			if (isNew) {
				// A folder id takes precedence over a folder path and is trimmed. The path
				// delimiter is passed only along with a path. With neither, no folder is set on
				// the appointment.
				String calendarFolderUid = tag.getFolderId();
				String folderPath = tag.getFolderPath();
				if (calendarFolderUid != null)
					apt.setCalendarFolderId(calendarFolderUid.trim());
				else if (folderPath != null) {
					apt.setCalendarFolderPath(folderPath);
					apt.setPathDelimitter(tag.getPathDelimiter());
				}
				if (attachmentPaths != null)
					con.createAppointment(apt, attachedFileNames, attachedFilecontent, tag.isNotify());
				else
					con.createAppointment(apt, tag.isNotify());
			} else {
				// With attachments, the single-appointment modifyAppointment is called. Without
				// them, the id is wrapped in a one-element array for modifyAppointments, with null
				// names and content.
				if (attachmentPaths != null)
					con.modifyAppointment(tag.getFilterInfo(), apt, attachedFileNames, attachedFilecontent,
							tag.isNotify());
				else
					con.modifyAppointments(tag.getFilterInfo(), new String[] { apt.getId() }, apt, null, null,
							tag.isNotify());
			}
		} catch (Throwable t) {
			tag.processException(t);
		}
		// After a create, the id held by the appointment is stored under the result variable, if
		// one was named. A modify stores nothing.
		if (isNew) {
			String uidVarName = tag.getResult();
			if (uidVarName != null)
				tag.getPageContext().setAttribute(uidVarName, apt.getId());
		}
		} finally {
		if (getTempConnection)
			con.closeConnection();
		}

	}

	/**
	 * Adds recurrence to apt only when IsRecurring is true and leaves apt untouched otherwise.
	 * RecurrenceType defaults to DAILY; trimmed and compared without case, it picks one of four
	 * frequency codes, and each code selects a branch below. The end of the series comes from
	 * RecurrenceNoEndDate, RecurrenceCount or RecurrenceEndDate.
	 */
	private static void setRecurrentInfo(ExchangeCalendarTag tag, Map event, ExchangeAppointment apt) {
		String attribName;
		String recurrenceType;

		Boolean isRecurrent = tag.getBooleanAttribute(event, "IsRecurring", false);

		if (isRecurrent != null && isRecurrent.booleanValue()) {
			recurrenceType = tag.getStringAttribute(event, "RecurrenceType", false);
			if (recurrenceType == null) {
				if (isRecurrent.booleanValue())
					recurrenceType = "DAILY";
				else
					return;
			}

			RecurrenceInfo rInfo = new RecurrenceInfo();

			// Stays -1 only for an unknown type, in which case none of the four branches below
			// matches.
			int recurrenceFreqType = -1;

			if (recurrenceType.trim().equalsIgnoreCase("DAILY")) {
				recurrenceFreqType = 1;
			} else if (recurrenceType.trim().equalsIgnoreCase("WEEKLY")) {
				recurrenceFreqType = 2;
			} else if (recurrenceType.trim().equalsIgnoreCase("MONTHLY")) {
				recurrenceFreqType = 3;
			} else if (recurrenceType.trim().equalsIgnoreCase("YEARLY")) {
				recurrenceFreqType = 4;
			} else {
				attribName = "RecurrenceType";
				ExchangeExceptions.throwInvalidRecurrenceTypeException(attribName);
			}

			Date startTime = apt.getStartTime();
			// Set the recurrence frequency
			if (recurrenceFreqType == 1) {
				// Daily: RecurEveryWeekDay set to true overrides RecurrenceFrequency. Otherwise
				// the interval defaults to 1.
				Integer intObj = tag.getIntAttribute(event, "RecurrenceFrequency", false);
				Boolean everyWeekDay = tag.getBooleanAttribute(event, "RecurEveryWeekDay", false);
				if (everyWeekDay != null && everyWeekDay.booleanValue())
					rInfo.setRecurrenceEveryWeekDay();
				else
					rInfo.setDailyRecurrence(intObj == null ? 1 : intObj.intValue());
			} else if (recurrenceFreqType == 2) {
				Integer intObj;
				String weekDays;
				intObj = tag.getIntAttribute(event, "RecurrenceFrequency", false);
				weekDays = tag.getStringAttribute(event, "RecurrenceDays", false);
				// Weekly: without RecurrenceDays, the start time's weekday is used, or MON when
				// there is no start time. For example, a start on a Thursday gives THU, which is
				// then converted to TH.
				if (weekDays == null) {
					if (startTime != null)
						weekDays = getDayOfWeek(startTime);
					else
						weekDays = "MON";
				}

				weekDays = cfToExchangeWeekDays(weekDays, tag.getAction(), "RecurrenceDays");

				rInfo.setWeeklyRecurrence(intObj == null ? 1 : intObj.intValue(), weekDays);
			} else if (recurrenceFreqType == 3) {
				Integer intObj;
				String recurrWeek;
				String recurrDay;

				intObj = tag.getIntAttribute(event, "RecurrenceFrequency", false);
				recurrWeek = tag.getStringAttribute(event, "RecurrenceWeek", false);
				// Monthly: without RecurrenceWeek, only the interval is set. With it, the week is
				// combined with RecurrenceDay, whose default follows the same rule as the weekly
				// days.
				if (recurrWeek == null) {
					rInfo.setMonthlyRecurrence(intObj == null ? 1 : intObj.intValue());
				} else {
					recurrDay = tag.getStringAttribute(event, "RecurrenceDay", false);
					if (recurrDay == null) {
						if (apt.getStartTime() != null)
							recurrDay = getDayOfWeek(apt.getStartTime());
						else
							recurrDay = "MON";
					}

					recurrDay = cfToExchangeWeekDays(recurrDay, tag.getAction(), "RecurrenceDay");

					rInfo.setMonthlyRecurrence(recurrWeek, recurrDay, intObj == null ? 1 : intObj.intValue());
				}
			} else if (recurrenceFreqType == 4) {
				String recurrWeek;
				String recurrDay;
				String recurrMonth;
				int monthNum = 1;

				recurrWeek = tag.getStringAttribute(event, "RecurrenceWeek", false);

				// Yearly: without RecurrenceWeek, no parameters are passed. With it, the month
				// comes from RecurrenceMonth, else from the start time, else it stays 1. For
				// example, a start in March has MONTH 2, which plus 1 gives 3.
				if (recurrWeek == null) {
					rInfo.setYearlyRecurrence();
				} else {
					recurrDay = tag.getStringAttribute(event, "RecurrenceDay", false);

					recurrMonth = tag.getStringAttribute(event, "RecurrenceMonth", false);
					if (recurrMonth != null) {
						monthNum = validateMonth(recurrMonth, tag.getAction(), "RecurrenceMonth");
					} else if (apt.getStartTime() != null) {
						Calendar cal = Calendar.getInstance();
						cal.setTime(apt.getStartTime());
						monthNum = cal.get(Calendar.MONTH) + 1;
					}

					if (recurrDay == null) {
						if (apt.getStartTime() != null)
							recurrDay = getDayOfWeek(apt.getStartTime());
						else
							recurrDay = "MON";
					}
					recurrDay = cfToExchangeWeekDays(recurrDay, tag.getAction(), "RecurrenceDay");

					rInfo.setYearlyRecurrence(recurrWeek, recurrDay, monthNum);
				}
			}

			Boolean noEndDate = tag.getBooleanAttribute(event, "RecurrenceNoEndDate", false);
			Integer intObj = tag.getIntAttribute(event, "RecurrenceCount", false);
			Date endDate = tag.getDateAttribute(event, "RecurrenceEndDate", false);

			// Only one end rule is allowed, so any two of the three attributes together are
			// rejected. A supplied RecurrenceNoEndDate selects no end date whether it is true or
			// false. When none of the three is given, the series also has no end date.
			if (noEndDate != null) {
				if (intObj != null)
					ExchangeExceptions.throwInvalidRecurrenceFrequency("RecurrenceNoEndDate", "RecurrenceCount",
							"RecurrenceEndDate");
				if (endDate != null)
					ExchangeExceptions.throwInvalidRecurrenceFrequency("RecurrenceNoEndDate", "RecurrenceCount",
							"RecurrenceEndDate");
				rInfo.setNoRecurrenceEndDate();
			} else if (intObj != null) {
				if (endDate != null)
					ExchangeExceptions.throwInvalidRecurrenceFrequency("RecurrenceNoEndDate", "RecurrenceCount",
							"RecurrenceEndDate");
				rInfo.setEndRecurrenceAfterCount(intObj);
			} else if (endDate != null) {
				rInfo.setEndRecurrenceByDate(endDate);
			} else
				rInfo.setNoRecurrenceEndDate();

			// apt is marked as a series only once its recurrence info is complete.
			apt.setRecurringSeries(true);
			apt.setRecurrenceInfo(rInfo);
		} else
			return;
	}

	/**
	 * Maps a three-letter English month abbreviation to 1 through 12, ignoring case; for example,
	 * "sep" gives 9. The string is not trimmed, so " SEP" is reported as invalid under attribName.
	 */
	private static int validateMonth(String strMonth, String action, String attribName) {
		if (strMonth.equalsIgnoreCase("JAN")) {
			return 1;
		} else if (strMonth.equalsIgnoreCase("FEB")) {
			return 2;
		} else if (strMonth.equalsIgnoreCase("MAR")) {
			return 3;
		} else if (strMonth.equalsIgnoreCase("APR")) {
			return 4;
		} else if (strMonth.equalsIgnoreCase("MAY")) {
			return 5;
		} else if (strMonth.equalsIgnoreCase("JUN")) {
			return 6;
		} else if (strMonth.equalsIgnoreCase("JUL")) {
			return 7;
		} else if (strMonth.equalsIgnoreCase("AUG")) {
			return 8;
		} else if (strMonth.equalsIgnoreCase("SEP")) {
			return 9;
		} else if (strMonth.equalsIgnoreCase("OCT")) {
			return 10;
		} else if (strMonth.equalsIgnoreCase("NOV")) {
			return 11;
		} else if (strMonth.equalsIgnoreCase("DEC")) {
			return 12;
		} else {
			ExchangeExceptions.throwInvalidExchangeMonthValue(attribName);
			return -1;
		}
	}

	/**
	 * Splits the list with Utils.splitString, trims each entry and maps the three-letter day
	 * names, ignoring case, to comma-separated two-letter codes. For example, "mon, Wed" becomes
	 * "MO,WE". An empty split returns null, and an unknown day is reported under attribName.
	 */
	private static String cfToExchangeWeekDays(String weekDays, String action, String attribName) {
		String[] weekDaysArray = coldfusion.exchange.webdav.Utils.splitString(weekDays);

		if (weekDaysArray == null || weekDaysArray.length == 0)
			return null;

		StringBuffer buf = new StringBuffer();
		boolean first = true;
		for (int i = 0; i < weekDaysArray.length; ++i) {
			String aWeekDay = weekDaysArray[i].trim();
			if (!first)
				buf.append(",");
			else
				first = false;

			if (aWeekDay.equalsIgnoreCase("MON")) {
				buf.append("MO");
			} else if (aWeekDay.equalsIgnoreCase("TUE")) {
				buf.append("TU");
			} else if (aWeekDay.equalsIgnoreCase("WED")) {
				buf.append("WE");
			} else if (aWeekDay.equalsIgnoreCase("THU")) {
				buf.append("TH");
			} else if (aWeekDay.equalsIgnoreCase("FRI")) {
				buf.append("FR");
			} else if (aWeekDay.equalsIgnoreCase("SAT")) {
				buf.append("SA");
			} else if (aWeekDay.equalsIgnoreCase("SUN")) {
				buf.append("SU");
			} else
				ExchangeExceptions.throwInvalidExchangeDayValue(attribName);
		}
		return buf.toString();
	}

	/**
	 * Works in the default time zone and locale of Calendar.getInstance, where DAY_OF_WEEK runs
	 * from 1 for Sunday to 7 for Saturday. The result is the three-letter form that
	 * cfToExchangeWeekDays accepts.
	 */
	private static String getDayOfWeek(Date aDate) {
		Calendar cal = Calendar.getInstance();
		cal.setTime(aDate);
		int day = cal.get(Calendar.DAY_OF_WEEK);

		switch (day) {
		case 1:
			return "SUN";
		case 2:
			return "MON";
		case 3:
			return "TUE";
		case 4:
			return "WED";
		case 5:
			return "THU";
		case 6:
			return "FRI";
		case 7:
			return "SAT";
		}
		return "MON";
	}

	/**
	 * Deletes every appointment whose id appears in the tag's uid list, split by
	 * Utils.splitString; unlike modify, several uids are allowed here. The uid check happens
	 * before any connection is opened.
	 */
	static void deleteCalendarEvents(ExchangeCalendarTag tag) {
		String uids = tag.getUid();
		if (uids == null) {
			throw new RequiredAttributesException(tag.getTagPublicName(), "uid");
		}

		ExchangeConnection con = null;
		boolean getTempConnection = false;
		con = tag.getConnection(false);
		if (con == null) {
			con = tag.createConnection();
			getTempConnection = true;
		}

		String[] uidArray = coldfusion.exchange.webdav.Utils.splitString(uids);

		boolean notify = tag.isNotify();
		String message = null;
		message = tag.getMessage();

		// A non-blank message turns notification on even when notify is false. A message made only
		// of spaces leaves notify as it was.
		if (!notify && message != null && message.trim().length() > 0)
			notify = true;

		try {
			con.deleteAppointments(uidArray, notify, message);
		} catch (Throwable t) {
			tag.processException(t);
		} finally {
			if (getTempConnection)
				con.closeConnection();
		}

	}

	/**
	 * Sends an accept, tentative or decline reply to the meeting request named by uid. uid and
	 * responseType are both checked before a connection is opened, and responseType is matched
	 * without case to the codes 3, 2 and 4.
	 */
	static void respondCalendarEvent(ExchangeCalendarTag tag) {
		String uid = tag.getUid();
		if (uid == null) {
			throw new RequiredAttributesException(tag.getTagPublicName(), "uid");
		}

		String respType = tag.getResponseType();
		if (respType == null)
			throw new RequiredAttributesException(tag.getTagPublicName(), "responseType");

		// Stays 0 only when the response type is not recognised.
		int responseType = 0;
		if (respType.equalsIgnoreCase("accept"))
			responseType = 3;
		else if (respType.equalsIgnoreCase("tentative"))
			responseType = 2;
		else if (respType.equalsIgnoreCase("decline"))
			responseType = 4;
		else {
			ExchangeExceptions.throwInvalidCalendarResponseType("responseType");
		}

		ExchangeConnection con = null;
		boolean getTempConnection = false;
		con = tag.getConnection(false);
		if (con == null) {
			con = tag.createConnection();
			getTempConnection = true;
		}

		boolean notify = tag.isNotify();
		String message = null;

		message = tag.getMessage();

		if (!notify && message != null && message.trim().length() > 0)
			notify = true;

		try {
			con.responseToMeetingRequest(uid, responseType, notify, message);
		} catch (Throwable t) {
			tag.processException(t);
		} finally {
			if (getTempConnection)
				con.closeConnection();
		}

	}

	/**
	 * Matches the eleven named labels, ignoring case, to 0 through 10, then falls back to parsing
	 * the text as an integer. So "7" and "Needs Preparation" both give 7. The text is not trimmed,
	 * and anything else returns -1.
	 */
	public static int getLabelCode(String labelDesc) {
		if (labelDesc.equalsIgnoreCase("None"))
			return 0;
		if (labelDesc.equalsIgnoreCase("Important"))
			return 1;
		if (labelDesc.equalsIgnoreCase("Business"))
			return 2;
		if (labelDesc.equalsIgnoreCase("Personal"))
			return 3;
		if (labelDesc.equalsIgnoreCase("Vacation"))
			return 4;
		if (labelDesc.equalsIgnoreCase("Must Attend"))
			return 5;
		if (labelDesc.equalsIgnoreCase("Travel Required"))
			return 6;
		if (labelDesc.equalsIgnoreCase("Needs Preparation"))
			return 7;
		if (labelDesc.equalsIgnoreCase("Birthday"))
			return 8;
		if (labelDesc.equalsIgnoreCase("Anniversary"))
			return 9;
		if (labelDesc.equalsIgnoreCase("Phone Call"))
			return 10;
		try {
			return Integer.parseInt(labelDesc);
		} catch (NumberFormatException e) {
			// neither a known label name nor a numeric code
		}
		return -1;
	}

	/**
	 * Reverses getLabelCode for 0 through 10. Any other code comes back as its decimal text; for
	 * example, 12 gives "12", which getLabelCode turns back into 12.
	 */
	public static String getLabelDesc(int labelCode) {
		switch (labelCode) {
		case 0:
			return "None";
		case 1:
			return "Important";
		case 2:
			return "Business";
		case 3:
			return "Personal";
		case 4:
			return "Vacation";
		case 5:
			return "Must Attend";
		case 6:
			return "Travel Required";
		case 7:
			return "Needs Preparation";
		case 8:
			return "Birthday";
		case 9:
			return "Anniversary";
		case 10:
			return "Phone Call";
		}
		return String.valueOf(labelCode);
	}

	/**
	 * Fetches the room lists and stores them as a RoomQuery under the tag's name. The query is
	 * built after the finally block, so a temporary connection is already closed by then.
	 */
	public static void getRoomList(ExchangeCalendarTag tag) {
		ExchangeConnection con = null;
		boolean getTempConnection = false;
		con = tag.getConnection(false);
		if (con == null) {
			con = tag.createConnection();
			getTempConnection = true;
		}

		ArrayList calResults = null;

		try {
			calResults = con.getRoomList();
		} catch (Throwable t) {
			tag.processException(t);
		} finally {
			if (getTempConnection)
				con.closeConnection();
		}

		RoomQuery queryResult = new RoomQuery();
		queryResult.populate(calResults);
		tag.getPageContext().setAttribute(tag.getName(), queryResult);

	}

	/**
	 * Lists the rooms of the room list whose address the tag holds, wrapped in an EmailAddress,
	 * and stores them as a RoomQuery.
	 */
	public static void getRooms(ExchangeCalendarTag tag) {
		ExchangeConnection con = null;
		boolean getTempConnection = false;
		con = tag.getConnection(false);
		if (con == null) {
			con = tag.createConnection();
			getTempConnection = true;
		}

		ArrayList calResults = null;

		try {

			String roomListAddress = tag.getEmailAddress();
			EmailAddress address = new EmailAddress();
			address.setAddress(roomListAddress);

			calResults = con.getRooms(address);

		} catch (Throwable t) {
			tag.processException(t);
		} finally {
			if (getTempConnection)
				con.closeConnection();
		}

		RoomQuery queryResult = new RoomQuery();
		queryResult.populate(calResults);
		tag.getPageContext().setAttribute(tag.getName(), queryResult);

	}

	/**
	 * Gets availability for the tag's attendees, split by Utils.splitString with each one trimmed,
	 * between the start and end dates, using the data type the tag requests. The result is stored
	 * as a UserAvailabilityQuery.
	 */
	public static void getUserAvailability(ExchangeCalendarTag tag) {
		ExchangeConnection con = null;
		boolean getTempConnection = false;
		con = tag.getConnection(false);
		if (con == null) {
			con = tag.createConnection();
			getTempConnection = true;
		}

		CFUserAvailability userAvailability = null;

		try {
			String attendeesStr = tag.getAttendees();
			String[] splits = coldfusion.exchange.webdav.Utils.splitString(attendeesStr);
			List<String> attendees = new ArrayList<String>();
			for (String string : splits) {
				attendees.add(string.trim());
			}

			Date startDate = tag.getStartDate();
			Date endDate = tag.getEndDate();

			// Same check as in getCalendarEvents: only an end strictly before the start is
			// rejected, and a missing date skips the check.
			if (startDate != null && endDate != null)
				if (endDate.compareTo(startDate) < 0)
					ExchangeExceptions.throwInvalidStartEndTimeException();

			AvailabilityData type = tag.getDataRequestType();

			userAvailability = con.getUserAvailability(attendees, startDate, endDate, type);

		} catch (Throwable t) {
			tag.processException(t);
		} finally {
			if (getTempConnection)
				con.closeConnection();
		}

		UserAvailabilityQuery queryResult = new UserAvailabilityQuery();
		queryResult.populate(userAvailability);
		tag.getPageContext().setAttribute(tag.getName(), queryResult);

	}
}
