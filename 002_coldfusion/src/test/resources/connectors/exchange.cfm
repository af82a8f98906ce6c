<cfexchangeconnection action="open" connection="ex" server="127.0.0.1" port="#url.port#" username="me@example.com" password="secret" serverversion="2010">
<cfexchangecalendar action="create" connection="ex" result="id1"
    event="#{subject="Planning", startTime=createDateTime(2026,12,20,10,0,0), endTime=createDateTime(2026,12,20,11,0,0), location="Room 1"}#">
<cfexchangecalendar action="create" connection="ex" result="id2"
    event="#{subject="Review", startTime=createDateTime(2026,12,21,10,0,0), endTime=createDateTime(2026,12,21,11,0,0), location="Room 2"}#">
<cfset id1 = getPageContext().getAttribute("id1")>
<cfexchangecalendar action="get" connection="ex" name="found">
    <cfexchangefilter name="subject" value="Plan">
</cfexchangecalendar>
<cfset found = getPageContext().getAttribute("found")>
<cfset cols = found.getColumnList()>
<cfoutput>filtered=#found.getRowCount()# #found.getField(1, arrayFind(cols, "Subject"))# #found.getField(1, arrayFind(cols, "Location"))#;</cfoutput>
<cfexchangecalendar action="delete" connection="ex" uid="#id1#">
<cfexchangecalendar action="get" connection="ex" name="left">
<cfset left = getPageContext().getAttribute("left")>
<cfoutput>left=#left.getRowCount()# #left.getField(1, arrayFind(cols, "Subject"))#;</cfoutput>
<cfexchangecontact action="create" connection="ex" result="c1" contact="#{FirstName="Ann", LastName="Lee", Company="Acme", Email1="ann@example.com"}#">
<cfexchangecontact action="create" connection="ex" result="c2" contact="#{FirstName="Bob", LastName="Ray", Company="Other"}#">
<cfexchangecontact action="delete" connection="ex" uid="#getPageContext().getAttribute("c2")#">
<cfexchangecontact action="get" connection="ex" name="people"><cfexchangefilter name="Company" value="Acme"></cfexchangecontact>
<cfset people = getPageContext().getAttribute("people")>
<cfset pcols = people.getColumnList()>
<cfoutput>people=#people.getRowCount()# #people.getField(1, arrayFind(pcols, "FirstName"))# #people.getField(1, arrayFind(pcols, "Email1"))#;</cfoutput>
<cfexchangecontact action="get" connection="ex" name="everyone">
<cfoutput>everyone=#getPageContext().getAttribute("everyone").getRowCount()#;</cfoutput>
<cfexchangetask action="create" connection="ex" result="t1" task="#{Subject="Write report", Priority="high", DueDate=createDateTime(2026,12,24,12,0,0)}#">
<cfexchangetask action="create" connection="ex" result="t2" task="#{Subject="Book room", Priority="low"}#">
<cfexchangetask action="delete" connection="ex" uid="#getPageContext().getAttribute("t2")#">
<cfexchangetask action="get" connection="ex" name="todo"><cfexchangefilter name="Subject" value="report"></cfexchangetask>
<cfset todo = getPageContext().getAttribute("todo")>
<cfset tcols = todo.getColumnList()>
<cfoutput>tasks=#todo.getRowCount()# #todo.getField(1, arrayFind(tcols, "Subject"))# #todo.getField(1, arrayFind(tcols, "Priority"))#;</cfoutput>
<cfexchangeconnection action="close" connection="ex">
<cftry>
    <cfexchangecalendar action="get" server="127.0.0.1" port="#url.port#" username="me@example.com" password="secret" serverversion="2010" mailboxname="nobody@example.com" name="none">
    <cfcatch><cfoutput>mailbox=#cfcatch.getMessage()#;</cfoutput></cfcatch>
</cftry>
