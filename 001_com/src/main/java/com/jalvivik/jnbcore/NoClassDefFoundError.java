/*
 * A checked exception that keeps its text in its own field; getMessage returns that text, or null
 * after the no-argument constructor.
 */
package com.jalvivik.jnbcore;

public final class NoClassDefFoundError extends Exception
{
    private String message;
    
    public NoClassDefFoundError()
    {
       
    }
    
    public NoClassDefFoundError(String message)
    {
        this.message = message;
    }
    
    public String getMessage()
    {
        return message;
    }
    
}
