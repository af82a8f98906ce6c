/*
 * Splits text read from the proxy into length-prefixed frames of the form len;body and parses each
 * body into a ProxyMessage. It also builds the ONSEND bodies for outgoing messages.
 */
package coldfusion.tagext.net.websocket.server.proxy;

import coldfusion.log.CFLogs;

import java.util.ArrayList;

public class ProxyMessageProcessor
{
	/**
	 * Returns {leftover, messages}, where leftover is the text of an incomplete frame to prepend
	 * to the next read, or null. Lengths count chars: 7;1;abcde yields one ONCONNECT for client
	 * abcde and a null leftover.
	 */
	public static Object[] processProxyMessages(String msg)
	{
		ArrayList<ProxyMessage> messages = new ArrayList<ProxyMessage>();
		String tmpMsg = msg;
		int sizeIndex = -1;
		
		while(true)
		{
			try
			{
				String _len = "";
				String remainingMsg = tmpMsg;
				
				sizeIndex = tmpMsg.indexOf(";");
				if(sizeIndex == -1)
				{
					return new Object[]{tmpMsg, messages};
				}
								
				_len = tmpMsg.substring(0, sizeIndex);
				
				if(_len.equals(""))
				{
					return new Object[]{null, messages};
				}
				
				int msgLen = Integer.valueOf(_len);
				if(msgLen < 0)
				{
					return new Object[]{null, messages};
				}
				
				// If there are too few chars for the body, the whole frame, prefix included, is
				// returned as leftover: 9;2;ab;x is kept whole until more text arrives.
				if(tmpMsg.length() < msgLen)	
				{	
					return new Object[]{remainingMsg, messages};
				}
				
				tmpMsg = tmpMsg.substring(sizeIndex+1);				
				
				if(tmpMsg.length() < msgLen)
				{
					return new Object[]{remainingMsg, messages};
				}
				
				String wsMsg = tmpMsg.substring(0, msgLen);				
				ProxyMessage pMsg = new ProxyMessage(wsMsg);
				if(pMsg != null)
				{
					if(pMsg.getType() != ProxyMessage.ACTION_ONMESSAGE)
					{
						messages.add(pMsg);
					}
					else if(pMsg.getMessage().endsWith("}"))
					{
						messages.add(pMsg);
					}
					else 
					{
						sizeIndex = tmpMsg.indexOf("}");
						if(sizeIndex != -1)
						{
							tmpMsg = tmpMsg.substring(sizeIndex + 1);
							if(tmpMsg.length() != 0)
								continue;
							else
								break;
						}
					}
				}
				tmpMsg = tmpMsg.substring(msgLen);
				if(tmpMsg.length() == 0)
					break;
			}
			catch(IndexOutOfBoundsException e)
			{
				CFLogs.WEBSOCKETPROXY_LOG.info("Error encountered parsing messages " );
				break;
			}
			catch (Exception e)
			{
				CFLogs.WEBSOCKETPROXY_LOG.info("Error encountered parsing messages. Error : " + e.getMessage());
				break;
			}			
		}		
		return new Object[]{null, messages};
	}
	
	public static String constructSendMessage(String clientId, String msg)
	{
		StringBuffer tmpMsg = new StringBuffer();
		
		// Adding the int to the String gives "3;", so the result is 3;clientId;msg.
		tmpMsg.append(ProxyMessage.ACTION_ONSEND + ProxyMessage.SEPARATOR);
		tmpMsg.append(clientId);
		tmpMsg.append(ProxyMessage.SEPARATOR + msg);
		
		return tmpMsg.toString();
	}
}
