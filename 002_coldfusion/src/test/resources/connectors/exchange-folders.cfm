<cfexchangeconnection action="open" connection="ex" server="127.0.0.1" port="#url.port#" username="me@example.com" password="secret" serverversion="2010">
<cfexchangefolder action="getinfo" connection="ex" name="inbox" folderpath="Inbox">
<cfexchangefolder action="create" connection="ex" parentfolderid="#inbox.uid#" folder="#{DisplayName="Projects"}#" result="p1">
<cfexchangefolder action="create" connection="ex" parentfolderid="#inbox.uid#" folder="#{DisplayName="Archive"}#" result="p2">
<cfexchangefolder action="findsubfolders" connection="ex" name="subs" uid="#inbox.uid#">
<cfoutput>subs=#subs.recordCount#<cfloop query="subs"> #displayName#</cfloop>;</cfoutput>
<cfexchangefolder action="modify" connection="ex" uid="#p1#" folder="#{DisplayName="Plans"}#">
<cfexchangefolder action="getinfo" connection="ex" name="plans" folderpath="Inbox/Plans">
<cfoutput>renamed=#plans.displayName# #plans.folderPath#;</cfoutput>
<cfexchangefolder action="copy" connection="ex" sourcefolderid="#p1#" destinationfolderid="#p2#" result="c1">
<cfexchangefolder action="getinfo" connection="ex" name="copied" uid="#c1#">
<cfoutput>copy=#copied.folderPath#;</cfoutput>
<cfexchangefolder action="move" connection="ex" sourcefolderid="#p2#" destinationfolderid="drafts">
<cfexchangefolder action="delete" connection="ex" uid="#p1#" deletetype="HardDelete">
<cfexchangefolder action="findsubfolders" connection="ex" name="subs" uid="#inbox.uid#">
<cfexchangefolder action="getextendedinfo" connection="ex" name="moved" uid="#p2#">
<cfoutput>inbox=#subs.recordCount# moved=#moved.folderPath# #moved.childFolderCount#;</cfoutput>
<cfexchangeconversation action="get" connection="ex" folderid="#inbox.uid#" name="convs">
<cfset ids = []><cfloop query="convs"><cfset arrayAppend(ids, uid)></cfloop>
<cfexchangeconversation action="setreadstate" connection="ex" folderid="#inbox.uid#" uid="#ids[1]#" isread="true">
<cfexchangeconversation action="delete" connection="ex" folderid="#inbox.uid#" uid="#ids[2]#" deletetype="HardDelete">
<cfexchangeconversation action="get" connection="ex" folderid="#inbox.uid#" name="left">
<cfoutput>conversations=#convs.recordCount# left=#left.recordCount# #left.topic# unread=#left.unreadCount#;</cfoutput>
<cfexchangemail action="move" connection="ex" destinationfolder="Drafts/Archive"><cfexchangefilter name="Subject" value="Lunch"></cfexchangemail>
<cfexchangemail action="get" connection="ex" name="archived" folder="Drafts/Archive">
<cfoutput>archived=#archived.recordCount# #archived.subject#;</cfoutput>
<cfexchangefolder action="empty" connection="ex" uid="#p2#" deletetype="HardDelete" deletesubfolders="true">
<cfexchangefolder action="getinfo" connection="ex" name="emptied" uid="#p2#">
<cfoutput>emptied=#emptied.totalCount# #emptied.childFolderCount#;</cfoutput>
<cfexchangecalendar action="getroomlist" connection="ex" name="lists">
<cfexchangecalendar action="getrooms" connection="ex" name="rooms" emailaddress="#lists.address#">
<cfoutput>rooms=#lists.address#<cfloop query="rooms"> #address#</cfloop>;</cfoutput>
<cfexchangecalendar action="create" connection="ex" result="ev"
    event="#{subject="Planning", startTime=createDateTime(2026,12,20,10,0,0), endTime=createDateTime(2026,12,20,11,0,0), requiredAttendees="ann@example.com"}#">
<cfexchangecalendar action="getuseravailability" connection="ex" name="free" attendees="ann@example.com,bob@example.com" startdate="2026-12-20" enddate="2026-12-21" datarequesttype="FreeBusy">
<cfoutput>availability=<cfloop array="#free.attendeeAvailability#" index="one"> #arrayLen(one.calendarEvents)#<cfloop array="#one.calendarEvents#" index="e"> #e.freeBusyStatus# #timeFormat(e.startTime, "HH:mm")#-#timeFormat(e.endTime, "HH:mm")#</cfloop></cfloop>;</cfoutput>
<cftry>
    <cfexchangefolder action="getinfo" connection="ex" name="gone" uid="#p1#">
    <cfcatch><cfoutput>gone=#cfcatch.detail#;</cfoutput></cfcatch>
</cftry>
<cfexchangeconnection action="close" connection="ex">
