<cfset calc = createObject(".NET", "Demo.Calculator", "Demo.dll")>
<cfoutput>add=#calc.Add(2, 3)#;</cfoutput>
<cfset calc.Set_Memory(9)>
<cfset other = createObject(".NET", "Demo.Calculator", "Demo.dll")>
<cfset other.Set_Memory(4)>
<cfoutput>memory=#calc.Get_Memory()#,#other.Get_Memory()#;</cfoutput>
<cftry><cfset calc.Divide(1, 0)><cfcatch><cfoutput>divide=#cfcatch.getClass().getName()# #cfcatch.Get_Message()#;</cfoutput></cfcatch></cftry>
<cftry><cfset createObject(".NET", "Demo.Calculator", "Demo.dll", "localhost", "abc")><cfcatch><cfoutput>port=#cfcatch.message#;</cfoutput></cfcatch></cftry>
<cftry><cfset createObject(".NET", "Demo.Calculator", "Demo.dll", "localhost", url.dead)><cfcatch><cfoutput>dead=#cfcatch.message#</cfoutput></cfcatch></cftry>
