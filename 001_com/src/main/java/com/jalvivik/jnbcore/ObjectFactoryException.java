/*
 * Unchecked exception whose cause is kept in its own field and read through getOFECause, rather
 * than passed to the superclass.
 */
package com.jalvivik.jnbcore;

public class ObjectFactoryException  extends RuntimeException
{
   private Exception cause;
      
   public ObjectFactoryException(String message, Exception cause)
   {
      super(message);
      this.cause = cause;
   }
      
   public Exception getOFECause()
   {
      return cause;
   }
};
