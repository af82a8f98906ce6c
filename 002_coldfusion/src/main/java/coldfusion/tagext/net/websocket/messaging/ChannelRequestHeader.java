/*
 * Holds one request's custom option struct, optional selector expression and the resolver used to
 * evaluate it; ChannelListener reads these for permission checks and message filtering.
 */
package coldfusion.tagext.net.websocket.messaging;

import coldfusion.compiler.EvaluateFunction;
import coldfusion.runtime.Struct;

public class ChannelRequestHeader
{
	/**
	 * Starts as an empty struct, so listeners can add connectioninfo without a null check.
	 */
	private Struct customOptionMap = new Struct();
	
	private EvaluateFunction selectorExpression;
	
	private ChannelscopePropertyResolver propertyResolver;

	public Struct getCustomOptionMap()
	{
		return customOptionMap;
	}

	public void setCustomOptionMap(Struct customOptionMap)
	{
		this.customOptionMap = customOptionMap;
	}
	
	public EvaluateFunction getSelectorExpression()
	{
		return selectorExpression;
	}

	public void setSelectorExpression(EvaluateFunction selectorExpression)
	{
		this.selectorExpression = selectorExpression;
	}

	public ChannelscopePropertyResolver getPropertyResolver()
	{
		return propertyResolver;
	}

	public void setPropertyResolver(ChannelscopePropertyResolver propertyResolver)
	{
		this.propertyResolver = propertyResolver;
	}
}
