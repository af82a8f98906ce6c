/*
 * The no-argument form takes its text from Messages under the key
 * NOTIMPLEMENTEDEXCEPTION_CONSTRUCTOR; the other form passes the caller's text through.
 */
package com.jalvivik.jnbcore;

public class NotImplementedException extends DotNetSideException
  implements MessageKeys
{
  public NotImplementedException()
  {
    super(Messages.getString("NOTIMPLEMENTEDEXCEPTION_CONSTRUCTOR"));
  }

  public NotImplementedException(String message)
  {
    super(message);
  }
}
