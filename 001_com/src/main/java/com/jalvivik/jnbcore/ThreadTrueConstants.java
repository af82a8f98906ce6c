/*
 * Integer codes for reflective actions: one for invoking a method, one for constructing an object,
 * and a set code and a get code for each primitive type and for Object, numbered 0 to 19.
 */
package com.jalvivik.jnbcore;

/**
 * Various constants used to represent actions.
 */
interface ThreadTrueConstants {
  public static final int TT_INVOKE = 0;
  public static final int TT_CONSTRUCT = 1;
  /**
   * Setters 2 to 10 and getters 11 to 19 list the types in the same order, so each get code is its
   * set code plus 9.
   */
  public static final int TT_SETBOOL = 2;
  public static final int TT_SETBYTE = 3;
  public static final int TT_SETCHAR = 4;
  public static final int TT_SETSHORT = 5;
  public static final int TT_SETINT = 6;
  public static final int TT_SETLONG = 7;
  public static final int TT_SETFLOAT = 8;
  public static final int TT_SETDOUBLE = 9;
  public static final int TT_SETOBJECT = 10;
  public static final int TT_GETBOOL = 11;
  public static final int TT_GETBYTE = 12;
  public static final int TT_GETCHAR = 13;
  public static final int TT_GETSHORT = 14;
  public static final int TT_GETINT = 15;
  public static final int TT_GETLONG = 16;
  public static final int TT_GETFLOAT = 17;
  public static final int TT_GETDOUBLE = 18;
  public static final int TT_GETOBJECT = 19;
}
