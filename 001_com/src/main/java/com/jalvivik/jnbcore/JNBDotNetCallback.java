package com.jalvivik.jnbcore;

/** Describes a callback object: the name of its class, the .NET name of the delegate interface it
 * implements, its callback id and a synchronous/asynchronous flag.
 */
public class JNBDotNetCallback implements MessageKeys {
	public String theClassName;
	public String theInterface = null;
	public long callbackID;
	public boolean isSync;
	private static final Class DELEGATEMARKER = DelegateMarker.class;

	/**
	 * callbackObj must be non-null. Only interfaces the object's own class declares directly are
	 * searched, not ones inherited from a superclass. The first that is assignable to
	 * DelegateMarker supplies the .NET interface name.
	 */
	public JNBDotNetCallback(boolean isSync, long callbackID, Object callbackObj) {
		Class objClass = callbackObj.getClass();
		this.isSync = isSync;
		this.callbackID = callbackID;
		theClassName = objClass.getName();

		Class[] interfaces = objClass.getInterfaces();

		for (int i = 0; i < interfaces.length; i++)
			if (DELEGATEMARKER.isAssignableFrom(interfaces[i])) {
				theInterface = DotNetArgTypeConverter
						.convertToDotNet(interfaces[i].getName());
				break;
			}

		// No directly declared interface is a DelegateMarker, so the object cannot be described as
		// a callback.
		if (theInterface==null)
			throw new DotNetSideException(Messages.getString("JNBDOTNETCALLBACK_CONSTRUCTOR")+" "+theClassName); //$NON-NLS-1$ //$NON-NLS-2$
	}

}
