/*
 * Java proxy for a .NET-side TargetReporter. is1_1 makes a static boolean call with no arguments
 * through the current .NET-side proxy and maps failures back into Java exceptions.
 */
package com.jalvivik.jnbcore;

/**
 * Proxy for the .NET-side TargetReporter, which reports properties of the .NET target.
 */
public class TargetReporter extends DotNetObjectBase {
  private final String dotNetType = "com.jalvivik.jnbcore.TargetReporter";

  protected TargetReporter(InternalConstructorMarker inCon, String type) {
    super(inCon, type);
  }

  protected TargetReporter(InternalConstructorMarker inCon, String type, long callbackDispatcherID) {
    super(inCon, type, callbackDispatcherID);
  }

  private TargetReporter() {
    super(marker, "com.jalvivik.jnbproxy.TargetReporter");
  }

  public static boolean is1_1() {
    String methodName = "is1_1";
    String[] argTypes = new String[0];
    Object[] argArray = new Object[0];
    Object[] bindArgs = convertArgsFromJava(argTypes, argArray);

    boolean returnVal;
    try {
      returnVal= getCurrentDotNetSideProxy().booleanStaticCall(
          "com.jalvivik.jnbcore.TargetReporter", methodName,
          argTypes, bindArgs);
    }
    catch(Throwable t) {
      // A JNBException is rethrown through ExceptionFactory, and an Error passes through
      // unchanged. Any other Throwable is rethrown as a RuntimeException.
      if (t instanceof JNBException) {
        ExceptionFactory.throwException((JNBException)t, objMap);
        return false;  // to get compiler to stop complaining
      }
      if (t instanceof Error) {
        throw (Error) t;
      }
      throw (RuntimeException) t;
    }
    return returnVal;
  }
}
