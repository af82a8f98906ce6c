<cfparam name="url.version" default="">
<cfset agenda = getTempDirectory() & "agenda.txt">
<cfset fileWrite(agenda, "Budget first")>
<cfif len(url.version)>
    <cfexchangeconnection action="open" connection="ex" server="127.0.0.1" port="#url.port#" username="me@example.com" password="secret" serverversion="#url.version#">
<cfelse>
    <cfexchangeconnection action="open" connection="ex" server="127.0.0.1" port="#url.port#" username="me@example.com" password="secret">
</cfif>
<cfexchangecalendar action="create" connection="ex" result="id1"
    event="#{subject="Planning", startTime=createDateTime(2026,12,20,10,0,0), endTime=createDateTime(2026,12,20,11,0,0), location="Room 1"}#">
<cfexchangecalendar action="create" connection="ex" result="id2"
    event="#{subject="Review", startTime=createDateTime(2026,12,21,10,0,0), endTime=createDateTime(2026,12,21,11,0,0), location="Room 2", attachments=agenda}#">
<cfexchangecalendar action="get" connection="ex" name="found">
    <cfexchangefilter name="subject" value="Plan">
</cfexchangecalendar>
<cfoutput>filtered=#found.recordCount# #found.subject# #found.location#;</cfoutput>
<cfexchangecalendar action="delete" connection="ex" uid="#id1#">
<cfexchangecalendar action="get" connection="ex" name="left">
<cfoutput>left=#left.recordCount# #left.subject# #left.hasAttachment#;</cfoutput>
<cfexchangecalendar action="getAttachments" connection="ex" uid="#id2#" name="files" attachmentPath="#getTempDirectory()#exchangefiles">
<cfoutput>files=#files.attachmentFilename# #files.size#;</cfoutput>
<cftry>
    <cfexchangecalendar action="delete" connection="ex" uid="#id1#">
    <cfcatch><cfoutput>again=#cfcatch.message#;</cfoutput></cfcatch>
</cftry>
<cfexchangecontact action="create" connection="ex" result="c1" contact="#{FirstName="Ann", LastName="Lee", Company="Acme", Email1="ann@example.com"}#">
<cfexchangecontact action="get" connection="ex" name="people"><cfexchangefilter name="Company" value="Acme"></cfexchangecontact>
<cfoutput>people=#people.recordCount# #people.firstName# #people.email1#;</cfoutput>
<cfexchangecontact action="create" connection="ex" result="c2" contact="#{FirstName="Bob", LastName="Ray", BusinessPhoneNumber="555-0101"}#">
<cfexchangecontact action="get" connection="ex" name="phoned"><cfexchangefilter name="PhoneNumber" value="555"><cfexchangefilter name="MaxRows" value="1"></cfexchangecontact>
<cfoutput>phoned=#phoned.recordCount# #phoned.firstName#;</cfoutput>
<cfexchangemail action="get" connection="ex" name="mail"><cfexchangefilter name="Subject" value="Lunch"></cfexchangemail>
<cfoutput>mail=#mail.recordCount# #mail.subject# #mail.fromId# #mail.isRead#;</cfoutput>
<cfif mail.recordCount><cfexchangemail action="delete" connection="ex" uid="#mail.uid#"></cfif>
<cfexchangemail action="get" connection="ex" name="inbox">
<cfoutput>inbox=#inbox.recordCount# #inbox.subject#;</cfoutput>
<cfexchangeconnection action="close" connection="ex">
<cfset version = len(url.version) ? url.version : "2003">
<cftry>
    <cfexchangecalendar action="get" server="127.0.0.1" port="#url.port#" username="me@example.com" password="secret" serverversion="#version#" mailboxname="nobody@example.com" name="none">
    <cfcatch><cfoutput>mailbox=#cfcatch.message#;</cfoutput></cfcatch>
</cftry>
