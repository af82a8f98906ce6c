<cfset dir = getTempDirectory() & "searchdocs">
<cfif NOT directoryExists(dir)><cfset directoryCreate(dir)></cfif>
<cfset fileWrite(dir & "/apple.txt", "An apple a day keeps the doctor away")>
<cfset fileWrite(dir & "/pear.txt", "A pear and an apple in a basket")>
<cfset fileWrite(dir & "/skip.log", "apple log lines")>
<cfindex collection="notes" action="update" type="path" key="#dir#" extensions=".txt" urlpath="/docs" status="st">
<cfoutput>files=#st.doccount#;</cfoutput>
<cfset q = queryNew("id,title,body,cat")>
<cfset queryAddRow(q, 2)>
<cfset querySetCell(q, "id", "n1", 1)><cfset querySetCell(q, "title", "First", 1)><cfset querySetCell(q, "body", "cherry pie with apple", 1)><cfset querySetCell(q, "cat", "pie", 1)>
<cfset querySetCell(q, "id", "n2", 2)><cfset querySetCell(q, "title", "Second", 2)><cfset querySetCell(q, "body", "plum jam", 2)>
<cfindex collection="notes" action="update" type="custom" query="q" key="id" title="title" body="body" category="cat" status="st2">
<cfoutput>rows=#st2.doccount#;</cfoutput>
<cftry><cfindex collection="notes" action="update" type="custom" query="noq" key="id"><cfcatch><cfoutput>noq=#cfcatch.message#;</cfoutput></cfcatch></cftry>
<cfsearch name="found" collection="notes" criteria="apple">
<cfset keys = []><cfloop from="1" to="#found.recordCount#" index="i"><cfset arrayAppend(keys, listLast(found.getField(i, 1), "/\"))></cfloop>
<cfset arraySort(keys, "text")>
<cfoutput>apple=#arrayToList(keys)#;</cfoutput>
<cfsearch name="found" collection="notes" criteria="apple" category="pie">
<cfoutput>pie=#found.recordCount# #found.key#;</cfoutput>
<cfindex collection="notes" action="delete" key="n1">
<cfsearch name="found" collection="notes" criteria="apple">
<cfoutput>after=#found.recordCount#;</cfoutput>
<cftry><cfsearch name="none" collection="nosuch" criteria="apple"><cfcatch><cfoutput>missing=#cfcatch.message#;</cfoutput></cfcatch></cftry>
<cfindex collection="notes" action="purge">
<cfsearch name="found" collection="notes" criteria="">
<cfoutput>purged=#found.recordCount#;</cfoutput>
