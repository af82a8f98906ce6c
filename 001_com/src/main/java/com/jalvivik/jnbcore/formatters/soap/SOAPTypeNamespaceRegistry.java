package com.jalvivik.jnbcore.formatters.soap;

import java.util.Hashtable;

/**
 * Registry with static declarations of class specific namespaces.
 */

public abstract class SOAPTypeNamespaceRegistry {

  /**
   * Static and shared by all callers, keyed by Class object, so one class name loaded by two
   * loaders yields two separate entries.
   */
  private static Hashtable registry = new Hashtable();
  
  /**
   * Register a class and the namespace to use when generating
   * XML elements for instances of that class. Array classes are
   * registered under their innermost component type.
   * 
   * @param c the class
   * @param namespace namespace prefix to use
   */
  public static void register(Class c, String namespace) {
    // String[][] and String register under the same key, so registering an array class replaces
    // the entry for its component type.
    while (c.isArray()) {
      c = c.getComponentType();
    }
    registry.put(c, namespace);
  }
  
  /**
   * Look up the appropriate namespace for a class.
   *
   * @param c Class to look up.
   * @return String containing prefix to use.
   */
  public static String lookup(Class c) {
    while (c.isArray()) {
      c = c.getComponentType();
    }
    // null when the class was never registered.
    return (String) registry.get(c);
  }
  
  /**
   * Look up the appropriate namespace for a class.
   *
   * @param className Name of the class to look up.
   * @return String containing prefix to use.
   */
  public static String lookup(String className) {
    String retval = null; // return value
    try {
      // initialize=false finds the class without running its static initializers; the calling
      // thread's context loader decides which class is found, and a name it cannot load yields
      // null, as for an unregistered class.
      retval = lookup(
		      Class.forName(className, false, Thread.currentThread().getContextClassLoader()));
    }
    catch (ClassNotFoundException e) {
      // unknown class: no namespace
    }
    return retval;
  }
    
}
