/*
 * Invokes a method on a ColdFusion component for AIR sync callers, but only after confirming from
 * the component's metadata that it implements the ISyncManager interface. The component path is
 * resolved against the current request's page context. The caller's secure credentials are carried
 * onto the context that is current at invoke time. The remoting license check is suspended only
 * for the duration of the call, and a component that fails the interface test raises
 * ISyncManagerException carrying the requested name.
 */
package coldfusion.AIR;

import coldfusion.cfc.CFCProxy;
import coldfusion.filter.FusionContext;
import coldfusion.flash.messaging.io.RemotingContext;
import coldfusion.runtime.ApplicationException;
import coldfusion.runtime.AttributeCollection;
import coldfusion.runtime.MetadataUtils;
import coldfusion.runtime.NeoPageContext;
import coldfusion.runtime.TemplateProxyFactory;

import java.io.File;

public class AIRUtil
{
	private static String ISYNCMANAGER_INTERFACE = "CFIDE.AIR.ISyncManager";

	public static Object invokeCFCMethod(String cfcName, String cfcMethod, Object[] args)
	throws Throwable
	{
		FusionContext fusionContext = FusionContext.getCurrent();
		String userName = fusionContext.getSecureUsername();
		String password = fusionContext.getSecurePassword();
		NeoPageContext pageContext = fusionContext.pageContext;

		File cfcFile = TemplateProxyFactory.getResolvedFile(cfcName, pageContext);
		String cfcPath = cfcFile.getAbsolutePath();

		AttributeCollection metaData = (AttributeCollection)MetadataUtils.getBasicComponentMetadata(cfcFile, pageContext, cfcName);

		// IMPLEMENTS may be a String, matched by substring so "x.Foo,CFIDE.AIR.ISyncManager"
		// passes, or an AttributeCollection keyed by interface name; null or any other type leaves
		// the flag false.
		Object implement = metaData.get("IMPLEMENTS");

		boolean isIsyncManagerImplemented = false;

		if (implement != null)
		{
			if (implement instanceof String)
			{
				if (((String) implement).indexOf(ISYNCMANAGER_INTERFACE) >= 0)
				{
					isIsyncManagerImplemented = true;
				}
			}
			else if (implement instanceof AttributeCollection)
			{
				isIsyncManagerImplemented = ((AttributeCollection)implement).containsKey(ISYNCMANAGER_INTERFACE);
			}
		}

		if (!isIsyncManagerImplemented)
		{
			throw new ISyncManagerException(cfcName);
		}

		CFCProxy cfcproxy = new CFCProxy(cfcPath);

		// Credentials were read before the proxy was built and are reapplied here to whatever
		// context is now current; a null user name leaves that context untouched.
		fusionContext = FusionContext.getCurrent();
		if (userName != null)
		{
			fusionContext.setSecureCredentials(userName, password);
		}

		// A remoting context created here stays installed as current after the method returns.
		RemotingContext rContext = RemotingContext.getCurrent();
		if(rContext == null)
		{
			rContext = new RemotingContext();
			RemotingContext.setCurrent(rContext);
		}
		rContext.setSkipLicenseCheck(true);

		cfcproxy.setAutoFlush(false);

		try
		{
			return cfcproxy.invoke(cfcMethod, args);
		}
		finally
		{
			// Resetting in finally restores the license check even when the invoked method throws.
			rContext.setSkipLicenseCheck(false);
		}
	}

	public static class ISyncManagerException extends ApplicationException
	{
		public String cfcname;
		ISyncManagerException(String cfcname)
		{
			this.cfcname = cfcname;
		}
	}
}
