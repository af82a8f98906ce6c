<cfset bucket = structKeyExists(url, "bucket") ? url.bucket : "cfbucket">
<cfset b = "s3://AKID:SECRET@" & bucket>
<cfif NOT directoryExists(b)><cfset directoryCreate(b)></cfif>
<cfset fileWrite(b & "/notes/a.txt", "old note")>
<cfset fileWrite(b & "/notes/a.txt", "first note")>
<cfset fileWrite(b & "/notes/b.txt", "second note")>
<cfoutput>read=#fileRead(b & "/notes/a.txt")#;</cfoutput>
<cfset f = fileOpen(b & "/notes/b.txt", "append")><cfset fileWrite(f, "!")><cfset fileClose(f)>
<cfoutput>opened=#fileRead(b & "/notes/b.txt")#;</cfoutput>
<cfoutput>list=#arrayToList(directoryList(b & "/notes", false, "name"))#;</cfoutput>
<cfset directoryCreate(b & "/notes/archive")>
<cfoutput>dir=#directoryExists(b & "/notes/archive")#;</cfoutput>
<cfoutput>list2=#arrayToList(directoryList(b & "/notes", false, "name"))#;</cfoutput>
<cfoutput>root=#arrayToList(directoryList(b, false, "name"))#;</cfoutput>
<cfset storeSetMetadata(b & "/notes/a.txt", {color="blue"})>
<cfset m = storeGetMetadata(b & "/notes/a.txt")>
<cfoutput>meta=#listSort(structKeyList(m), "textnocase")#;</cfoutput>
<cfset storeAddACL(b & "/notes/a.txt", [{group="all", permission="read"}])>
<cfset acl = storeGetACL(b & "/notes/a.txt")>
<cfoutput>acl=#arrayLen(acl)#<cfloop array="#acl#" index="g"> #structKeyExists(g, "group") ? g.group : g.id#:#g.permission#</cfloop>;</cfoutput>
<cftry><cfset storeSetACL(b & "/notes/a.txt", [{group="all", permission="fly"}])><cfcatch><cfoutput>badacl=#cfcatch.message#;</cfoutput></cfcatch></cftry>
<cftry><cfset fileRead(b & "/notes/missing.txt")><cfcatch><cfoutput>missing=#cfcatch.message#;</cfoutput></cfcatch></cftry>
<cfset fileDelete(b & "/notes/b.txt")>
<cfset fileDelete(b & "/notes/a.txt")>
<cfset fileWrite(b & "/notes/archive/c.txt", "third note")>
<cfset directoryCopy(b & "/notes/archive", b & "/copy")>
<cfset directoryRename(b & "/notes/archive", b & "/old")>
<cfoutput>renamed=#fileRead(b & "/old/c.txt")#,#directoryExists(b & "/notes/archive")#;copied=#fileRead(b & "/copy/c.txt")#;</cfoutput>
<cfset directoryDelete(b & "/copy", true)>
<cfset directoryDelete(b & "/old", true)>
<cfoutput>left=#arrayToList(directoryList(b, true, "name"))#;</cfoutput>
