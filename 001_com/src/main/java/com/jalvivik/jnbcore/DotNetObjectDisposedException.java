/*
 * Unchecked exception whose message is read from the resource key for disposed objects.
 */
package com.jalvivik.jnbcore;

public class DotNetObjectDisposedException extends RuntimeException
    implements MessageKeys
{
    public DotNetObjectDisposedException()
    {
        super(Messages.getString("DOTNETOBJECTDISPOSEDEXCEPTION_CONSTRUCTOR"));  
    }
}
