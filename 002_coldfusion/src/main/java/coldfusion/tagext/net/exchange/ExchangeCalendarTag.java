/*
 * Backs the Exchange calendar tag: setters validate and store the event struct, folder selection
 * and availability parameters, and addFilter collects get-action criteria into an
 * AppointmentFilterInfo. doStartTag requires an event for create and modify. doEndTag branches on
 * the action, handing work to CalendarTagHelper or the inherited attachment methods, and then
 * calls release. Attribute setters and any addFilter calls must therefore happen before doEndTag,
 * because that is where the collected state is read. Afterwards release clears the event, the
 * filter, the message and the response type.
 */
package coldfusion.tagext.net.exchange;

import coldfusion.exchange.AppointmentFilterInfo;
import coldfusion.exchange.webservice.AvailabilityData;
import coldfusion.tagext.validation.RequiredAttributesException;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.PageContext;

import org.apache.commons.lang.StringUtils;

public class ExchangeCalendarTag extends ExchangeTag implements ExchangeFilterable, CalendarConstants {

    private static final long serialVersionUID = 1L;
    /**
     * Event struct for create and modify; setEvent fills it only after both structural and
     * recurrence validation have run, and release clears it after every end tag.
     */
    private Map event = null;
    private String responseType = null;
    private String message = null;
    private String folderPath = null;
    private String folderId = null;
    /**
     * Default separator for folderPath; doEndTag copies it into the filter only when folderPath is
     * used and folderId is not set.
     */
    private String pathDelimiter = "/";

    /**
     * Whitelist of filter names for addFilter; both key and value are the upper-cased attribute
     * name, so the maps act as name sets.
     */
    private static HashMap<String, String> validFilterAttributes = new HashMap<String, String>();
    private static HashMap<String, String> validEventAttributes = new HashMap<String, String>();

    /**
     * Package-visible filter that addFilter fills one attribute at a time; release swaps in a
     * fresh instance so criteria do not carry over to the next use of the tag.
     */
    AppointmentFilterInfo filterInfo = new AppointmentFilterInfo();
    private String emailAddress;
    private String attendees;
    private java.util.Date startDate;
    private java.util.Date endDate;
    /**
     * Set only through setDataRequestType, which maps the text onto one of three AvailabilityData
     * constants; null until that setter runs.
     */
    private AvailabilityData dataRequestType;
    /**
     * Backs the getOccurrence attribute; starts false and is not reset by release.
     */
    private boolean rOccurrence = false; 
    
    static {
        //Attributes allowed in the event struct for create and modify.
        validEventAttributes.put("StartTime".toUpperCase(), "StartTime".toUpperCase());
        validEventAttributes.put("EndTime".toUpperCase(), "EndTime".toUpperCase());
        validEventAttributes.put("Duration".toUpperCase(), "Duration".toUpperCase());
        validEventAttributes.put("Subject".toUpperCase(), "Subject".toUpperCase());
        validEventAttributes.put("Message".toUpperCase(), "Message".toUpperCase());
        validEventAttributes.put("Location".toUpperCase(), "Location".toUpperCase());
        validEventAttributes.put("RequiredAttendees".toUpperCase(), "RequiredAttendees".toUpperCase());
        validEventAttributes.put("OptionalAttendees".toUpperCase(), "OptionalAttendees".toUpperCase());
        validEventAttributes.put("Organizer".toUpperCase(), "Organizer".toUpperCase());
        validEventAttributes.put("reminder".toUpperCase(), "reminder".toUpperCase());
        validEventAttributes.put("Importance".toUpperCase(), "Importance".toUpperCase());
        validEventAttributes.put("Sensitivity".toUpperCase(), "Sensitivity".toUpperCase());
        validEventAttributes.put("IsRecurring".toUpperCase(), "IsRecurring".toUpperCase());
        validEventAttributes.put("AllDayEvent".toUpperCase(), "AllDayEvent".toUpperCase());
        validEventAttributes.put("RecurrenceType".toUpperCase(), "RecurrenceType".toUpperCase());
        validEventAttributes.put("RecurrenceNoEndDate".toUpperCase(), "RecurrenceNoEndDate".toUpperCase());        
        validEventAttributes.put("RecurrenceCount".toUpperCase(), "RecurrenceCount".toUpperCase());
        validEventAttributes.put("RecurrenceEndDate".toUpperCase(), "RecurrenceEndDate".toUpperCase());
        validEventAttributes.put("RecurrenceFrequency".toUpperCase(), "RecurrenceFrequency".toUpperCase());
        validEventAttributes.put("RecurEveryWeekDay".toUpperCase(), "RecurEveryWeekDay".toUpperCase());
        validEventAttributes.put("RecurrenceDays".toUpperCase(), "RecurrenceDays".toUpperCase());
        validEventAttributes.put("RecurrenceWeek".toUpperCase(), "RecurrenceWeek".toUpperCase());
        validEventAttributes.put("RecurrenceDay".toUpperCase(), "RecurrenceDay".toUpperCase());
        validEventAttributes.put("RecurrenceMonth".toUpperCase(), "RecurrenceMonth".toUpperCase());
        validEventAttributes.put("attachments".toUpperCase(), "attachments".toUpperCase());
        validEventAttributes.put("FromId".toUpperCase(), "FromId".toUpperCase());
        validEventAttributes.put("Resources".toUpperCase(), "Resources".toUpperCase());
        validEventAttributes.put("Categories".toUpperCase(), "Categories".toUpperCase());
        validEventAttributes.put("Label".toUpperCase(), "Label".toUpperCase());

        //Filter attributes accepted by the get action.
        validFilterAttributes.put("StartTime".toUpperCase(), "StartTime".toUpperCase());
        validFilterAttributes.put("from".toUpperCase(), "from".toUpperCase());
        validFilterAttributes.put("to".toUpperCase(), "to".toUpperCase());
        validFilterAttributes.put("EndTime".toUpperCase(), "EndTime".toUpperCase());
        validFilterAttributes.put("value".toUpperCase(), "value".toUpperCase());
        validFilterAttributes.put("AllDayEvent".toUpperCase(), "AllDayEvent".toUpperCase());
        validFilterAttributes.put("HasAttachment".toUpperCase(), "HasAttachment".toUpperCase());
        validFilterAttributes.put("Importance".toUpperCase(), "Importance".toUpperCase());
        validFilterAttributes.put("IsRecurring".toUpperCase(), "IsRecurring".toUpperCase());
        validFilterAttributes.put("Location".toUpperCase(), "Location".toUpperCase());
        validFilterAttributes.put("MaxRows".toUpperCase(), "MaxRows".toUpperCase());
        validFilterAttributes.put("Message".toUpperCase(), "Message".toUpperCase());
        validFilterAttributes.put("OptionalAttendees".toUpperCase(), "OptionalAttendees".toUpperCase());
        validFilterAttributes.put("Organizer".toUpperCase(), "Organizer".toUpperCase());
        validFilterAttributes.put("RequiredAttendees".toUpperCase(), "RequiredAttendees".toUpperCase());
        validFilterAttributes.put("Resources".toUpperCase(), "Resources".toUpperCase());
        validFilterAttributes.put("Sensitivity".toUpperCase(), "Sensitivity".toUpperCase());
        validFilterAttributes.put("Subject".toUpperCase(), "Subject".toUpperCase());
        validFilterAttributes.put("FromId".toUpperCase(), "FromId".toUpperCase());
        validFilterAttributes.put("Duration".toUpperCase(), "Duration".toUpperCase());
        validFilterAttributes.put("uid".toUpperCase(), "uid".toUpperCase());
        validFilterAttributes.put("Categories".toUpperCase(), "Categories".toUpperCase());
        validFilterAttributes.put("Label".toUpperCase(), "Label".toUpperCase());
        validFilterAttributes.put("lastModified".toUpperCase(), "lastModified".toUpperCase());
        validFilterAttributes.put("recurrenceid".toUpperCase(), "recurrenceid".toUpperCase());
        validFilterAttributes.put("recurrenceidrange".toUpperCase(), "recurrenceidrange".toUpperCase());
    } 

    /**
     * Exposes the collected criteria to code in the same package, reflecting every addFilter call
     * made since the last release.
     */
    AppointmentFilterInfo getFilterInfo() {
        return filterInfo;
    }

    PageContext getPageContext() {
        return pageContext;
    }

    /**
     * Validates one filter entry and records it on filterInfo. The name must be in
     * validFilterAttributes. The map e carries either a "value" key or, for StartTime, EndTime and
     * lastModified, "from" and "to" keys. Date attributes take a range; every other attribute
     * needs a non-empty String value, which is then checked or converted by type before the
     * matching setter is called.
     */
    public void addFilter(String attribName, HashMap e) {
        if (!isValidAttributeKey(attribName, validFilterAttributes)) {
            ExchangeExceptions.throwInvalidFilterAttributeKeyException(attribName, "cfexchangecalendar");
        }

        // Read up front because the date branches use it only to choose which error to report,
        // while the other branches require it.
        Object value = e.get("value");

        // A StartTime range may be open on either side: supplying only "from" stores a null upper
        // bound, and the reverse stores a null lower bound.
        if (attribName.equalsIgnoreCase("StartTime")) {
            Date fromDate = null;
            Date toDate = null;

            if (e.containsKey("from")) {
                fromDate = ExchangeTag.castDate(e.get("from"), "from");
            }
            if (e.containsKey("to")) {
                toDate = ExchangeTag.castDate(e.get("to"), "to");
            }

            // Rejects reversed ranges: a "from" later than its "to" gives compareTo a negative
            // result. Equal dates pass, so a single instant is allowed.
            if (fromDate != null &&
                    toDate != null &&
                    toDate.compareTo(fromDate) < 0) {
                ExchangeExceptions.throwInvalidStartEndTimeException();
            }

            // With no bound given, a filter that used "value" instead of from/to gets the more
            // specific date-filter error first; otherwise the generic invalid-value error is used.
            if (fromDate == null && toDate == null) {
                if (value != null) {
                    ExchangeExceptions.throwInvalidFilterAttributesForDateExcpetion();
                }
                ExchangeExceptions.throwInvalidAttributeValueException("StartTime");
            } else {
                filterInfo.setFromStartTime(fromDate);
                filterInfo.setToStartTime(toDate);
            }
            // Leaves early, unlike the EndTime and lastModified branches, which reach the end of
            // the method by falling out of the if-chain.
            return;
        } else if (attribName.equalsIgnoreCase("EndTime")) {
            // Same from/to parsing and ordering rules as StartTime, but the bounds go to the
            // end-time fields of the filter.
            Date fromDate = null;
            Date toDate = null;

            if (e.containsKey("from")) {
                fromDate = ExchangeTag.castDate(e.get("from"), "from");
            }
            if (e.containsKey("to")) {
                toDate = ExchangeTag.castDate(e.get("to"), "to");
            }

            if (fromDate != null &&
                    toDate != null &&
                    toDate.compareTo(fromDate) < 0) {
                ExchangeExceptions.throwInvalidStartEndTimeException();
            }

            if (fromDate == null && toDate == null) {
                if (value != null) {
                    ExchangeExceptions.throwInvalidFilterAttributesForDateExcpetion();
                }
                ExchangeExceptions.throwInvalidAttributeValueException("EndTime");
            } else {
                filterInfo.setFromEndTime(fromDate);
                filterInfo.setToEndTime(toDate);
            }
            
        } else if (attribName.equalsIgnoreCase("lastModified")) {

            // Applies the same range rules to the last-modified date, for example from only, to
            // only, or both with to not before from.
            Date fromDate = null;
            Date toDate = null;

            if (e.containsKey("from")) {
                fromDate = ExchangeTag.castDate(e.get("from"), "from");
            }
            if (e.containsKey("to")) {
                toDate = ExchangeTag.castDate(e.get("to"), "to");
            }

            if (fromDate != null && toDate != null && toDate.compareTo(fromDate) < 0) {
                ExchangeExceptions.throwInvalidStartEndTimeException();
            }

            if (fromDate == null && toDate == null) {
                if (value != null) {
                    ExchangeExceptions.throwInvalidFilterAttributesForDateExcpetion();
                }
                ExchangeExceptions.throwInvalidAttributeValueException("lastModified");
            } else {
                filterInfo.setFromLastModifiedDate(fromDate);
                filterInfo.setToLastModifiedDate(toDate);
            }
            
        } else {
            // Every non-date attribute needs a value; both a missing key and an empty string such
            // as "" go to the empty-value error.
            if (value == null || value.toString().length() == 0) {
                ExchangeExceptions.throwEmptyAttributeValueException(attribName);
            }

            // Non-date values must arrive as String, even when they are later cast to boolean or
            // int.
            if (!(value instanceof String)) {
                ExchangeExceptions.throwInvalidStringValueException(attribName);
            }

            if (attribName.equalsIgnoreCase("AllDayEvent")) {
                filterInfo.setIsAllDay(ExchangeTag.castBoolean(value, "AllDayEvent"));
            } else if (attribName.equalsIgnoreCase("HasAttachment")) {
                filterInfo.setHasAttachment(ExchangeTag.castBoolean(value, "HasAttachment"));
            } else if (attribName.equalsIgnoreCase("Importance")) { // validate here
                // Importance and Sensitivity are checked by the inherited validators before they
                // are stored, so filterInfo only receives accepted text.
                if (!validateImportance(value.toString())) {
                    ExchangeExceptions.throwInvalidImportanceException("Importance");
                }
                filterInfo.setImportance(value.toString());
            } else if (attribName.equalsIgnoreCase("IsRecurring")) {
                // The boolean is stored as an int flag: true becomes 1 and false becomes 0.
                boolean isRecurring = ExchangeTag.castBoolean(value, "IsRecurring");
                filterInfo.setRecurringSeries(isRecurring ? 1 : 0);
            } else if (attribName.equalsIgnoreCase("Location")) {
                filterInfo.setLocation(value.toString());
            } else if (attribName.equalsIgnoreCase("MaxRows")) {
                int maxRows = ExchangeTag.castInt(value, "MaxRows");
                // Accepts -1 and any positive count: 5 and -1 are stored, while 0 and -3 are
                // rejected as non-positive.
                if (maxRows <= 0 && maxRows != -1)
                {
                    ExchangeExceptions.throwNonPositiveValueException("MaxRows");
                }
                filterInfo.setMaxRows(maxRows);
            } else if (attribName.equalsIgnoreCase("Message")) {
                filterInfo.setMessage(value.toString());
            } else if (attribName.equalsIgnoreCase("OptionalAttendees")) {
                filterInfo.setOptionalAttendees(value.toString());
            } else if (attribName.equalsIgnoreCase("Organizer")) {
                filterInfo.setOrganizer(value.toString());
            } else if (attribName.equalsIgnoreCase("RequiredAttendees")) {
                filterInfo.setRequiredAttendees(value.toString());
            } else if (attribName.equalsIgnoreCase("Resources")) {
                filterInfo.setResources(value.toString());
            } else if (attribName.equalsIgnoreCase("Sensitivity")) {// validate here
                
                if (!validateSensitivity(value.toString())) {
                    ExchangeExceptions.throwInvalidSensitivityException("Sensitivity");
                }
                filterInfo.setSensitivity(value.toString());
            } else if (attribName.equalsIgnoreCase("Subject")) {
                filterInfo.setSubject(value.toString());
            } else if (attribName.equalsIgnoreCase("FromId")) {
                filterInfo.setFromId(value.toString());
            } else if (attribName.equalsIgnoreCase("Duration")) {
                // Parsed as an int through castInt with no range check here, unlike MaxRows.
                filterInfo.setDuration(ExchangeTag.castInt(value, "Duration"));
            } else if (attribName.equalsIgnoreCase("uid")) {
                // The empty check above does not trim, so this catches a value made only of
                // spaces, such as "  ".
                if (value == null || value.toString().trim().length() == 0) {
                    ExchangeExceptions.throwInvalidAttributeValueException("uid");
                }
                filterInfo.setUids(value.toString());
            } else if (attribName.equalsIgnoreCase("Categories")) {
                filterInfo.setCategories(value.toString());
            } else if (attribName.equalsIgnoreCase("Label")) {
                // The label name is turned into a numeric code, and a negative code marks an
                // unknown label.
                int labelCode = CalendarTagHelper.getLabelCode(value.toString());
                if (labelCode < 0) {
                    ExchangeExceptions.throwInvalidLabelException("Label");
                }
                filterInfo.setLabel(new Integer(labelCode));

            } else if (attribName.equalsIgnoreCase("recurrenceid")) {
                
                //Normalize the date format; any timezone suffix is dropped.
                String recurrenceIdValue = value.toString();
                if (recurrenceIdValue != null) {
                    recurrenceIdValue = recurrenceIdValue.trim();
                    // Trimming happens before the replacements, so a "<date>T<time>Z" value
                    // becomes "<date> <time>". Every T and Z anywhere in the text is replaced, in
                    // either case, not just the separator and suffix.
                    recurrenceIdValue = recurrenceIdValue.replace("T", " ");
                    recurrenceIdValue = recurrenceIdValue.replace("t", " ");
                    recurrenceIdValue = recurrenceIdValue.replace("Z", "");
                    recurrenceIdValue = recurrenceIdValue.replace("z", "");
                }
                filterInfo.setRecurrenceId(recurrenceIdValue);

            } else if (attribName.equalsIgnoreCase("recurrenceidrange")) {
                
                //Normalize the date format; any timezone suffix is dropped.
                String recurrenceIdRangeValue = value.toString();
                if (recurrenceIdRangeValue != null) {
                    recurrenceIdRangeValue = recurrenceIdRangeValue.trim();
                    // Same normalization as recurrenceid: trim, then T/t become spaces and Z/z are
                    // removed.
                    recurrenceIdRangeValue = recurrenceIdRangeValue.replace("T", " ");
                    recurrenceIdRangeValue = recurrenceIdRangeValue.replace("t", " ");
                    recurrenceIdRangeValue = recurrenceIdRangeValue.replace("Z", "");
                    recurrenceIdRangeValue = recurrenceIdRangeValue.replace("z", "");
                }                
                filterInfo.setRecurrenceIdRange(recurrenceIdRangeValue);
            }
        }
    }

    /**
     * The parent start tag runs first and then onTagStart; only after both is the event
     * requirement checked, for create and modify alone.
     */
    public int doStartTag()
            throws JspException {
        super.doStartTag();
        onTagStart();

        //event is required for both create and modify
        if ((action.equalsIgnoreCase("create") || action.equalsIgnoreCase("modify")) && getEvent() == null) {
            throw new RequiredAttributesException(getTagPublicName(), "event");
        }
        // The body is evaluated so that nested content can run before doEndTag, for example adding
        // filters through addFilter.
        return EVAL_BODY_INCLUDE;
    }

    /**
     * Does the tag's work at the end, after the body has had a chance to add filters. An action
     * that matches none of the branches does nothing, and release and onTagEnd still run.
     */
    public int doEndTag()
            throws JspException {

        super.doEndTag();
        // The get action needs name. The folder is set on the filter just before the helper call,
        // because release replaced filterInfo at the end of the previous use and the folder
        // attributes live on the tag itself.
        if (action.equalsIgnoreCase("get")) {
            //validate required attributes            
            if (getName() == null) {
                throw new RequiredAttributesException(getTagPublicName(), "name");
            }
            //Only pull from the root if no particular folder was specified.
            if (folderId != null) {
                // folderId wins over folderPath when both are set; in that case the delimiter is
                // not passed either.
                filterInfo.setCalendarFolderId(folderId);
            } else if (folderPath != null) {
                filterInfo.setCalendarFolderPath(folderPath);
                filterInfo.setPathDelimitter(pathDelimiter);
            }
            // By this point filterInfo holds every criterion added through addFilter during the
            // body.
            CalendarTagHelper.getCalendarEvents(this);
        } else if (action.equalsIgnoreCase("create")) {
            // The boolean tells saveCalendarEvent which operation to perform: true for create
            // here, false for the modify branch below, which shares the same event struct.
            CalendarTagHelper.saveCalendarEvent(this, getEvent(), true);
        } else if (action.equalsIgnoreCase("modify")) {
            CalendarTagHelper.saveCalendarEvent(this, getEvent(), false);
        } else if (action.equalsIgnoreCase("delete")) {
            CalendarTagHelper.deleteCalendarEvents(this);
        } else if (action.equalsIgnoreCase("respond")) {
            CalendarTagHelper.respondCalendarEvent(this);
        } else if (action.equalsIgnoreCase("getAttachments")) {
            getAttachments(1);
        } else if (action.equalsIgnoreCase("deleteAttachments")) {
            deleteAttachments(1);
        } else if(action.equalsIgnoreCase("getroomlist")) {
        	// getroomlist, getrooms and getuseravailability each require name, like get, before
        	// their helper is called.
        	if (getName() == null) {
                throw new RequiredAttributesException(getTagPublicName(), "name");
            }
            CalendarTagHelper.getRoomList(this);
        } else if(action.equalsIgnoreCase("getrooms")) {
        	if (getName() == null) {
                throw new RequiredAttributesException(getTagPublicName(), "name");
            }
            CalendarTagHelper.getRooms(this);
        } else if(action.equalsIgnoreCase("getuseravailability")) {
        	if (getName() == null) {
                throw new RequiredAttributesException(getTagPublicName(), "name");
            }
            CalendarTagHelper.getUserAvailability(this);
        }

        // Clears per-call state before onTagEnd; folder, date, attendee and availability fields
        // are not reset by release and keep their values.
        release();
        onTagEnd();
        return EVAL_PAGE;
    }

    public Map getEvent() {
        return event;
    }

    public void setEvent(Map event) {
        // The struct is checked against validEventAttributes and then its recurrence text fields
        // are checked; both run before the field is assigned.
        validateStruct(event, validEventAttributes, "cfexchangecalendar", "event");
        validateRecurrenceValues(event);
        this.event = event;

    }

    public String getResponseType() {
        return responseType;
    }

    public void setResponseType(String responseType) {
        this.responseType = responseType;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    /**
     * Resets only event, filterInfo, message and responseType on top of the parent's release; a
     * new filter object is created instead of setting null, so later addFilter calls still have a
     * target.
     */
    public void release() {
        super.release();
        event = null;
        filterInfo = new AppointmentFilterInfo();
        message = null;
        responseType = null;
    }

    /**
     * Checks each recurrence string in the event by upper-casing and trimming it, then looking for
     * it as a substring of a fixed list. A field that is absent (null) is skipped.
     */
    private void validateRecurrenceValues(Map event) {
        String rType = (String) event.get("RecurrenceType");

        // Substring lookup: "weekly " becomes "WEEKLY", which is found at index 8 of the list, so
        // it passes; a value not found in the list returns -1 and is rejected.
        if ((rType) != null && ("DAILY | WEEKLY | MONTHLY | YEARLY".indexOf(rType.toUpperCase().trim()) == -1)) {
            ExchangeExceptions.throwInvalidRecurrenceTypeException("RecurrenceType");
        }

        rType = (String) event.get("RecurrenceDay");

        // RecurrenceDay must be one of the three-letter day names in the list, matched the same
        // way after upper-casing and trimming.
        if ((rType) != null && ("MON, TUE, WED, THU, FRI, SAT, SUN".indexOf(rType.toUpperCase().trim()) == -1)) {
            ExchangeExceptions.throwInvalidExchangeDayValue("RecurrenceDay");
        }

        rType = (String) event.get("RecurrenceWeek");

        if ((rType) != null && ("FIRST | SECOND | THIRD | FOURTH | LAST".indexOf(rType.toUpperCase().trim()) == -1)) {
            ExchangeExceptions.throwInvalidExchangeWeekValue("RecurrenceWeek");
        }

        rType = (String) event.get("RecurrenceMonth");

        if ((rType) != null && ("JAN, FEB, MAR, APR, MAY, JUN, JUL, AUG, SEP, OCT, NOV, DEC".indexOf(rType.toUpperCase().trim()) == -1)) {
            ExchangeExceptions.throwInvalidExchangeMonthValue("RecurrenceMonth");
        }

        // RecurrenceDays is a comma-separated list such as "mon,wed,fri"; each token is
        // upper-cased and looked up on its own, and any token that is not found rejects the whole
        // field.
        rType = (String) event.get("RecurrenceDays");
        if ((rType) != null) {
            StringTokenizer st = new StringTokenizer(rType, ",");
            while (st.hasMoreTokens()) {
                // Tokens are not trimmed, so "mon, wed" yields " WED", which still matches because
                // the list itself contains ", WED".
                if (("MON, TUE, WED, THU, FRI, SAT, SUN".indexOf(st.nextToken().toUpperCase())) == -1) {
                    ExchangeExceptions.throwInvalidExchangeDaysValue("RecurrenceDays");
                }
            }
        }
    }

	public String getEmailAddress() {
		return emailAddress;
	}

	public void setEmailAddress(String emailAddress) {
		this.emailAddress = emailAddress;
	}
	
	public void setAttendees(String attendees) {
		this.attendees = attendees;
	}
	
	public String getAttendees() {
		return this.attendees;
	}

	public void setGetOccurrence(boolean rOccurrence) {
		this.rOccurrence = rOccurrence;
	}

	public boolean getGetOccurrence() {
		return this.rOccurrence;
	}
	
	/**
	 * castDate parses the text, and a null result is reported as an invalid StartDate.
	 */
	public void setStartDate(String startDate) {
		this.startDate = ExchangeTag.castDate(startDate, "StartDate");
		if(null == this.startDate)
			ExchangeExceptions.throwInvalidAttributeValueException("StartDate");
	}

	public java.util.Date getStartDate() {
		return this.startDate;
	}
	
	/**
	 * Same rule as setStartDate: a string that castDate cannot turn into a Date is reported as an
	 * invalid EndDate.
	 */
	public void setEndDate(String endDate) {
		this.endDate = ExchangeTag.castDate(endDate, "EndDate");
		if(null == this.endDate)
			ExchangeExceptions.throwInvalidAttributeValueException("EndDate");
	}

	public java.util.Date getEndDate() {
		return this.endDate;
	}
	
	/**
	 * Null or blank text is rejected first; the trimmed text is then compared, ignoring case, with
	 * the toString of three AvailabilityData constants, and anything else is reported as invalid.
	 */
	public void setDataRequestType(String dataRequestType) {
		if( null == dataRequestType || 0 == dataRequestType.trim().length())
			ExchangeExceptions.throwInvalidAttributeValueException("DataRequestType");
		if(dataRequestType.trim().equalsIgnoreCase(AvailabilityData.FreeBusy.toString())) {
			this.dataRequestType = AvailabilityData.FreeBusy;
		}
		else if(dataRequestType.trim().equalsIgnoreCase(AvailabilityData.FreeBusyAndSuggestions.toString())) {
			this.dataRequestType = AvailabilityData.FreeBusyAndSuggestions;
		}
		else if(dataRequestType.trim().equalsIgnoreCase(AvailabilityData.Suggestions.toString())) {
			this.dataRequestType = AvailabilityData.Suggestions;
		}
		else
			ExchangeExceptions.throwInvalidAttributeValueException("DataRequestType");
	}
	
	public AvailabilityData getDataRequestType() {
		return this.dataRequestType;
	}

	public String getFolderPath() {
		return folderPath;
	}

	public void setFolderPath(String folderPath) {
		// Blank paths are reported as invalid; unlike folderId and pathDelimiter, the path is
		// stored without trimming.
		if(StringUtils.isBlank(folderPath))
			ExchangeExceptions.throwInvalidAttributeValueException("folderPath");
		this.folderPath = folderPath;
	}

	public String getPathDelimiter() {
		return pathDelimiter;
	}

	public void setPathDelimiter(String pathDelimiter) {
		if(StringUtils.isBlank(pathDelimiter))
			ExchangeExceptions.throwInvalidAttributeValueException("pathDelimiter");
		// Stored trimmed, so " \ " is kept as "\"; blank input is reported before the trim is
		// reached.
		this.pathDelimiter = pathDelimiter.trim();
	}

	public String getFolderId() {
		return folderId;
	}

	public void setFolderId(String folderId) {
		// Blank ids are reported as invalid; a set id overrides folderPath when doEndTag builds
		// the get filter.
		if(StringUtils.isBlank(folderId))
			ExchangeExceptions.throwInvalidAttributeValueException("folderId");
		this.folderId = folderId.trim();
	}
}
