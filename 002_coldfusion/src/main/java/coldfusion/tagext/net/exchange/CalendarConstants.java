package coldfusion.tagext.net.exchange;

/**
 * <P>The interface <CODE>CalendarConstants</CODE> defines the constants used
 * by the calendar support of the Exchange tags: query column names, tag
 * attribute names, action names, attribute values and label values.
 */
public interface CalendarConstants extends ExchangeConstants
{
    //=======================================================================
    //        Tag attribute constants
    //=======================================================================
    
    /**
     * <CD>StartTime</CD> - for Appointment objects. CFQUERY column name
     * constant, value is String key_StartTime. The value is a
     * Date-time object that indicates the time when the meeting begins.
     */
    String key_StartTime = "StartTime";

    /**
     * <CD>EndTime</CD> - for Appointment objects. CFQUERY column name
     * constant, value is String key_EndTime. The value is a
     * Date-time object that indicates the time when the meeting ends.
     */
    String key_EndTime = "EndTime";


    /**
     * <CD>Location</CD> - for Appointment objects. CFQUERY column name
     * constant, value is String key_Location.
     */
    String key_Location = "Location";

    /**
     * <CD>RequiredAttendees</CD> - for Appointment objects. CFQUERY
     * column name constant, value is String key_RequiredAttendees.
     */
    String key_RequiredAttendees = "RequiredAttendees";


    /**
     * <CD>OptionalAttendees</CD> - for Appointment objects. CFQUERY
     * column name constant, value is String key_OptionalAttendees.
     */
    String key_OptionalAttendees = "OptionalAttendees";


    /**
     * <CD>AllDayEvent</CD> - for Appointment objects. CFQUERY column
     * name constant, value is String key_AllDayEvent
     */
    String key_AllDayEvent = "AllDayEvent";


    /**
     * <CD>Importance</CD> - for Appointment/Task/Note objects. CFQUERY
     * column name constant, value is String key_Importance
     * This takes the value as Normal by default.
     */
    String key_Importance = "Importance";


    /**
     * <CD>Sensitivity</CD> - for Appointment/Task objects. CFQUERY column
     * name constant, value is String key_Sensitivity
     */
    String key_Sensitivity = "Sensitivity";


    /**
     * <CD>Organizer</CD> - for Appointment objects. CFQUERY column name
     * constant, value is String key_Organizer.
     */
    String key_Organizer = "Organizer";

    /**
     * <CD>HasAttachment</CD> - for Appointment/Task objects. CFQUERY column
     * name constant, value is String key_HasAttachment
     */
    String key_HasAttachment = "HasAttachment";

    /**
     * <CD>Resources</CD> - for Appointment objects. CFQUERY column name
     * constant, value is String key_Resources.
     */
    String key_Resources = "Resources";

    /**
     * <CD>IsRecurring</CD> - for Appointment objects. CFQUERY column name
     * constant, value is String key_IsRecurring.
     */
    String key_IsRecurring = "IsRecurring";

    /**
     * <CD>FromId</CD> - for Appointment objects, value is String key_FromId
     */
    String key_FromId = "FromId";

    /**
     * <CD>Duration</CD> - for Appointment objects. CFQUERY column name
     * constant, value is String key_Duration
     */
    String key_Duration = "Duration";

    /**
     * <CD>event</CD> - for Appointment objects. Tag attribute name
     * constant, value is String key_event.
     */
    String key_event = "event";


    /**
     * <CD>responseType</CD> - for Appointment objects. Tag attribute name
     * constant, value is String key_ResponseType.
     */
    String key_ResponseType = "responseType";


    /**
     * <CD>Reminder</CD> - for Appointment/Task objects. CFQUERY column name
     * constant, value is String key_Reminder.
     */
    String key_Reminder = "reminder";

    /**
     * <CD>LastModified</CD> - for Appointment/Task objects. CFQUERY column name
     * constant, value is String key_LastModified.
     */
    String key_LastModified = "lastModified";

    /**
     * <CD>ReccurenceId</CD> - for Appointment objects. CFQUERY column name
     * constant, value is String key_ReccurenceId.
     */
    String key_ReccurenceId = "recurrenceid";


    /**
     * <CD>ReccurenceIdRange</CD> - for Appointment objects. CFQUERY column name
     * constant, value is String key_ReccurenceIdRange.
     */
    String key_ReccurenceIdRange = "recurrenceidrange";


    /**
     * <CD>RecurrenceType</CD> - for Appointment objects. Tag attribute name
     * constant, value is String key_RecurrenceType.
     * DAILY | WEEKLY | MONTHLY | YEARLY
     */
    String key_RecurrenceType = "RecurrenceType";


    /**
     * <CD>RecurrenceNoEndDate</CD> - for Appointment objects.
     * Tag attribute name constant, value is
     * String key_RecurrenceNoEndDate.
     */
    String key_RecurrenceNoEndDate = "RecurrenceNoEndDate";

    /**
     * <CD>RecurrenceCount</CD> - for Appointment objects.
     * Tag attribute name constant, value is
     * String key_RecurrenceCount.
     */
    String key_RecurrenceCount = "RecurrenceCount";

    /**
     * <CD>RecurrenceEndDate</CD> - for Appointment objects.
     * Tag attribute name constant, value is
     * String key_RecurrenceEndDate.
     */
    String key_RecurrenceEndDate = "RecurrenceEndDate";

    /**
     * <CD>RecurrenceFrequency</CD> - for Appointment objects.
     * Tag attribute name constant, value is
     * String key_RecurrenceFrequency.
     */
    String key_RecurrenceFrequency = "RecurrenceFrequency";

    /**
     * <CD>RecurEveryWeekDay</CD> - for Appointment objects.
     * Tag attribute name constant, value is
     * String key_RecurrEveryWeekDay.
     */
    String key_RecurrEveryWeekDay = "RecurEveryWeekDay";

    /**
     * <CD>RecurrenceDays</CD> - for Appointment objects.
     * Tag attribute name constant, value is
     * String key_RecurrenceDays.
     * MON, TUE, WED, THU, FRI, SAT, SUN
     */
    String key_RecurrenceDays = "RecurrenceDays";

    /**
     * <CD>RecurrenceWeek</CD> - for Appointment objects.
     * Tag attribute name constant, value is
     * String key_RecurrenceWeek.
     * Possible values are one of the following:
     * <UL>
     *  <LI>FIRST
     *  <LI>SECOND
     *  <LI>THIRD
     *  <LI>FOURTH
     *  <LI>LAST
     * </UL>
     */
    String key_RecurrenceWeek = "RecurrenceWeek";

    /**
     * <CD>RecurrenceDay</CD> - for Appointment objects.
     * Tag attribute name constant, value is
     * String key_RecurrenceDay.
     */
    String key_RecurrenceDay = "RecurrenceDay";


    /**
     * <CD>RecurrenceMonth</CD> - for Appointment objects.
     * Tag attribute name constant, value is
     * String key_RecurrenceMonth.
     * JAN, FEB, MAR, APR, MAY, JUN, JUL, AUG, SEP, OCT, NOV, DEC
     */
    String key_RecurrenceMonth = "RecurrenceMonth";

    /**
     * <CD>Categories</CD> - for Appointment/Task/Note objects. 
     * CFQUERY column name constant, value is String key_Categories.
     */
    String key_Categories = "Categories";


    /**
     * <CD>Label</CD> - for Appointment objects. CFQUERY column name constant, 
     * value is String key_Label.
     * One of the following values can be specified:
     * <UL>
     *  <LI>None
     *  <LI>Important
     *  <LI>Business
     *  <LI>Personal
     *  <LI>Vacation
     *  <LI>Must Attend
     *  <LI>Travel Required
     *  <LI>Needs Preparation
     *  <LI>Birthday
     *  <LI>Anniversary
     *  <LI>Phone Call
     * </UL>
     */
    String key_Label = "Label";

    /**
     * <CD>Address</CD> - for Appointment objects. Tag attribute name
     * constant, value is String key_Address.
     */
    String key_Address = "Address";

    /**
     * <CD>Routing Type</CD> - for Appointment objects.
     * Tag attribute name constant, value is
     * String key_RoutingType.
     */
    String key_RoutingType = "Routing Type";

    /**
     * <CD>Mailbox type</CD> - for Appointment objects.
     * Tag attribute name constant, value is
     * String key_MailboxType.
     */
    String key_MailboxType = "Mailbox type";


    /**
     * <CD>AttendeeAvailability</CD> - for Appointment objects.
     * Tag attribute name constant, value is
     * String key_AttendeeAvailability.
     */
    String key_AttendeeAvailability = "AttendeeAvailability";

    /**
     * <CD>Suggestions</CD> - for Appointment objects.
     * Tag attribute name constant, value is
     * String key_Suggestions.
     */
    String key_Suggestions = "Suggestions";

    /**
     * <CD>StartDate</CD> - for Appointment objects.
     * Tag attribute name constant, value is
     * String key_StartDate.
     */
    String key_StartDate = "StartDate";

    /**
     * <CD>EndDate</CD> - for Appointment objects.
     * Tag attribute name constant, value is
     * String key_EndDate.
     */
    String key_EndDate = "EndDate";

    /**
     * <CD>DataRequestType</CD> - for Appointment objects.
     * Tag attribute name constant, value is
     * String key_DataRequestType.
     */
    String key_DataRequestType = "DataRequestType";


    //=======================================================================
    //        Action attribute constants
    //=======================================================================
    
    /**
     * <CD>respond</CD> - for Appointment object. ACTION mode, value is
     * String action_respond.
     */
    String action_respond = "respond";
    
    /**
     * <CD>getroomlist</CD> - for Appointment object. ACTION mode, value is
     * String action_getRoomList.
     */
    String action_getRoomList = "getroomlist";
    
    /**
     * <CD>getrooms</CD> - for Appointment object. ACTION mode, value is
     * String action_getRooms.
     */
    String action_getRooms = "getrooms";
    
    /**
     * <CD>getuseravailability</CD> - for Appointment object.
     * ACTION mode, value is String action_getUserAvailability.
     */
    String action_getUserAvailability = "getuseravailability";

    //=======================================================================
    //        Constants for values of some attributes
    //=======================================================================    

    /**
     * <CD>DAILY | WEEKLY | MONTHLY | YEARLY</CD>
     */
    String values_RecurrenceType = "DAILY | WEEKLY | MONTHLY | YEARLY";
    
    /**
     * <CD>MON, TUE, WED, THU, FRI, SAT, SUN</CD>
     */
    String values_RecurrenceDays = "MON, TUE, WED, THU, FRI, SAT, SUN";
    
    /**
     * <CD>JAN, FEB, MAR, APR, MAY, JUN, JUL, AUG, SEP, OCT, NOV, DEC</CD>
     */
    String values_RecurrenceMonth =  
            "JAN, FEB, MAR, APR, MAY, JUN, JUL, AUG, SEP, OCT, NOV, DEC";
    /**
     * <CD>FIRST | SECOND | THIRD | FOURTH | LAST</CD>
     */
    String values_RecurrenceWeek = "FIRST | SECOND | THIRD | FOURTH | LAST";

    //=======================================================================
    //        Label values
    //=======================================================================
    /**
     * <CD>None</CD> - label value.
     */
    String label_None = "None";
    
    /**
     * <CD>Important</CD> - label value.
     */
    String label_Important = "Important";
    
    /**
     * <CD>Business</CD> - label value.
     */
    String label_Business = "Business";
    
    /**
     * <CD>Personal</CD> - label value.
     */
    String label_Personal = "Personal";
    
    /**
     * <CD>Vacation</CD> - label value.
     */
    String label_Vacation = "Vacation";
    
    /**
     * <CD>Must Attend</CD> - label value.
     */
    String label_MustAttend = "Must Attend";
    
    /**
     * <CD>Travel Required</CD> - label value.
     */
    String label_TravelRequired = "Travel Required";
    
    /**
     * <CD>Needs Preparation</CD> - label value.
     */
    String label_NeedsPreparation = "Needs Preparation";
    
    /**
     * <CD>Birthday</CD> - label value.
     */
    String label_Birthday = "Birthday";
    
    /**
     * <CD>Anniversary</CD> - label value.
     */
    String label_Anniversary = "Anniversary";
    
    /**
     * <CD>Phone Call</CD> - label value.
     */
    String label_PhoneCall = "Phone Call";
    
}
