<cfexchangeconnection action="open" connection="ex" server="127.0.0.1" port="#url.port#" username="me@example.com" password="secret" serverversion="2010">
<cfexchangecalendar action="create" connection="ex" result="id1"
    event="#{subject="Planning", startTime=createDateTime(2026,12,20,10,0,0), endTime=createDateTime(2026,12,20,11,0,0), location="Room 1"}#">
<cfexchangecalendar action="create" connection="ex" result="id2"
    event="#{subject="Review", startTime=createDateTime(2026,12,21,10,0,0), endTime=createDateTime(2026,12,21,11,0,0), location="Room 2"}#">
<cfexchangecalendar action="get" connection="ex" name="found">
    <cfexchangefilter name="subject" value="Plan">
</cfexchangecalendar>
<cfoutput>filtered=#found.recordCount# #found.subject# #found.location#;</cfoutput>
<cfexchangecalendar action="delete" connection="ex" uid="#id1#">
<cfexchangecalendar action="get" connection="ex" name="left">
<cfoutput>left=#left.recordCount# #left.subject#;</cfoutput>
<cfexchangecontact action="create" connection="ex" result="c1" contact="#{FirstName="Ann", LastName="Lee", Company="Acme", Email1="ann@example.com"}#">
<cfexchangecontact action="create" connection="ex" result="c2" contact="#{FirstName="Bob", LastName="Ray", Company="Other"}#">
<cfexchangecontact action="delete" connection="ex" uid="#c2#">
<cfexchangecontact action="get" connection="ex" name="people"><cfexchangefilter name="Company" value="Acme"></cfexchangecontact>
<cfoutput>people=#people.recordCount# #people.firstName# #people.email1#;</cfoutput>
<cfexchangecontact action="get" connection="ex" name="everyone">
<cfoutput>everyone=#everyone.recordCount#;</cfoutput>
<cfexchangetask action="create" connection="ex" result="t1" task="#{Subject="Write report", Priority="high", DueDate=createDateTime(2026,12,24,12,0,0)}#">
<cfexchangetask action="create" connection="ex" result="t2" task="#{Subject="Book room", Priority="low"}#">
<cfexchangetask action="delete" connection="ex" uid="#t2#">
<cfexchangetask action="get" connection="ex" name="todo"><cfexchangefilter name="Subject" value="report"></cfexchangetask>
<cfoutput>tasks=#todo.recordCount# #todo.subject# #todo.priority#;</cfoutput>
<cfexchangemail action="get" connection="ex" name="mail"><cfexchangefilter name="Subject" value="Lunch"></cfexchangemail>
<cfoutput>mail=#mail.recordCount# #mail.subject# #mail.fromId# #mail.isRead#;</cfoutput>
<cfexchangemail action="delete" connection="ex" uid="#mail.uid#">
<cfexchangemail action="get" connection="ex" name="inbox">
<cfexchangemail action="set" connection="ex" uid="#inbox.uid#" message="#{IsRead=true, Importance="High"}#">
<cfexchangemail action="get" connection="ex" name="inbox"><cfexchangefilter name="IsRead" value="true"></cfexchangemail>
<cfoutput>inbox=#inbox.recordCount# #inbox.subject# #inbox.importance#;</cfoutput>
<cfexchangeconnection action="close" connection="ex">
<cftry>
    <cfexchangecalendar action="get" server="127.0.0.1" port="#url.port#" username="me@example.com" password="secret" serverversion="2010" mailboxname="nobody@example.com" name="none">
    <cfcatch><cfoutput>mailbox=#cfcatch.message#;</cfoutput></cfcatch>
</cftry>
