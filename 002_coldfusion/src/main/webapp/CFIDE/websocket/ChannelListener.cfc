<!--- The default listener of a WebSocket channel, and the component every channel listener
      extends: everyone may subscribe and publish, and messages go out as published. --->
<cfcomponent>
    <cffunction name="allowSubscribe" returntype="boolean" access="public">
        <cfargument name="subscriberInfo" type="struct">
        <cfreturn true>
    </cffunction>

    <cffunction name="allowPublish" returntype="boolean" access="public">
        <cfargument name="publisherInfo" type="struct">
        <cfreturn true>
    </cffunction>

    <cffunction name="beforePublish" returntype="any" access="public">
        <cfargument name="message" type="any">
        <cfargument name="publisherInfo" type="struct">
        <cfreturn arguments.message>
    </cffunction>

    <cffunction name="canSendMessage" returntype="boolean" access="public">
        <cfargument name="message" type="any">
        <cfargument name="subscriberInfo" type="struct">
        <cfargument name="publisherInfo" type="struct">
        <cfreturn true>
    </cffunction>

    <cffunction name="beforeSendMessage" returntype="any" access="public">
        <cfargument name="message" type="any">
        <cfargument name="subscriberInfo" type="struct">
        <cfreturn arguments.message>
    </cffunction>

    <cffunction name="afterUnsubscribe" returntype="void" access="public">
        <cfargument name="subscriberInfo" type="struct">
    </cffunction>
</cfcomponent>
