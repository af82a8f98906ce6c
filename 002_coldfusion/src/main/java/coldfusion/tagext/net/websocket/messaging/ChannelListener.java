/*
 * Forwards the websocket events of one channel to the functions of a listener component and
 * converts the results for the messaging layer. The events covered are subscribe, unsubscribe,
 * publish permission, before-publish, can-send and before-send. Before each call, a handler puts
 * the client's connection info into the request header's custom option struct under
 * "connectioninfo". The call goes through ChannelUtil.callCFCFunction, which receives the shared
 * read lock, and any Throwable is wrapped in a ChannelException. The subscribe, unsubscribe and
 * publish-permission handlers first call needRefreshing. That method can swap in a newly resolved
 * proxy under the write lock when the component file has changed. canSendMessage evaluates the
 * header selector expressions instead of calling the component when the listener does not define
 * cansendmessage.
 */
package coldfusion.tagext.net.websocket.messaging;

import coldfusion.compiler.NeoTranslator;
import coldfusion.log.CFLogs;
import coldfusion.runtime.AttributeCollection;
import coldfusion.runtime.Cast;
import coldfusion.runtime.Struct;
import coldfusion.runtime.TemplateProxy;
import coldfusion.runtime.TemplateProxyFactory;
import coldfusion.server.RuntimeService;
import coldfusion.server.ServiceFactory;
import coldfusion.tagext.net.websocket.server.core.AbstractClientConnection;
import coldfusion.util.Key;
import coldfusion.util.RB;

import java.io.File;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SuppressWarnings("deprecation")
public class ChannelListener
{
	private static Logger log = LoggerFactory.getLogger(ChannelListener.class);

	private Channel channel;
	/**
	 * Replaced only by setListenerProxy under the write lock, and the read lock is passed with it
	 * to every component call.
	 */
	private TemplateProxy listenerProxy;

	private static RuntimeService runtimeService = ServiceFactory.getRuntimeService();
	private File listenerCFCFile;
	private String listenerCFCFilePath;
	/**
	 * The write side is taken only while the proxy is swapped, so calls holding the read side can
	 * run together.
	 */
	private final ReentrantReadWriteLock readWriteLock = new ReentrantReadWriteLock();
	private final Lock readLock = readWriteLock.readLock();
	private final Lock writeLock = readWriteLock.writeLock();
	/**
	 * Modification time of the component file when the current proxy was resolved; needRefreshing
	 * reloads only when the file reports a newer time.
	 */
	private long lastModifiedTime;
	/**
	 * Starts at construction time, so the first staleness check can happen only after
	 * REFRESH_INTERVAL has passed.
	 */
	private long refreshCheckedTime = System.currentTimeMillis();
	/**
	 * Milliseconds, compared against differences of System.currentTimeMillis.
	 */
	private static int REFRESH_INTERVAL = 2000;
	
	/**
	 * Computed only in the constructor; when false and a selector is present, canSendMessage uses
	 * selectors instead of the component.
	 */
	private boolean needCanSendMessageInvoking = true;
	private String applicationName;

	public ChannelListener(Channel channel, String appName, TemplateProxy listenerProxy)
	{
		this.channel = channel;
		this.applicationName = appName;
		this.listenerProxy = listenerProxy;
		// Must come after listenerProxy is assigned, because the check reads the proxy's name and
		// metadata.
		this.needCanSendMessageInvoking = checkCanSendMessageInvocationRequired();
		
		// The listener CFC file is tracked so that changes to it can be picked up later.
		this.listenerCFCFile = new File((String)((AttributeCollection)listenerProxy.getMetadata()).get(Key.PATH));
		this.listenerCFCFilePath = listenerCFCFile.getAbsolutePath();
		// Baseline for needRefreshing; File.lastModified gives 0 for a file that cannot be read,
		// so any later real timestamp would count as a change.
		this.lastModifiedTime = listenerCFCFile.lastModified();
	}

	/**
	 * Returns the allowsubscribe result converted with Cast._boolean; a failure inside the
	 * component surfaces as a ChannelException rather than a false result.
	 */
	public boolean checkSubscribePermission(AbstractClientConnection aConnector, ChannelRequestHeader subscriberReqHeader)
	{
		CFLogs.WEBSOCKET_LOG.info("In checkSubscribePermission method of" + listenerCFCFilePath + " channel listner.");
		
		needRefreshing();
		Struct mConnectionInfo = aConnector.getConnectionInfo();
		Struct subscriberInfo = subscriberReqHeader.getCustomOptionMap();
		subscriberInfo.put("connectioninfo", mConnectionInfo); //Overriding whatever have been passed into this key if any.
		Object args[] = { subscriberInfo };
		Object retVal = null;
		try
		{
			retVal = ChannelUtil.callCFCFunction(applicationName, listenerProxy, "allowsubscribe", listenerCFCFilePath, args, readLock);

		}
		catch (Throwable e)
		{
			// Catching Throwable means errors as well as exceptions from the component are
			// reported under the channel's name.
			throw new ChannelException(RB.getString(this, "CFCListener.MethodInvocationError", "allowsubscribe", channel.getName()), e);
		}

		return coldfusion.runtime.Cast._boolean(retVal);
	}
	
	/**
	 * The component's return value is ignored; only failures are reported.
	 */
	public void afterUnsubscribe(AbstractClientConnection aConnector, ChannelRequestHeader subscriberReqHeader)
	{
		CFLogs.WEBSOCKET_LOG.info("In afterUnsubscribe method of" + listenerCFCFilePath + " channel listner.");
		
		needRefreshing();
		Struct mConnectionInfo = aConnector.getConnectionInfo();
		Struct subscriberInfo = subscriberReqHeader.getCustomOptionMap();
		subscriberInfo.put("connectioninfo", mConnectionInfo); //Overriding whatever have been passed into this key if any.
		Object args[] = { subscriberInfo };
		try
		{
			ChannelUtil.callCFCFunction(applicationName, listenerProxy, "afterunsubscribe", listenerCFCFilePath, args, readLock);
		}
		catch (Throwable e)
		{
			throw new ChannelException(RB.getString(this, "CFCListener.MethodInvocationError", "afterunsubscribe", channel.getName()),
					e);
		}
	}
	

	public boolean checkPublishPermission(AbstractClientConnection aConnector, ChannelRequestHeader aPublisherRequestHeader)
	{
		CFLogs.WEBSOCKET_LOG.info("In checkPublishPermission method of" + listenerCFCFilePath + " channel listner.");

		needRefreshing();
		Struct mConnectionInfo = aConnector.getConnectionInfo();
		Struct publisherInfo = aPublisherRequestHeader.getCustomOptionMap();
		publisherInfo.put("connectioninfo", mConnectionInfo); //Overriding whatever have been passed into this key
															  //if any.
		Object args[] = { publisherInfo };
		Object retVal = null;
		try
		{

			retVal = ChannelUtil.callCFCFunction(applicationName, listenerProxy, "allowpublish", listenerCFCFilePath, args, readLock);
		}
		catch (Throwable e)
		{
			throw new ChannelException(RB.getString(this, "CFCListener.MethodInvocationError", "allowpublish", channel.getName()), e);
		}

		return coldfusion.runtime.Cast._boolean(retVal);
	}

	/**
	 * Returns whatever beforepublish returned, unconverted, so callers can use it in place of the
	 * message. No refresh check runs here, and a null connector is given an empty connection
	 * struct.
	 */
	public Object beforePublish(AbstractClientConnection aConnector, ChannelRequestHeader aPublisherRequestHeader, Object message)
	{
		CFLogs.WEBSOCKET_LOG.info("In beforePublish method of" + listenerCFCFilePath + " channel listner.");
		
		Struct mConnectionInfo = (aConnector != null) ? aConnector.getConnectionInfo() : new Struct();
		Struct publisherInfo = aPublisherRequestHeader.getCustomOptionMap();
		publisherInfo.put("connectioninfo", mConnectionInfo); 
		// The message comes first and the publisher info second, which is the argument order the
		// component function receives.
		Object args[] = { message, publisherInfo };
		Object retVal = null;
		try
		{

			retVal = ChannelUtil.callCFCFunction(applicationName, listenerProxy, "beforepublish", listenerCFCFilePath, args, readLock);
		}
		catch (Throwable e)
		{
			throw new ChannelException(RB.getString(this, "CFCListener.MethodInvocationError", "beforepublish", channel.getName()), e);
		}
		return retVal; 
	}


	/**
	 * Decides whether one message may go to one subscriber, with either connector possibly null.
	 * Null connectors become empty structs.
	 */
	public boolean canSendMessage(AbstractClientConnection subscriberConnector, ChannelRequestHeader aSubscriberReqHeader, 
								AbstractClientConnection publisherConnector, ChannelRequestHeader aPublisherRequestHeader, Object message)
	{
		CFLogs.WEBSOCKET_LOG.info("In canSendMessage method of" + listenerCFCFilePath + " channel listner.");
		
		/*
		 * Selector expressions are used only when the listener does not define cansendmessage.
		 */
		Struct subscriberConnectionInfo = (subscriberConnector != null) ? subscriberConnector.getConnectionInfo() : new Struct();
		Struct publisherConnectionInfo = (publisherConnector != null) ? publisherConnector.getConnectionInfo() : new Struct();
		
		Object retVal = null;
		// The selector path needs both conditions. When neither header has a selector, the else
		// branch calls cansendmessage even if the listener does not define it.
		if (needCanSendMessageInvoking == false && (aSubscriberReqHeader.getSelectorExpression() != null || aPublisherRequestHeader.getSelectorExpression() != null))
		{
			//UI Selectors Precedence is that - Subscriber's selector executed first and then publisher selector.
			retVal = true;
			if(aSubscriberReqHeader.getSelectorExpression()!= null)
			{
				// The resolver belongs to the header and is reused, so reset clears scopes left by
				// an earlier evaluation. The subscriber's selector then sees the publisher's
				// options and, for a struct message, the message fields.
				ChannelscopePropertyResolver resolverPage = aSubscriberReqHeader.getPropertyResolver();
				resolverPage.reset();
				resolverPage.addScope(aPublisherRequestHeader.getCustomOptionMap());
				if(message instanceof Struct)
				{
					resolverPage.addScope((Struct)message);
				}
				try
				{
					retVal = aSubscriberReqHeader.getSelectorExpression().evaluate(resolverPage, null);
				}
				catch(Exception e)
				{
					// A selector that fails to evaluate rejects the message instead of propagating
					// the error.
					retVal = false;
				}
			}
			// Runs only if the subscriber side passed. For example, a subscriber selector that
			// gives true and a publisher selector that throws give false overall. This side sees
			// the subscriber's options and connection info.
			if(Cast._boolean(retVal) && aPublisherRequestHeader.getSelectorExpression() != null)
			{
				ChannelscopePropertyResolver resolverPage = aPublisherRequestHeader.getPropertyResolver();
				resolverPage.reset();
				resolverPage.addScope(aSubscriberReqHeader.getCustomOptionMap());
				resolverPage.addScope(subscriberConnectionInfo);
				try
				{
					retVal = aPublisherRequestHeader.getSelectorExpression().evaluate(resolverPage, null);
				}
				catch(Exception e)
				{
					retVal = false;
				}
			}
		}
		else
		{
			try
			{
				// With a null connector, any connectioninfo already stored in the struct is kept
				// and an empty struct is added only when none exists; a live connector always
				// overwrites it.
				Struct subscriberInfo = aSubscriberReqHeader.getCustomOptionMap();
				if (subscriberConnector != null || subscriberInfo.get("connectioninfo") == null) //Connection's own info takes precedence.
				{ 
					subscriberInfo.put("connectioninfo", subscriberConnectionInfo);
				}
				Struct publisherInfo = aPublisherRequestHeader.getCustomOptionMap();
				if (publisherConnector != null || publisherInfo.get("connectioninfo") == null) //Connection's own info takes precedence.
				{
					publisherInfo.put("connectioninfo", publisherConnectionInfo);
				}
					
				// Argument order is message, subscriber info, publisher info.
				Object args[] = { message, subscriberInfo, publisherInfo };
				retVal = ChannelUtil.callCFCFunction(applicationName, listenerProxy, "cansendmessage", listenerCFCFilePath, args, readLock);

			}
			catch (Throwable e)
			{
				throw new ChannelException(RB.getString(this, "CFCListener.MethodInvocationError", "cansendmessage", channel.getName()),
						e);
			}
		}
		// Converts either the selector result or the component's return value.
		return coldfusion.runtime.Cast._boolean(retVal);
	}

	/**
	 * Returns the beforesendmessage result unconverted, so the caller can use it as the message
	 * delivered to this subscriber; no refresh check runs here.
	 */
	public Object beforeSendMessage(AbstractClientConnection aConnector, ChannelRequestHeader subscriberReqHeader, Object message)
	{
		CFLogs.WEBSOCKET_LOG.info("In beforeSendMessage method of" + listenerCFCFilePath + " channel listner.");
		
		Struct mConnectionInfo = (aConnector != null) ? aConnector.getConnectionInfo() : new Struct();
		Struct subscriberInfo = subscriberReqHeader.getCustomOptionMap();
		if (aConnector != null || subscriberInfo.get("connectioninfo") == null) // Connection's own info takes precedence.
		{
			subscriberInfo.put("connectioninfo", mConnectionInfo);
		}
		Object args[] = { message, subscriberInfo };
		Object retVal = null;
		try
		{
			retVal =ChannelUtil.callCFCFunction(applicationName, listenerProxy, "beforesendmessage", listenerCFCFilePath, args, readLock);
		}
		catch (Throwable e)
		{
			throw new ChannelException(RB.getString(this, "CFCListener.MethodInvocationError", "beforesendmessage", channel.getName()),
					e);
		}
		return retVal;
	}

	/**
	 * cansendmessage is optional in the listener CFC, so its presence is
	 * detected once by walking the component metadata and its parents.
	 */
	private boolean checkCanSendMessageInvocationRequired()
	{
		String fullyQualifiedCFCName = listenerProxy.getCfcFullyQualifiedName();
		//The base listener component itself does not override cansendmessage.
		if(ChannelConstants.ListenerBaseComponent.equalsIgnoreCase(fullyQualifiedCFCName))
		{
			return false;
		}
		AttributeCollection metadata = (AttributeCollection)listenerProxy.getMetadata();
		// Checks the functions declared at each level, then follows EXTENDS. For example, if
		// MyListener lacks cansendmessage but its parent defines it, the result is true. If the
		// next parent is the base listener, the result is false, because the base's own functions
		// are never scanned.
		while (metadata != null)
		{
			Object funcMetaDatas[] = (Object[])metadata.get(Key.FUNCTIONS);
			if (funcMetaDatas != null)
			{
				for (Object funcMD : funcMetaDatas)
				{
					AttributeCollection curFuncInfo = (AttributeCollection)funcMD;
					String funcName = (String)curFuncInfo.get(Key.NAME);
					// Function names are matched case-insensitively, as component function names
					// are.
					if (funcName.equalsIgnoreCase("cansendmessage"))
					{
						return true;
					}
				}
			}
			Object parentMetaDataObj = metadata.get("EXTENDS");
			if (parentMetaDataObj != null && parentMetaDataObj instanceof AttributeCollection)
			{
				metadata = (AttributeCollection)parentMetaDataObj;
				String cfcName = (String)metadata.get("NAME");
				if (ChannelConstants.ListenerBaseComponent.equalsIgnoreCase(cfcName)) // Reached the base listener without
																					  // finding a redefinition; stop scanning.
				{
					return false;
				}
			}
			else
			{
				metadata = null; // This will be the last iteration of the loop
			}

		}
		// Reached when the metadata chain ends without meeting the base listener or a
		// cansendmessage definition.
		return false;
	}
	
	
	
	/**
	 * Skipped entirely when the trusted cache is enabled.
	 */
	public void needRefreshing()
	{
		if(runtimeService.isTrustedCache())
			return;
		
		// Throttles the file check. For example, constructed at 0 ms, a call at 1500 ms does
		// nothing, a call at 2500 ms checks and records 2500, and the next check needs a call
		// after 4500 ms.
		if(System.currentTimeMillis() - refreshCheckedTime > REFRESH_INTERVAL)
		{
			refreshCheckedTime = System.currentTimeMillis();
			if(listenerCFCFile.lastModified() > lastModifiedTime)
			{
				try
				{
					//Reset the per-thread file check state before resolving the changed file again.
					NeoTranslator.removeFileCheckThreadLocal();
					
					// Resolves the changed file through the application's page context, so the new
					// proxy carries the same application setup.
					TemplateProxy proxy = TemplateProxyFactory.resolveFile(ChannelUtil.getFusionContext(applicationName, null).pageContext, listenerCFCFile.getAbsoluteFile());
					setListenerProxy(proxy);
					// Updated only after a successful swap; if resolving throws, the old timestamp
					// stays and the reload is retried at the next interval.
					lastModifiedTime = listenerCFCFile.lastModified();
				}
				catch (Throwable e)
				{
					//A failed refresh keeps the previously resolved listener proxy.
				}
			}
		}
	}
	
	/**
	 * Holding the write lock waits for in-flight calls that hold the read lock, so none of them
	 * sees the proxy change mid-call.
	 */
	private void setListenerProxy(TemplateProxy listenerProxy)
	{
		this.writeLock.lock();
		try
		{
			this.listenerProxy = listenerProxy;
		}
		finally
		{
			this.writeLock.unlock();
		}
	}
}
