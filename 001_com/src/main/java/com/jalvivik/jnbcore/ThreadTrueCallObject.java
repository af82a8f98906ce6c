package com.jalvivik.jnbcore;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Member;

/**
 * This is a struct that is used to hold information relevant to a call and its return.
 * The necessary pieces of information differ for the different calls (e.g., method invocation, object construction,
 * setting and getting of different types); the caller uses the piece of information that fits the call.
 */

class ThreadTrueCallObject {
  /**
   * One object per call. action holds a ThreadTrueConstants code, and only the fields that code
   * uses are meaningful.
   */
  public Member theMember;

  public int action;
  public Object target;
  public Object[] args;
  public boolean boolValue;
  public byte byteValue;
  public char charValue;
  public int intValue;
  public short shortValue;
  public long longValue;
  public float floatValue;
  public double doubleValue;
  public Object objValue = null;

  // Different types of exceptions that might result from the call.
  public IllegalAccessException iaccException = null;
  /**
   * A null exception field means that exception did not occur during the call.
   */
  public IllegalArgumentException iargException = null;
  public InvocationTargetException itException = null;
  public InstantiationException inException = null;
}
