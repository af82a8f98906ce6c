/*
 * Dispatches channel requests from WebSocket clients by their token type: welcome and
 * auto-subscription, authentication, subscribe, unsubscribe, publish, CFC invocation, and
 * subscription queries. Each handler resolves the per-application ChannelManager from the token's
 * appName, checks the channel and permissions through the channel's listener, and replies on the
 * same connection through the static WSTaskProcessor helpers. Subscriptions are tracked twice: on
 * each Channel object, and as lower-cased ids in the Subscriber's channel list, which the
 * duplicate and hierarchy checks read. Channel ids form a dot-separated hierarchy. A client may
 * hold a channel or one of its ancestors but not both, so subscribing to a parent drops any
 * sub-channels already held.
 */
package coldfusion.tagext.net.websocket.messaging;

import coldfusion.log.CFLogs;
import coldfusion.runtime.CFPage;
import coldfusion.runtime.JSONUtils;
import coldfusion.tagext.net.websocket.WebSocketUtil;
import coldfusion.tagext.net.websocket.server.core.AbstractClientConnection;
import coldfusion.tagext.net.websocket.server.core.TokenMap;
import coldfusion.tagext.net.websocket.server.core.WSTaskProcessor;
import coldfusion.util.RB;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import javax.servlet.ServletContext;

import org.apache.log4j.Logger;

public class ChannelRequestProcessor {

	/**
	 * Debug tracing of request processing; failures are written to errorLogger instead.
	 */
	private static Logger mLog = Logger.getLogger(ChannelRequestProcessor.class);
    private WSTaskProcessor taskProcessor;
    /**
     * Error code sent when a server-side step throws or fails; plain request validation failures
     * use -1 instead.
     */
    private static final int APP_ERROR_CODE = 4001;
    
    private static final String EMPTY_STRING = "";
    
    public ChannelRequestProcessor(WSTaskProcessor taskProcessor) {
    	if (mLog.isDebugEnabled()){
    		mLog.debug("Instantiating channel plug-in...");
    	}
    	this.taskProcessor = taskProcessor;
    }
    
    public void connectorStarted(AbstractClientConnection aConnector) {

    }

    /**
     * Runs when a connection closes and removes its subscriptions from the ChannelManager of every
     * application, because this method has no appName and the connection could have subscribed
     * under any of them.
     */
    public void connectorStopped(AbstractClientConnection aConnector) {
        Map lAppNameVsChannelManager = ChannelManager.getAppNameVsChannelManagerMap();
        Iterator itr = lAppNameVsChannelManager.entrySet().iterator();
        while (itr.hasNext()) {
            ChannelManager lChannelManager = (ChannelManager) (((Map.Entry)itr.next()).getValue());
            // A Subscriber is looked up by connection id, so a manager where this connection never
            // subscribed yields null and is skipped.
            Subscriber lSubscriber = lChannelManager.getSubscriber(aConnector.getConnectionId());
            if (lSubscriber != null) {
                Iterator iter = lSubscriber.getChannels().iterator();
                while (iter.hasNext()) {
                    String lChannelId = (String)iter.next();

                    // The stored ids are lower-cased; a channel that no longer resolves is
                    // skipped, and no error is raised.
                    Channel lChannel = lChannelManager.getChannel(lChannelId);
                    if (lChannel != null) {
                        lChannel.unsubscribe(lSubscriber);
                        lChannelManager.removeSubscriber(lSubscriber);
                    }
                }
            }
        }
    }

    /**
     * Routes on the token's type string. A null or unrecognised type is dropped without any reply
     * to the client.
     */
    public void processToken(AbstractClientConnection aConnector, TokenMap aToken) {
        String lType = aToken.getType();
        if (lType != null) {
            if ("welcome".equals(lType)) {
                clientInitialization(aConnector, aToken);
            } else if ("invokeAndPublish".equals(lType)) {
                invokeAndPublish(aConnector, aToken);
            } else if ("invoke".equals(lType)) {
                invokeAction(aConnector, aToken);
            } else if ("subscribe".equals(lType)) {
                subscribe(aConnector, aToken);
            } else if ("unsubscribe".equals(lType)) {
                unsubscribe(aConnector, aToken);
            } else if ("authenticate".equals(lType)) {
                authenticate(aConnector, aToken);
            } else if ("publish".equals(lType)) {
                publish(aConnector, aToken);
            } else if ("getSubscriberCount".equals(lType)) {
                getSubscriberCount(aConnector, aToken);
            } else if ("getSubscriptions".equals(lType)) {
                getSubscriptions(aConnector, aToken);
            }
        }
    }

    /**
     * Handles the welcome token. It first applies any one-time web root and CF identity stored
     * under the client's authKey. Then it acknowledges the welcome. Last, it subscribes to each
     * channel in the comma-separated subscribeTo list and reports the successes and failures in
     * one reply.
     */
    private void clientInitialization(AbstractClientConnection aConnector, TokenMap aToken) {
        String appName = aToken.getString("appName");
        ChannelManager mChannelManager = ChannelManager.getInstance(appName);
        String maskedKey = aToken.getString("authKey");
        try {
			// A blank or missing authKey skips both lookups, and the welcome is acknowledged
			// without setting an identity.
			if (maskedKey != null && maskedKey.trim().length() > 0) {
				// Settting WebRootPath properties if available.
				String appWebRoot = mChannelManager.getWebRootPath(maskedKey);
				if (appWebRoot != null) {
					aConnector.setWebRootPath(appWebRoot);
                    // The entry is cleared once it has been consumed, so a later welcome that
                    // reuses the same masked key finds no web root.
                    mChannelManager.clearWebRootPathEntry(maskedKey);
					// Also set on the current thread context so that work later in this request
					// sees the same web root as the connection.
					WebSocketUtil.createWSThreadContext().setWebRootPath(appWebRoot);
				}
	            // Setting CFidentity based on CFaccessProperties 
	            String cfAuthKey = mChannelManager.getCFAuthKey(maskedKey);
	            if (cfAuthKey != null) {
	                ChannelUtil.resolveAndSetCFAuthToWSClient(aConnector, appName, cfAuthKey);
	                // Cleared after it is applied, like the web root entry, so the auth key serves
	                // only this one connection.
	                mChannelManager.clearCFAuthKeyEntry(maskedKey);
	            }
			}
			// after setting cfidentity and setting the webRootPath, respond to welcome.
			TokenMap responseMap = createResponse(aConnector.getConnectionId(), aToken);
			this.sendToken(aConnector, aConnector, responseMap);
		} catch (ChannelException e) {
			String responseMsg = "Auto authenticate based on useCFAuth attribute failed for the connection. AuthKey is not valid.";
			// Sends an error instead of the welcome acknowledgment and returns, so no subscribeTo
			// channels are processed after a failed auto-authentication.
			this.sendErrorToken(aConnector, aToken, APP_ERROR_CODE, responseMsg);
			errorLogger.error(e.getMessage(), e);
			return;
	    } catch (Throwable e) {
	    	String responseMsg = "Auto authenticate based on useCFAuth attribute failed for the connection. AuthKey is not valid.";
	    	this.sendErrorToken(aConnector, aToken, APP_ERROR_CODE, responseMsg);
	        errorLogger.error(RB.getString(this,"ChannelRequestProcessor.clientInitializationError", e.getMessage() ));
	        return;
	    }
		// Subscribe to the channels requested in the welcome token
		String subscribeTo = aToken.getString("subscribeTo");
		// The subscribeTo handling runs only after the welcome acknowledgment has gone out, so the
		// client gets two replies: first the welcome, then the subscribeTo result.
		if(subscribeTo != null && subscribeTo .length()>0){
			StringTokenizer lTokenizer = new StringTokenizer(subscribeTo,",");
			SubscriberData lSubscriberData = null;
			List subscribedChannelsList = new ArrayList();
			List failedChannelsList = new ArrayList();
			String lChannelId;
			while (lTokenizer.hasMoreTokens()) {
                lChannelId = lTokenizer.nextToken();
				// A channel whose lookup returns null is reported as failed, not as an error.
				Channel lChannel = mChannelManager.getChannel(lChannelId, true);
				if (lChannel != null) {
					// The token is reused for each channel: its channel field is overwritten so
					// that SubscriberData records request info keyed by the current id.
					aToken.setString("channel",lChannelId);
					try {
						// One SubscriberData is created on the first channel that resolves, and
						// each later channel only adds its request info to it.
						if (lSubscriberData == null) {
							lSubscriberData = new SubscriberData(aConnector, aToken);
							mChannelManager.addSubscriberData(lSubscriberData);
						} else {
							lSubscriberData.parseSubscriberRequestInfo(aToken);
						}
						if (lChannel.getChannelListener().checkSubscribePermission(aConnector, lSubscriberData.getWSRequestInfo(lChannelId))) {
							Subscriber lSubscriber = lSubscriberData.getSubscriber();
							// Channel lists hold lower-cased ids, so the duplicate check ignores
							// case. Example: with "news" held, a request for "News" fails.
							if(lSubscriber.getChannels().contains(lChannelId.toLowerCase())) {
                                failedChannelsList.add(lChannelId);
							}else if(resolveSubscribedSuperChannel(lSubscriber, lChannelId)!=null) {
                                failedChannelsList.add(lChannelId);
							}else {
								lChannel.subscribe(lSubscriber);
	                            lSubscriber.addChannel(lChannelId.toLowerCase());
                                subscribedChannelsList.add(lChannelId);
	                            // Subscribing to a parent removes any sub-channels held before it,
	                            // which keeps the rule that a parent and its child are never both
	                            // held.
	                            unsubscribeSubChannels(mChannelManager, lSubscriber, lSubscriberData, lChannelId);
                            }
						} else {
							failedChannelsList.add(lChannelId);
						}
					} catch (ChannelException e) {
						// A permission check that throws is counted as one failed channel and does
						// not stop the channels after it.
						failedChannelsList.add(lChannelId);
					}
				} else {
					failedChannelsList.add(lChannelId);
				}
			}
			// The type is changed so the reply is built as a "subscribeTo" response, not as a
			// second welcome.
			aToken.setType("subscribeTo");
			TokenMap resTokenMap = createResponse(aConnector.getConnectionId(), aToken);
			if (subscribedChannelsList.size() > 0) {
				resTokenMap.setString("channelssubscribedto",
						CFPage.ArrayToList((subscribedChannelsList)));
			}
			// A reply is sent even when every channel fails; it then holds only the failure list
			// and the message.
			if (failedChannelsList.size() > 0) {
				resTokenMap.setString("channelsnotsubscribedto",
						CFPage.ArrayToList((failedChannelsList)));
				resTokenMap.setMessage("Subscription failed for channel(s) '"
						+ CFPage.ArrayToList((failedChannelsList)) + "'.");
	        }
		
			this.sendToken(aConnector, aConnector, resTokenMap);
		}
	}

    
    /**
     * Delegates the credential check to the application's authenticate handler via ChannelUtil and
     * sends a plain response only on success.
     */
    private void authenticate(AbstractClientConnection aConnector, TokenMap aToken) {
        try {
            String appName = aToken.getString("appName");
            String lUsername = aToken.getString("username");
            String lPassword = aToken.getString("password");
            // An empty or missing username is rejected before the application is called; a null
            // password is passed through as is.
            if (lUsername == null || lUsername.isEmpty()) {
                sendErrorToken(aConnector, aToken, -1, "Authentication failed. username can't be an empty string");
                return;
            }
            try {
                if (!ChannelUtil.callWSAuthenticateOnAppCFC(aConnector, appName, lUsername, lPassword)) {
                    sendErrorToken(aConnector, aToken, -1, "Authentication failed.");
                    return;
                }
            } catch (ChannelException e) {
                // An exception from the application is reported with APP_ERROR_CODE, while a
                // simple false result uses -1.
                sendErrorToken(aConnector, aToken, APP_ERROR_CODE, "Authentication failed. Check the exception.log for more details");
                return;
            }

            TokenMap lResponseToken = createResponse(aConnector.getConnectionId(), aToken);
            this.sendToken(aConnector, aConnector, lResponseToken);
        } catch (Throwable e) {
            // Unexpected failures are only logged, so the client gets no reply in that case.
            errorLogger.error(RB.getString(this,"ChannelRequestProcessor.authenticateError", e.getMessage()));
        }
    }

    /**
     * Validates and subscribes one channel. The checks run in a fixed order: channel exists,
     * listener permits, not already held, no superchannel held. Only then does it subscribe and
     * drop any sub-channels.
     */
    private void subscribe(AbstractClientConnection aConnector, TokenMap aToken) {
        try{
        if (mLog.isDebugEnabled()){
    		mLog.debug("Processing 'subscribe'...");
    	}
        String appName = aToken.getString("appName");	
        String lChannelId = aToken.getString("channel");
        if (lChannelId==null || EMPTY_STRING.equals(lChannelId)) {
            sendErrorToken(aConnector, aToken, -1, "Specify a valid channel ID.");
            return;
        }

        ChannelManager mChannelManager = ChannelManager.getInstance(appName);
        
        // Only a channel that already exists is accepted here; a null result is reported to the
        // client.
        Channel lChannel = mChannelManager.getChannel(lChannelId, false, true);
        if (lChannel == null) {
            sendErrorToken(aConnector, aToken, -1, "Channel '" + lChannelId + "' doesn't exist or is not running.");
            return;
        }

        // The connection's existing SubscriberData is reused when there is one, so request info
        // from earlier subscriptions is kept.
        SubscriberData lSubscriberData = mChannelManager.getSubscriberData(aConnector.getConnectionId());
        if (lSubscriberData == null) {
            lSubscriberData = new SubscriberData(aConnector, aToken);
            mChannelManager.addSubscriberData(lSubscriberData);
        } else {
            lSubscriberData.parseSubscriberRequestInfo(aToken);
        }
        
        try {
            if (!(lChannel.getChannelListener().checkSubscribePermission(aConnector, lSubscriberData.getWSRequestInfo(lChannelId)))) {
                // On denied permission the request token itself is sent back, marked by
                // createAccessDenied, and no error token is sent.
                sendToken(aConnector, aConnector, createAccessDenied(aToken));
                return;
            }
        } catch (ChannelException e) {
            sendErrorToken(aConnector, aToken, APP_ERROR_CODE, e.toString());
            errorLogger.error(e.getMessage(), e);
            return;
        }
        
        // The response is built before the remaining checks but is sent only after the
        // subscription has been recorded.
        TokenMap lResponseToken = createResponse(aConnector.getConnectionId(), aToken);
        Subscriber lSubscriber = lSubscriberData.getSubscriber();
        if (lSubscriber.getChannels().contains(lChannelId.toLowerCase())) {
            sendErrorToken(aConnector, aToken, -1, "Client is already subscribed to channel '" + lChannelId + "'");
            return;
        }
        
        String tempChannelName = null;
        // Example: with "a" held, a subscribe to "a.b.c" is refused and the message names "a".
        if ((tempChannelName = resolveSubscribedSuperChannel(lSubscriber,lChannelId)) != null) {
            sendErrorToken(aConnector, aToken, -1, "Client is already subscribed to superchannel '" + tempChannelName + "'");
            return;
        }
        
        // Looked up again with a different argument form before subscribing; the Channel is
        // updated first, then the subscriber's lower-cased list.
        lChannel = mChannelManager.getChannel(lChannelId, true);
        lChannel.subscribe(lSubscriber);
        lSubscriber.addChannel(lChannelId.toLowerCase());
        //Check if subChannel is present in subscriber's subscribed list, and remove the subChannel from subscriber
        unsubscribeSubChannels(mChannelManager, lSubscriber, lSubscriberData, lChannelId);
        this.sendToken(aConnector, aConnector, lResponseToken);
        }catch(Throwable e){
        	errorLogger.error(RB.getString(this,"ChannelRequestProcessor.subscribeError", e.getMessage()));

        }
    }

    /**
     * Checks the channel and the publish permission, acknowledges the publisher, then broadcasts a
     * "data" token in the coldfusion.websocket.channels namespace to the channel.
     */
    private void publish(AbstractClientConnection aConnector, TokenMap aToken) {
        String lChannelId = null;
        try{
        String appName = aToken.getString("appName");		
        ChannelManager mChannelManager = ChannelManager.getInstance(appName);
        
        lChannelId = aToken.getString("channel");
        Channel lChannel = mChannelManager.getChannel(lChannelId, true);
        if (lChannel == null) {
            sendErrorToken(aConnector, aToken, -1, "Channel '" + lChannelId + "' doesn't exist or is not running.");
            return;
        }

        // The same request header is used for the permission check and for the broadcast, so
        // listeners see the same publisher details in both.
        ChannelRequestHeader lPublisherReqHeader = ChannelUtil.parseRequestHeader(aToken);
        try {
            if (!(lChannel.getChannelListener().checkPublishPermission(aConnector, lPublisherReqHeader))) {
                sendErrorToken(aConnector, aToken, -1, "Client doesn't have permission to publish on the given channel '" + lChannelId + "'.");
                return;
            }
        } catch (ChannelException e) {
            sendErrorToken(aConnector, aToken, APP_ERROR_CODE, e.toString());
            errorLogger.error(e.getMessage(), e);
            return;
        }

        TokenMap lResponseToken = createResponse(aConnector.getConnectionId(), aToken);
        // The acknowledgment goes out before the data is serialized and broadcast, so a later
        // failure reaches the client as an error token after the success reply.
        this.sendToken(aConnector, aConnector, lResponseToken);

        TokenMap lToken = new TokenMap("data");
        Object lData = aToken.get("data");
        // String data is forwarded unchanged; any other value, such as a struct or array, is
        // serialized to JSON first.
        if(lData instanceof String)
        	lToken.setString("data", (String)lData);
        else{
        	try {
        		String sData = JSONUtils.serializeJSON(lData);
        		lToken.setString("data", sData);
        	}catch(Exception e) {
        		sendErrorToken(aConnector, aToken, APP_ERROR_CODE, RB.getString(ChannelRequestProcessor.class, "MessageSerializationError"));
        		errorLogger.error(e.getMessage(), e);
        		return;
        	}
        }
        lToken.setString("ns", "coldfusion.websocket.channels");
        try {
            lChannel.broadcastToken(aConnector, lToken, lPublisherReqHeader);
        } catch (ChannelException e) {
            sendErrorToken(aConnector, aToken, APP_ERROR_CODE, e.getMessage());
            errorLogger.error(e.getMessage(), e);
            return;
        }
        }catch(Throwable e){
            // The catch-all also tells the client, unlike most other handlers here, and the
            // message includes the channel id, which is null if reading the token failed.
            String errorMessage = RB.getString(this,"ChannelRequestProcessor.publishError", e.getMessage(), lChannelId);
	    	sendErrorToken(aConnector, aToken, APP_ERROR_CODE, errorMessage);
	    	errorLogger.error(errorMessage);
	    }
    }

    /**
     * Runs the CFC and publishes its JSON result as the message data. Because that data is now a
     * String, publish forwards it without serializing it again.
     */
    private void invokeAndPublish(AbstractClientConnection aConnector, TokenMap aToken){
    	try {
    		String lData = invokeCFC(aConnector, aToken);
    		// A CFC that returns nothing produces a null body, so nothing is published and no
    		// reply is sent.
    		if (lData != null) {
    			aToken.setString("data", lData);
    			publish(aConnector, aToken);
    		}
    	} catch (ChannelException e) {
    		sendErrorToken(aConnector, aToken, APP_ERROR_CODE, e.toString());
    		errorLogger.error(e.getMessage(), e);
    		return;
    	} catch (Throwable e) {
    		errorLogger.error(RB.getString(this,"ChannelRequestProcessor.invokeAndPublishError", e.getMessage()));
    	}
    }
    
    /**
     * Removes the connection from the named channel and also drops any of its sub-channels from
     * the subscriber's channel list.
     */
    private void unsubscribe(AbstractClientConnection aConnector, TokenMap aToken) {
    	try{
        if (mLog.isDebugEnabled()){
    		mLog.debug("Processing 'unsubscribe'...");
    	}
        String appName = aToken.getString("appName");		
        String lChannelId = aToken.getString("channel");
        if (lChannelId==null || EMPTY_STRING.equals(lChannelId)) {
            sendErrorToken(aConnector, aToken, -1, "specify a valid channel ID.");
            return;
        }
        ChannelManager mChannelManager = ChannelManager.getInstance(appName);
        TokenMap lResponseToken = createResponse(aConnector.getConnectionId(), aToken);
        Subscriber lSubscriber = mChannelManager.getSubscriber(aConnector.getConnectionId());
        Channel lChannel = mChannelManager.getChannel(lChannelId);
        // A connection with no Subscriber in this application is told it is not subscribed, even
        // though the channel may exist.
        if (lSubscriber != null) {
            if (lChannel != null) {
                lChannel.unsubscribe(lSubscriber);
                // Only the named Channel's unsubscribe is called; sub-channel ids are removed from
                // the subscriber's own list alone.
                removeChannelAndSubChannelFromSubscriber(lSubscriber,lChannelId);
                this.sendToken(aConnector, aConnector, lResponseToken);            
            } else {
                sendErrorToken(aConnector, aToken, -1, "Channel '" + lChannelId + "' doesn't exist or is not running.");
            }
        } else {
            sendErrorToken(aConnector, aToken, -1, "Client is not subscribed to the channel '" + lChannelId + "'.");
        }
    }catch(Throwable e){
    	errorLogger.error(RB.getString(this,"ChannelRequestProcessor.unsubscribeError", e.getMessage()));
    }
    }

    /**
     * Calls the CFC named in the token and returns its JSON result as the data of a response on
     * the same connection.
     */
    private void invokeAction(AbstractClientConnection aConnector, TokenMap aToken){
        try {
            String responseBody = invokeCFC(aConnector, aToken);
            if(responseBody != null){
                // send client token
                TokenMap lResponseToken = createResponse(aConnector.getConnectionId(), aToken);
                lResponseToken.setString("data", responseBody);
                // The message is removed so the reply carries only the data.
                lResponseToken.removeMessage();
                this.sendToken(aConnector, aConnector, lResponseToken);
            }
        } catch (ChannelException e) {
            sendErrorToken(aConnector, aToken, APP_ERROR_CODE, e.toString());
            errorLogger.error(e.getMessage(), e);
            return;
        } catch (Throwable e) {
            errorLogger.error(RB.getString(this,"ChannelRequestProcessor.invokeError", e.getMessage()));
        }
    }
    
    /**
     * Reports how many subscribers a channel has, but only to a client that holds that channel or
     * one of its superchannels. Any other client gets a count of 0 with an explanatory message.
     */
    private void getSubscriberCount(AbstractClientConnection aConnector, TokenMap aToken) {
        try{
        if (mLog.isDebugEnabled()){
    		mLog.debug("Processing 'getSubscriberCount'...");
    	}
        String appName = aToken.getString("appName");
        ChannelManager mChannelManager = ChannelManager.getInstance(appName);
        
        String lChannelId = aToken.getString("channel");
        if (lChannelId==null || lChannelId.length()==0) {
            sendErrorToken(aConnector, aToken, -1, "Channel can't be an empty string");
            return;
        }
        Channel lChannel = mChannelManager.getChannel(lChannelId, false, true);
        if (lChannel == null) {
        	sendErrorToken(aConnector, aToken, -1, "Channel '" + lChannelId + "' doesn't exist or is not running.");
            return;
        }

        Subscriber subscriber = mChannelManager.getSubscriber(aConnector.getConnectionId());
        // && binds tighter than ||, so this reads: no subscriber, or (channel not held and no
        // superchannel held). Example: holding "a" and asking about "a.b" passes to the real
        // count.
        if (subscriber == null || !subscriber.getChannels().contains(lChannelId.toLowerCase()) && resolveSubscribedSuperChannel(subscriber, lChannelId)==null) {
			TokenMap lResponseToken = createResponse(aConnector.getConnectionId(), aToken);
	    	lResponseToken.setString("channel",lChannelId);
	    	lResponseToken.put("subscriberCount", 0);
	    	lResponseToken.setMessage("Client is not subscribed to either the channel or its superchannel.");
	    	this.sendToken(aConnector, aConnector, lResponseToken);
            return;
        }
        
        // The count is taken through WebSocketUtil, not from the Channel object looked up above.
        int susbcriberCount = WebSocketUtil.getSubscriberCount(appName, lChannelId, true);
        TokenMap lResponseToken = createResponse(aConnector.getConnectionId(), aToken);
    	lResponseToken.setString("channel",lChannelId);
    	lResponseToken.put("subscriberCount", susbcriberCount);
        
    	this.sendToken(aConnector, aConnector, lResponseToken);
        
        }catch(Throwable e){
        	errorLogger.error(RB.getString(this,"ChannelRequestProcessor.getSubscriberError", e.getMessage() ));
        }
    }


    /**
     * Gets list of Subscriptions for the connection
    */
    private void getSubscriptions(AbstractClientConnection aConnector, TokenMap aToken) {
		try {
			if (mLog.isDebugEnabled()) {
				mLog.debug("Processing 'getSubscriptions'...");
			}
			String appName = aToken.getString("appName");
			ChannelManager mChannelManager = ChannelManager.getInstance(appName);

			// Lists the display names of the channels this connection holds. It returns an empty
			// list when there is no Subscriber, and leaves out ids that no longer resolve to a
			// channel.
			Subscriber lSubscriber = mChannelManager
					.getSubscriber(aConnector.getConnectionId());

			List<String> lSubscriptions = new ArrayList<String>();
			if (null != lSubscriber) {
				for (String lChannelId : lSubscriber.getChannels()) {
					Channel lChannel = mChannelManager.getChannel(lChannelId);
					if (lChannel != null) {
						lSubscriptions.add(lChannel.getName());
					}
				}
			}
			TokenMap lResponseToken = createResponse(aConnector
					.getConnectionId(), aToken);
			lResponseToken.put("channels", lSubscriptions);

			this.sendToken(aConnector, aConnector, lResponseToken);
		} catch (Exception e) {
			errorLogger.error(RB.getString(this,"ChannelRequestProcessor.getSubscriptionsError", e.getMessage() ));
		}
	}

	/**
	 * Resolves the arguments and optional channel context from the token, calls the CFC through
	 * ChannelUtil, and returns its result as JSON, or null when the call returns null.
	 */
	private String invokeCFC(AbstractClientConnection aConnector, TokenMap aToken) {
		 String cfcName = aToken.getString("cfcName");
	     String cfcMethod = aToken.getString("cfcMethod");
	     String referrer = aToken.getString("referrer");
	     Object[] args = new Object[0];
	     Object mMethodArgs =  aToken.get("methodArguments");
	     // Arguments are used only when methodArguments is a List; any other value, or none, means
	     // the method is called with no arguments.
	     if(mMethodArgs != null && mMethodArgs instanceof List){
	        	List mList = (List) mMethodArgs;
	        	args = mList.toArray();
	     }
	     String appName = aToken.getString("appName");
	     ChannelManager mChannelManager = ChannelManager.getInstance(appName);
	     
	     String lChannelId = aToken.getString("channel");
	     ServletContext context = null;
	     // The channel is optional. When one is named it must resolve, or a ChannelException is
	     // thrown for the caller to report; its ServletContext is then passed to the call.
	     if(lChannelId != null){
	    	 Channel lChannel = mChannelManager.getChannel(lChannelId, true);
	    	 if (lChannel == null) {
	    		 WebSocketUtil.ChannelNotFoundException cnfe = new WebSocketUtil.ChannelNotFoundException(lChannelId);
	    		 throw new ChannelException("Channel '" + lChannelId + "' doesn't exist or is not running.",cnfe);
	         }
	    	 context = lChannel.getServletContext();
	     }
	          
	     Object returnObj = ChannelUtil.callCFCFunction(context,appName, aConnector, cfcName, cfcMethod, args, referrer);
    	 String responseBody = null;
	     if(returnObj != null){
	    	 responseBody = JSONUtils.serializeJSON(returnObj); 	     
	     }
	     return responseBody;
	}
	
	/** private helper methods **/
    private void removeChannelAndSubChannelFromSubscriber(Subscriber subscriber,String channelName){
        if(channelName!=null){
	        channelName = channelName.toLowerCase();
	        subscriber.removeChannel(channelName);
	        channelName = channelName+".";
	        // Iterates a copy because removeChannel changes the subscriber's list while it is
	        // being walked.
	        List<String> tempChannelList = new ArrayList(subscriber.getChannels());
	        String mChannel;
	        Iterator<String> itr = tempChannelList.iterator();
	        while(itr.hasNext()){
	            mChannel = itr.next();
	            if(mChannel.startsWith(channelName)){
	                subscriber.removeChannel(mChannel.toLowerCase());
	            }
	        }
        }
    }
    
    /**
     * Walks up the dot hierarchy one level at a time and returns the nearest held ancestor, in the
     * caller's casing. Example: for "a.b.c" with only "a" held, "a.b" is checked first, then "a",
     * which is returned.
     */
    private String resolveSubscribedSuperChannel(Subscriber subscriber,String channelName){
        // indexOf > 0 means a name with no dot, or one starting with a dot, has no superchannel
        // and yields null.
        if (channelName.indexOf(".")>0) {
            String superChannel = channelName.substring(0,channelName.lastIndexOf("."));
            return subscriber.getChannels().contains(superChannel.toLowerCase()) ? superChannel : resolveSubscribedSuperChannel(subscriber,superChannel);
        }
        return null;
    }

   /**
    * Returns the held ids that lie anywhere below channelName. The trailing dot keeps sibling
    * names that share a prefix out of the result.
    */
   private List resolveSubscribedSubChannel(Subscriber subscriber,String channelName){
       channelName = channelName.toLowerCase()+".";
       List<String> subChannelList = new ArrayList<String>();
       String mChannel;
       Iterator<String> itr = subscriber.getChannels().iterator();
       while(itr.hasNext()){
           mChannel = itr.next();
           if(mChannel.startsWith(channelName)){
        	   subChannelList.add(mChannel);
           }
       }
       return subChannelList;
   }

   // takes the subscriber off each sub channel of channelName that it is subscribed to
   private void unsubscribeSubChannels(ChannelManager channelManager, Subscriber subscriber, SubscriberData subscriberData, String channelName) {
       List<String> subChannelList = resolveSubscribedSubChannel(subscriber, channelName);
       for (String subChannel : subChannelList) {
           subscriber.removeChannel(subChannel);
           // The result of the lookup is dereferenced at once; every id collected here came from
           // the subscriber's own list.
           channelManager.getChannel(subChannel, false).unsubscribe(subscriber);
           subscriberData.removeWSRequestInfo(subChannel);
       }
   }



   /**
    * Application log that receives every error logged by the handlers above.
    */
   private static coldfusion.log.Logger errorLogger = CFLogs.APPLICATION_LOG;
  
	
    public TokenMap createResponse(String clientId, TokenMap aInToken) {
        return WSTaskProcessor.createResponse(clientId, aInToken);
    }

    public void sendErrorToken(AbstractClientConnection aConnector, TokenMap aInToken, int aErrCode, String aMessage) {
        WSTaskProcessor.sendErrorToken(aConnector, aInToken, aErrCode, aMessage);
        
    }

    /**
     * Reuses the incoming token as the reply by setting code -1 and an "Access denied." message on
     * it; the caller's token is changed in place.
     */
    public TokenMap createAccessDenied(TokenMap aInToken) {
        aInToken.setInteger("code", -1);
        aInToken.put("msg", "Access denied.");
        return aInToken;
    }

    /**
     * Only the target connection is used; aSource is accepted but does not affect where the token
     * goes.
     */
    public void sendToken(AbstractClientConnection aSource, AbstractClientConnection aTarget, TokenMap aToken) {
        WSTaskProcessor.sendToken(aTarget, aToken);
    }


}
