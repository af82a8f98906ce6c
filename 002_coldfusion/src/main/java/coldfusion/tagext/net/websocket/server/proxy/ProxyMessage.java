/*
 * Parses one decoded frame body from the proxy, of the form action;clientId or
 * action;clientId;text, into a type, a client id and, for ONMESSAGE, the text.
 */
package coldfusion.tagext.net.websocket.server.proxy;

public class ProxyMessage
{
	static final int ACTION_ONCONNECT = 1;
	static final int ACTION_ONMESSAGE = 2;
	static final int ACTION_ONSEND = 3;
	static final int ACTION_ONCLOSE = 4;
	static String SEPARATOR = ";";
	private int type;
	private String _msg;
	private String clientId;
	
	public ProxyMessage(String wsMsg) throws Exception 
	{
		parseMessage(wsMsg);
	}

	public int getType()
	{
		return type;
	}

	String getClientId()
	{
		return clientId;
	}

	String getMessage()
	{
		return this._msg;
	}
	
	void parseMessage(String message) throws Exception
	{
		// Throws when there is no separator, and a non-numeric action id throws
		// NumberFormatException from parseInt. An action outside 1..4 leaves type at 0 and then
		// needs a second separator, as ONSEND does.
		int actionIdIndex = message.indexOf(SEPARATOR);
		if(actionIdIndex == -1)
			throw new Exception();
		String actionId = message.substring(0, actionIdIndex);
		
		switch(Integer.parseInt(actionId))
		{
			case ACTION_ONCONNECT : 
				this.type = ACTION_ONCONNECT;
				break;
			case ACTION_ONCLOSE : 
				this.type = ACTION_ONCLOSE;				
				break;
			case ACTION_ONMESSAGE : 
				this.type = ACTION_ONMESSAGE;
				break;
			case ACTION_ONSEND : 
				this.type = ACTION_ONSEND;
				break;
		}
		
		message = message.substring(actionIdIndex + 1);
		if(type == ACTION_ONCONNECT || type == ACTION_ONCLOSE)
		{
			this.clientId = message;
		}
		else 
		{
			int clientIdIndex = message.indexOf(SEPARATOR);
			
			if(clientIdIndex == -1)
				throw new Exception();
			
			this.clientId = message.substring(0, clientIdIndex);
			if(type == ACTION_ONMESSAGE)
			{
				// This finds the same separator as clientIdIndex, so the text is everything after
				// the client id: 2;c7;{"a":1} gives client c7 and text {"a":1}.
				int msgIndex = message.indexOf(SEPARATOR);
				if(msgIndex == -1)
					throw new Exception();
				
				this._msg = message.substring(msgIndex + 1);
			}
			
		}
	}
}
