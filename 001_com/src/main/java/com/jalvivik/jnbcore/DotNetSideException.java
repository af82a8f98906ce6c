package com.jalvivik.jnbcore;

/**
 * Class <code>DotNetSideException</code> is the exception class for JalviVik.
 * It has a Java side exception String, and optionally incorporates an exception
 * from the remote .NET side. The .NET exception usually has a more useful 
 * exception message for diagnostic purposes.    
 */
public class DotNetSideException extends RuntimeException implements MessageKeys {

    /**
     * Kept apart from the standard cause: super(message) leaves getCause() returning null. The
     * inner exception is reachable only through getInnerException and toString.
     */
    private Throwable innerException = null;

    /**
     * Instantiate an exception with an inner .NET exception
     * @param message the JVM-side exception message
     * @param innerException the inner .NET exception
     */
    public DotNetSideException(String message, Throwable innerException) {
        super(message);
        this.innerException = innerException;
    }

    /**
     * Instantiate an exception
     * @param message the JVM-side exception message
     */
    public DotNetSideException(String message) {
        super(message);
    }

    /**
     * Returns the .NET exception object, if there is one available.
     * @return the .NET exception object (null if nonexistent).
     */
    public Throwable getInnerException() {
        return innerException;
    } // getInnerException

    /**
     * Returns the string representation of exception.
     * @return the string representation of exception.
     */
    public String toString() {
        // Unlike Throwable.toString, the result has no class-name prefix. A present inner
        // exception adds a localized label and its toString on separate lines.
        String str = this.getMessage();
        Throwable ex = getInnerException();
        if (ex != null) {   // append the message String from the inner exception 
            str += "\n" + Messages.getString("DOTNETSIDEEXCEPTION_TOSTRING") + "\n" + ex.toString();
        }
        return str;
    } // toString

    // end class DotNetSideException 
} // DotNetSideException
