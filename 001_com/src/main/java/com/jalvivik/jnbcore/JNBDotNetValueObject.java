/*
 * Wraps a Java object and turns each of its non-static, parameterless getters named "Get_…" into a
 * map entry, keyed by the rest of the name. The value is the getter's result after
 * DotNetObjectBase.convertArgFromJava. getFields finds candidates through
 * getPublicAndProtectedInstanceMethods. That method merges the public methods with protected
 * methods declared up the superclass chain, using Signature values to skip signatures it has
 * already seen. The static block reads javaSide.throwSecurityException once, at class load. That
 * flag decides whether a SecurityException from a getter is replaced by a new one or ignored.
 */
package com.jalvivik.jnbcore;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

public class JNBDotNetValueObject {
    /**
     * getFields calls getClass on this, so it must not be null by the time getFields runs.
     */
    private Object m_theObject;

    private static boolean throwSecurityException = false;

    static {
	// The properties-file value wins. The system property is used only when that value is missing,
	// no file is set, or reading fails, and it defaults to "true", compared case-insensitively.
	try {
	    if (JavaSideProperties.isPropsFileSet()) {
	    String valStr = JavaSideProperties.getInstance().getProperty("javaSide.throwSecurityException");
		if (valStr == null)
		    valStr = System.getProperty("javaSide.throwSecurityException", "true");
		if (valStr != null && valStr.equalsIgnoreCase("true"))
		    throwSecurityException = true;
		else
		    throwSecurityException = false;
	    } else {
		String valStr = System.getProperty("javaSide.throwSecurityException", "true");
		if (valStr != null && valStr.equalsIgnoreCase("true"))
		    throwSecurityException = true;
		else
		    throwSecurityException = false;
	    }
	} catch (JavaSidePropertiesException ex) {
	    // fall back to the system property
		String valStr = System.getProperty("javaSide.throwSecurityException", "true");
		if (valStr != null && valStr.equalsIgnoreCase("true"))
		    throwSecurityException = true;
		else
		    throwSecurityException = false;
	}
    }

    public JNBDotNetValueObject(Object obj) {
	m_theObject = obj;
    }

    public Object getObject() {
	return m_theObject;
    }

    /**
     * Identifies a method by name and parameter type names, so the same method seen at several
     * levels of the hierarchy can be found in a HashSet.
     */
    public static class Signature {
	private String methodName;
	private String[] paramTypes;
	private int numParams;

	public Signature(String mname, int nparams, String[] types) {
	    methodName = mname;
	    numParams = nparams;
	    paramTypes = types;
	}

	public Signature(Method method) {
	    methodName = method.getName();
	    Class[] classes = method.getParameterTypes();
	    numParams = classes.length;
	    paramTypes = new String[numParams];
	    for (int i = 0; i < numParams; i++) {
		paramTypes[i] = classes[i].getName();
	    }
	}

	/**
	 * Matches when names agree (a null name here accepts any name), counts agree, and each
	 * parameter type name agrees in order.
	 */
	public boolean equals(Object obj) {
	    if (obj == null)
		return false;
	    if (!(obj instanceof Signature))
		return false;
	    Signature sig = (Signature) obj;

	    if (methodName != null && !methodName.equals(sig.methodName))
		return false;

	    if (numParams != sig.numParams)
		return false;

	    for (int i = 0; i < numParams; i++) {
		if (!paramTypes[i].equals(sig.paramTypes[i]))
		    return false;
	    }
	    return true;
	}

	/**
	 * Uses only the count and type names, not the method name; no parameters gives 0, and one
	 * String parameter gives 31 + "java.lang.String".hashCode().
	 */
	public int hashCode() {
	    if (paramTypes == null)
		return 0;
	    // hash the parameter type names so equal signatures hash alike
	    int hash = numParams;
	    for (int i = 0; i < numParams && i < paramTypes.length; i++) {
		hash = 31 * hash + (paramTypes[i] == null ? 0 : paramTypes[i].hashCode());
	    }
	    return hash;
	}
    }

    // returns Methods only public and protected methods for a particular class type.
    public static Method[] getPublicAndProtectedInstanceMethods(Class type) {

	 // make list of Methods
	 // check if protected and do it only if signature is not in list and add signature to list
	 java.lang.reflect.Method[] publicMethods= type.getMethods();
	 ArrayList methodList = new ArrayList() ;

	 HashSet signatures = new HashSet();
	 // Public methods, inherited ones included, go in first, so a protected method with an
	 // already-seen signature is skipped.
	 for(int i = 0; i < publicMethods.length; i++ ) {
	     java.lang.reflect.Method m = publicMethods[i];
	     methodList.add(m);
	     signatures.add(new Signature(m));
	 }

	 // now walk up the superclass chain looking for protected methods
	 Class c = type;
	 // getDeclaredMethods on each class up to Object supplies protected methods that getMethods
	 // omits; an override found lower in the chain hides the overridden one above it.
	 while(c != null) {
	     java.lang.reflect.Method[] declaredMethods = c.getDeclaredMethods();
	     for (int i = 0; i < declaredMethods.length; i++) {
		 java.lang.reflect.Method m = declaredMethods[i];
		 int mods = m.getModifiers();
		 if (java.lang.reflect.Modifier.isProtected(mods)) {
		     Signature sig = new Signature(m);
		     if (!signatures.contains(sig)) {
			 signatures.add(sig);
			 methodList.add(m);
		     }
		 }
	     }
	     c = c.getSuperclass();
	 }

	 // now copy list to an array and return.
	  Method[] methodsArray= new Method[methodList.size()];
	  for(int i=0;i<methodList.size();i++){
	      methodsArray[i]= (Method) methodList.get(i);
	  }

	  return methodsArray;
    }


    /**
     * A getter that throws or cannot be invoked is left out of the map; a null result is stored
     * under its key as null.
     */
    public HashMap getFields() {
	HashMap fieldMap = new HashMap();
	Class type = m_theObject.getClass();

	// get public and protected methods
	Method[] publicAndProtectedMeths = getPublicAndProtectedInstanceMethods(type);

	for (int i = 0; i < publicAndProtectedMeths.length; i++) {

			String name = publicAndProtectedMeths[i].getName();
			int modifiers = publicAndProtectedMeths[i].getModifiers();

			// Filtering happens here because the method list also holds static methods and methods
			// with parameters.
			if ((Modifier.isPublic(modifiers) || Modifier.isProtected(modifiers)) && !Modifier.isStatic(modifiers) && isGetter(name)
					&& hasNoParams(publicAndProtectedMeths[i])) {
				try {
					// Lets protected methods be invoked reflectively; a security manager can
					// refuse this with SecurityException.
					if (!publicAndProtectedMeths[i].isAccessible()) {
						publicAndProtectedMeths[i].setAccessible(true);
					}
					Object value = publicAndProtectedMeths[i].invoke(m_theObject);
					// Conversion is chosen by the value's runtime class name, which a null value
					// does not have.
					if (value != null) {
						value = DotNetObjectBase.convertArgFromJava(value.getClass().getName(), value);
					}

					// Drops the four-character "Get_" prefix, so "Get_Count" becomes key "Count";
					// isGetter guarantees a non-empty remainder.
					name = name.substring(4);
					fieldMap.put(name, value);
				} catch (IllegalAccessException ex) {
				} catch (InvocationTargetException ex) {
				} catch (SecurityException ex) {
					if (throwSecurityException) {
						// set javaSide.throwSecurityException to false to disable this exception
						throw new SecurityException(
								"Please see http://support.example/kb/?p=275 for information on handling this exception");
					}
				}
			}
		}
	return fieldMap;
    }

    /**
     * Rejects "Get_" alone, so every accepted name has at least one character after the prefix.
     */
    private static boolean isGetter(String name) {
	if (!name.startsWith("Get_") || name.length() <= 4)
	    return false;
	return true;
    }

    private static boolean hasNoParams(Method method) {
	Class[] params = method.getParameterTypes();
	if (params.length == 0)
	    return true;
	return false;

    }

}
