<!--- The interface a component declares to be called through coldfusion.AIR.AIRUtil.invokeCFCMethod. --->
<cfinterface>
</cfinterface>
