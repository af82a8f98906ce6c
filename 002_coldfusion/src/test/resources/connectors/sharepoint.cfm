<cfset login = {username="editor", password="secret", domain=url.domain}>
<cfset tasks = {listName="Tasks", viewName="", query="<Query/>", viewFields="<ViewFields/>", rowLimit="100", queryOptions="<QueryOptions/>", webID=""}>
<cfset nothing = duplicate(tasks)><cfset nothing.listName = "Nothing">
<cfsharepoint action="updatelistitems" login="#login#" name="added" params="#{listName="Tasks", updates="<Batch><Method ID='1' Cmd='New'><Field Name='Title'>Write report</Field></Method><Method ID='2' Cmd='New'><Field Name='Title'>Send mail</Field></Method></Batch>"}#">
<cfoutput>added=#arrayLen(added["Result"])#;</cfoutput>
<cfsharepoint action="getlistitems" login="#login#" name="items" params="#tasks#">
<cfset titles = []><cfloop array="#items["data"][1]["row"]#" index="row"><cfset arrayAppend(titles, row["ows_Title"])></cfloop>
<cfoutput>items=#arrayToList(titles)#;</cfoutput>
<cfsharepoint action="getlistcollection" login="#login#" name="lists">
<cfset names = []><cfloop array="#lists["List"]#" index="l"><cfset arrayAppend(names, l["Title"] & ":" & l["ItemCount"])></cfloop>
<cfoutput>lists=#arrayToList(names)#;</cfoutput>
<cftry><cfsharepoint action="getlistitems" login="#login#" name="none" params="#nothing#"><cfcatch><cfoutput>unknown=#cfcatch.message#;</cfoutput></cfcatch></cftry>
