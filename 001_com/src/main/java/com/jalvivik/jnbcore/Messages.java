/*
 * Loads the messageBundle resource bundle once, when the class is initialized, and returns its
 * entries by key; if the bundle is missing, class initialization fails.
 */
package com.jalvivik.jnbcore;

import java.util.ResourceBundle;

public class Messages
{
  private static ResourceBundle messages;

  static
  {
    messages = ResourceBundle.getBundle("messageBundle");
  }

  private Messages()
  {
  }

  public static String getString(String key)
  {
    String errorString = messages.getString(key);

    if (errorString == null)
      return "";
    else
      return errorString;
  }

}
