<!--- Hands a portlet's calls to the component that implements it (cfcName, as createObject names
      it): its init(portletConfig), render(portletRequest, portletResponse),
      processAction(portletRequest, portletResponse) and destroy(), each if it has one.
      A render comes as an include of this component with ?method=renderDispatch: the portlet
      request and response are then the request attributes javax.portlet.request and
      javax.portlet.response, and the component's name is coldfusion.portlet.cfc.name. --->
<cfcomponent>
    <!--- CfmServlet runs a component requested by URL as a page and calls no method, so the
          body calls renderDispatch itself. --->
    <cfif isDefined("url.method") and url.method eq "renderDispatch">
        <cfset renderDispatch()>
    </cfif>

    <cffunction name="dispatch" access="public" returntype="void">
        <cfargument name="cfcName" type="string" required="true">
        <cfargument name="method" type="string" required="true">
        <cfargument name="portletConfig" type="any" required="false">
        <cfargument name="portletRequest" type="any" required="false">
        <cfargument name="portletResponse" type="any" required="false">
        <cfset local.portlet = createObject("component", arguments.cfcName)>
        <cfif not structKeyExists(local.portlet, arguments.method)>
            <cfreturn>
        </cfif>
        <cfswitch expression="#arguments.method#">
            <cfcase value="init">
                <cfset local.portlet.init(arguments.portletConfig)>
            </cfcase>
            <cfcase value="render">
                <cfset local.portlet.render(arguments.portletRequest, arguments.portletResponse)>
            </cfcase>
            <cfcase value="processAction">
                <cfset local.portlet.processAction(arguments.portletRequest, arguments.portletResponse)>
            </cfcase>
            <cfcase value="destroy">
                <cfset local.portlet.destroy()>
            </cfcase>
        </cfswitch>
    </cffunction>

    <!--- Runs once for an include, however it is reached. --->
    <cffunction name="renderDispatch" access="remote" returntype="void">
        <cfif structKeyExists(request, "portletRendered")>
            <cfreturn>
        </cfif>
        <cfset request.portletRendered = true>
        <!--- 2: the request's attributes --->
        <cfset dispatch(getPageContext().getAttribute("coldfusion.portlet.cfc.name", 2), "render",
            getPageContext().getAttribute("javax.portlet.config", 2),
            getPageContext().getAttribute("javax.portlet.request", 2),
            getPageContext().getAttribute("javax.portlet.response", 2))>
    </cffunction>
</cfcomponent>
