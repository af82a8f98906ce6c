/*
 * Forwards reflective method calls and field reads and writes to a class named Dispatcher in the
 * package of the member's declaring class. Each public method passes its Field or Method and its
 * own name to getDispatcherMethod. That method resolves the Dispatcher class and fetches the
 * public method of that name, using the parameter types stored in signatureMap. The method is then
 * invoked with a null receiver and the arguments packed into an Object array. Getters unbox the
 * returned wrapper, and setters box the primitive value before the call.
 */
package com.jalvivik.jnbcore;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Hashtable;

/**
 *
 * Dispatches calls to the Dispatcher class in the package of the
 * declaring class of the given member.
 *
 */

public final class SurrogateDispatcher {
  /**
   * Maps each dispatcher method name to the exact parameter types getMethod must match. It is
   * filled once in the static initializer and only read afterwards. Setter entries use the
   * primitive TYPE classes, so the Dispatcher's setters must declare primitive parameters, not
   * wrapper types.
   */
  private static Hashtable signatureMap = new Hashtable();

  static {
    try {
      // The class name resolves to Object[], so the Dispatcher's invoke has the same parameter
      // list as Method.invoke.
      signatureMap.put("invoke", new Class[] {
                       Method.class,
                       Object.class,
                       Class.forName("[Ljava.lang.Object;")
                       });
    }
    catch (java.lang.ClassNotFoundException e) {
    }
    // Each getter entry is (Field, Object); the matching setter entry adds the value's type as a
    // third parameter.
    signatureMap.put("getIntField",
                                 new Class[] {
                                 Field.class,
                                 Object.class});
    signatureMap.put("setIntField",
                                 new Class[] {
                                 Field.class,
                                 Object.class,
                                 Integer.TYPE});

    signatureMap.put("getShortField",
                                 new Class[] {
                                 Field.class,
                                 Object.class});
    signatureMap.put("setShortField",
                                 new Class[] {
                                 Field.class,
                                 Object.class,
                                 Short.TYPE});

    signatureMap.put("getLongField",
                                 new Class[] {
                                 Field.class,
                                 Object.class});
    signatureMap.put("setLongField",
                                 new Class[] {
                                 Field.class,
                                 Object.class,
                                 Long.TYPE});

    signatureMap.put("getFloatField",
                                 new Class[] {
                                 Field.class,
                                 Object.class});
    signatureMap.put("setFloatField",
                                 new Class[] {
                                 Field.class,
                                 Object.class,
                                 Float.TYPE});

    signatureMap.put("getDoubleField",
                                 new Class[] {
                                 Field.class,
                                 Object.class});
    signatureMap.put("setDoubleField",
                                 new Class[] {
                                 Field.class,
                                 Object.class,
                                 Double.TYPE});

    signatureMap.put("getCharField",
                                 new Class[] {
                                 Field.class,
                                 Object.class});
    signatureMap.put("setCharField",
                                 new Class[] {
                                 Field.class,
                                 Object.class,
                                 Character.TYPE});

    signatureMap.put("getByteField",
                                 new Class[] {
                                 Field.class,
                                 Object.class});
    signatureMap.put("setByteField",
                                 new Class[] {
                                 Field.class,
                                 Object.class,
                                 Byte.TYPE});

    signatureMap.put("getBooleanField",
                                 new Class[] {
                                 Field.class,
                                 Object.class});
    signatureMap.put("setBooleanField",
                                 new Class[] {
                                 Field.class,
                                 Object.class,
                                 Boolean.TYPE});

    signatureMap.put("getField",
                                 new Class[] {
                                 Field.class,
                                 Object.class});
    signatureMap.put("setField",
                                 new Class[] {
                                 Field.class,
                                 Object.class,
                                 Object.class});
  }

  /**
   * Just like the one in java.lang.reflect.Method
   */
  public static Object invoke(Method theMethod, Object obj, Object[] args)
      throws Exception {
    // The null receiver means the Dispatcher method must be static, otherwise Method.invoke throws
    // NullPointerException. An exception thrown inside the Dispatcher reaches the caller wrapped
    // in InvocationTargetException.
    return getDispatcherMethod(theMethod, "invoke")
          .invoke(null, new Object[] {theMethod, obj, args});
  }

  /**
   * Just like the one in java.lang.reflect.Field
   */
  public static int getIntField(Field theField, Object obj) throws Exception {
    // Method.invoke boxes an int result into an Integer, so the Dispatcher's getIntField may
    // return int or Integer. A null result fails the unboxing with NullPointerException, and any
    // other wrapper fails with ClassCastException. The same holds for each typed getter below.
    return ((Integer) getDispatcherMethod(theField, "getIntField")
            .invoke(null,new Object[] {theField, obj})).intValue();
  }

  public static void setIntField(Field theField, Object obj, int value) throws Exception {
    // The int is boxed because Method.invoke takes objects, and Method.invoke unboxes it again for
    // the int parameter matched through Integer.TYPE.
    getDispatcherMethod(theField, "setIntField")
    .invoke(
     null,
     new Object[] {theField, obj, new Integer(value)});
  }

  /**
   * Just like the one in java.lang.reflect.Field
   */
  public static short getShortField(Field theField, Object obj) throws Exception {
    // Returned wrapper must be a Short; a Dispatcher returning int would fail this cast.
    return ((Short) getDispatcherMethod(theField, "getShortField")
            .invoke(
             null,
             new Object[] {theField, obj})).shortValue();
  }

  public static void setShortField(Field theField, Object obj, short value)
      throws Exception {
    getDispatcherMethod(theField, "setShortField")
    .invoke(
     null,
     new Object[] {theField, obj, new Short(value)});
  }

  /**
   * Just like the one in java.lang.reflect.Field
   */
  public static long getLongField(Field theField, Object obj) throws Exception {
    return ((Long) getDispatcherMethod(theField, "getLongField")
            .invoke(
             null,
             new Object[] {theField, obj})).longValue();
  }

  public static void setLongField(Field theField, Object obj, long value)
      throws Exception {
    getDispatcherMethod(theField, "setLongField")
    .invoke(
     null,
     new Object[] {theField, obj, new Long(value)});
  }

  /**
   * Just like the one in java.lang.reflect.Field
   */
  public static float getFloatField(Field theField, Object obj)
      throws Exception {
    // Returned wrapper must be a Float; a Double would fail the cast rather than be narrowed.
    return ((Float) getDispatcherMethod(theField, "getFloatField")
            .invoke(
             null,
             new Object[] {theField, obj})).floatValue();
  }

  public static void setFloatField(Field theField, Object obj, float value)
      throws Exception {
    getDispatcherMethod(theField, "setFloatField")
    .invoke(
     null,
     new Object[] {theField, obj, new Float(value)});
  }

  /**
   * Just like the one in java.lang.reflect.Field
   */
  public static double getDoubleField(Field theField, Object obj)
      throws Exception {
    return ((Double) getDispatcherMethod(theField, "getDoubleField")
            .invoke(null, new Object[] {theField, obj})).doubleValue();
  }

  public static void setDoubleField(Field theField, Object obj, double value)
      throws Exception {
    getDispatcherMethod(theField, "setDoubleField")
    .invoke(null, new Object[] {theField, obj, new Double(value)});
  }

  /**
   * Just like the one in java.lang.reflect.Field
   */
  public static char getCharField(Field theField, Object obj) throws Exception {
    // Returned wrapper must be a Character, matching the char declared by the Dispatcher.
    return ((Character) getDispatcherMethod(theField, "getCharField")
            .invoke(null, new Object[] {theField, obj})).charValue();
  }

  public static void setCharField(Field theField, Object obj, char value)
      throws Exception {
    getDispatcherMethod(theField, "setCharField")
    .invoke(
     null,
     new Object[] {theField, obj, new Character(value)});
  }

  /**
   * Just like the one in java.lang.reflect.Field
   */
  public static byte getByteField(Field theField, Object obj) throws Exception {
    return ((Byte) getDispatcherMethod(theField, "getByteField")
            .invoke(null, new Object[] {theField, obj})).byteValue();
  }

  public static void setByteField(Field theField, Object obj, byte value)
      throws Exception {
    getDispatcherMethod(theField, "setByteField")
     .invoke(null, new Object[] {theField, obj, new Byte(value)});
  }

  /**
   * Just like the one in java.lang.reflect.Field
   */
  public static boolean getBooleanField(Field theField, Object obj)
      throws Exception {
    // Returned wrapper must be a Boolean; a null result fails at booleanValue with
    // NullPointerException.
    return ((Boolean) getDispatcherMethod(theField, "getBooleanField")
            .invoke(null, new Object[] {theField, obj})).booleanValue();
  }

  public static void setBooleanField(Field theField, Object obj, boolean value)
      throws Exception {
    getDispatcherMethod(theField, "setBooleanField")
    .invoke(null, new Object[] {theField, obj, new Boolean(value)});
  }

  /**
   * Just like the one in java.lang.reflect.Field
   */
  public static Object getField(Field theField, Object obj)
      throws Exception {
    // The Dispatcher's result is returned unchanged, with no cast, so it may be null or a wrapper
    // of any type.
    return getDispatcherMethod(theField, "getField").invoke(
        null, new Object[] {theField, obj});
  }

  public static void setField(Field theField, Object obj, Object value)
      throws Exception {
    // The value is passed as is, including null, matching the Object parameter in signatureMap.
    getDispatcherMethod(theField, "setField").invoke(
        null, new Object[] {theField, obj, value});
  }


  /**
   * Example: a declaring class com.foo.Bar resolves to com.foo.Dispatcher. Class.forName(String)
   * loads through SurrogateDispatcher's own class loader, so the Dispatcher must be visible to
   * that loader, or ClassNotFoundException is thrown.
   */
  private static Class getDispatcherClass(Class theClass) throws Exception {
    String packageName = theClass.getPackage().getName();
    return Class.forName(packageName + ".Dispatcher");
  }

  /**
   * Both overloads reduce to the declaring class, so a member inherited from a class in another
   * package goes to the Dispatcher of the package where it is declared, not to that of the
   * object's class.
   */
  private static Method getDispatcherMethod(Field theField, String methodName)
      throws Exception {
    return getDispatcherMethod(theField.getDeclaringClass(), methodName);
  }

  private static Method getDispatcherMethod(Method theMethod, String methodName)
      throws Exception {
    return getDispatcherMethod(theMethod.getDeclaringClass(), methodName);
  }

  /**
   * getMethod finds only public methods, inherited ones included. A name missing from signatureMap
   * yields null parameter types, which getMethod treats as an empty list.
   */
  private static Method getDispatcherMethod(Class theClass, String methodName)
      throws Exception {
    return getDispatcherClass(theClass).getMethod
        (methodName, (Class []) signatureMap.get(methodName));
  }
}
