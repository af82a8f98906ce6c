package com.jalvivik.jnbcore;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;

/**
 * A wrapper for an object that is passed by-value from the Java side to the .NET side.
 */
public class JNBValueObject {

	//The wrapped object
	private Object m_theObject;
	
	//Indicate whether the object is a JavaBeans clas
	private boolean m_isJavaBean;
	
	/**
	 * Read once when the class loads. A value in the props file wins; otherwise the system
	 * property javaSide.throwSecurityException is used, defaulting to "true". Only "true", in any
	 * letter case, turns the flag on.
	 */
	private static boolean throwSecurityException;
	static {
		try {
			if (JavaSideProperties.isPropsFileSet()) {
		    // We look in the props file first, then in the System properties
			String propValue = JavaSideProperties.getInstance().getProperty("javaSide.throwSecurityException");
			if (propValue == null) {
				propValue = System.getProperty("javaSide.throwSecurityException", "true");
			}
		    // propValue cannot be null here, since the system-property lookup supplies a default,
		    // so the null branch never decides the result.
		    throwSecurityException =  (propValue == null)? false : propValue.equalsIgnoreCase("true");
		    }
		    
		    else { 
		    String propValue = System.getProperty("javaSide.throwSecurityException", "true");
		    throwSecurityException =  (propValue == null)? false: propValue.equalsIgnoreCase("true");
		    }
		} catch (JavaSidePropertiesException e) {
			// If the props file cannot be read, the system property decides, just as when no props
			// file is set.
			String propValue = System.getProperty("javaSide.throwSecurityException", "true");
		    throwSecurityException =  (propValue == null)? false: propValue.equalsIgnoreCase("true");
	    }
	}

	
	/**
	 * The constructor.
	 * @param aObject the object to be wrapped
	 * @param isJavaBean indicates whether aObject comes from a JavaBeans class
	 */
	public JNBValueObject(Object aObject, boolean isJavaBean) {
		m_theObject = aObject;
		m_isJavaBean = isJavaBean;
		// The runtime class of aObject is registered, so aObject must not be null; getClass() on
		// null throws NullPointerException.
		ClassRegistry.addByValueClass(aObject.getClass(), isJavaBean);
	}
	
	/**
	 * Return the wrapped object. 
	 * @return the object 
	 */
	public Object getObject() {
		return m_theObject;
	}
	
	/**
	 * Indicates whether the object is a JavaBeans object. 
	 * @return true if the object is a JavaBeans object, false otherwise
	 */
	public boolean isJavaBean() {
		return m_isJavaBean;
	}
	
	
	//For JavaBeans, get the list of public and protected methods, including inherited ones.
	public static Method[] getPublicAndProtectedInstanceMethods(Class clazz) {
		//Public methods.
		Method[] publicMethodsArray = clazz.getMethods();
		
		ArrayList methodsList = new ArrayList();
		HashSet definedMethods = new HashSet();
		
		// Public methods are recorded first, so a protected method with an equal Signature found
		// later in the hierarchy is not added again.
		for (int i = 0; i < publicMethodsArray.length; i++) {
			Method currentMethod = publicMethodsArray[i];
			methodsList.add(currentMethod);
			definedMethods.add(new Signature(currentMethod));
		}
		
		//Now add the protected ones:
		
		//Go through all the classes, from class to immediate parent, and all the way to Object.
		//Save any protected method that hasn't already been defined.
		for (Class nextClass = clazz; nextClass != null; nextClass = nextClass.getSuperclass()) {
			// getDeclaredMethods also returns private and package methods, hence the protected
			// filter. The walk starts at the subclass, so the nearest declaration of a signature
			// wins.
			Method methodsArray[] = nextClass.getDeclaredMethods();
			for (int i = 0; i < methodsArray.length; i++) {
				Method currentMethod = methodsArray[i];
				if (Modifier.isProtected(currentMethod.getModifiers())) {
					Signature signature = new Signature(currentMethod);
					if (!definedMethods.contains(signature)) {
						definedMethods.add(signature);
						methodsList.add(currentMethod);
					}
				}
			}
		}
		Method[] result = new Method[methodsList.size()];
		for (int i = 0; i < methodsList.size(); i++) {
			result[i] = (Method) methodsList.get(i);
		}
		return result;
	}
	
	//Get the list of public and protected fields, including inherited ones.
	public static Field[] getPublicAndProtectedFields(Class clazz) {
		//Public fields.
		Field[] publicFieldsArray = clazz.getFields();
		ArrayList fieldsList = new ArrayList();
		HashSet definedFields = new HashSet();
		
		// Fields are matched by name alone. A protected field is dropped if any public field, or a
		// nearer protected field, has the same name.
		for (int i = 0; i < publicFieldsArray.length; i++) {
			Field currentField = publicFieldsArray[i];
			fieldsList.add(currentField);
			definedFields.add(currentField.getName());
		}
		//Now add the protected ones:
		
		//Go through all the classes, from class to immediate parent, and all the way to Object.
		//Save any protected field whose name hasn't already been seen.
		for (Class nextClass = clazz; nextClass != null; nextClass = nextClass.getSuperclass()) {
			// The walk starts at clazz and climbs, so the nearest protected field of a given name
			// is kept.
			Field fieldsArray[] = nextClass.getDeclaredFields();
			for (int i = 0; i < fieldsArray.length; i++) {
				Field currentField = fieldsArray[i];
				if (Modifier.isProtected(currentField.getModifiers())) {
					String name = currentField.getName();
					if (!definedFields.contains(name)) {
						definedFields.add(name);
						fieldsList.add(currentField);
					}
				}
			}
		}
		Field[] result = new Field[fieldsList.size()];
		for (int i = 0; i < fieldsList.size(); i++) {
			result[i] = (Field) fieldsList.get(i);
		}
		return result;
	}
	
	
	/**
	* Get all of the public and protected fields of this object. For JavaBeans classes, use get methods.
	* @param persistent indicates whether the objects within the map returned should be made persistent 
	* @return a HashMap containing all public and protected fields and their values of this object. 
	*/
	public HashMap getFields(boolean persistent) {
		// Keys are field names, or getter names minus "get". Values of non-primitive type are
		// replaced by what ObjectRegistry.registerObject returns.
		HashMap fieldsHashMap = new HashMap();
		if (!m_isJavaBean) {
			//For fields, this method gets both the public and protected fields	
			Field[] fields = getPublicAndProtectedFields(m_theObject.getClass());
	
			//Place public and protected fields of this object into HashMap
			for (int i = 0; i < fields.length; i++) {
				String key;
				Object nextObj;
	
				int mod = fields[i].getModifiers();
				if ((Modifier.isPublic(mod) || Modifier.isProtected(mod))){
				
					key = fields[i].getName();
					
					try {
							//Make the field accessible if it isn't already
							if (!fields[i].isAccessible()){
								// Needed to read protected fields from outside their package.
								// Under a security manager this can throw SecurityException.
								fields[i].setAccessible(true);
							}
							
							nextObj = fields[i].get(m_theObject);
							
							if(!fields[i].getType().isPrimitive()){
								nextObj = ObjectRegistry.registerObject(nextObj, persistent); 
							}
						fieldsHashMap.put(key, nextObj);
					} catch (IllegalAccessException iae) {
						// A field that still cannot be read is left out of the map.
						;
					} catch (SecurityException se) {
						// When the flag is off, the field is left out and the loop goes on.
						if (throwSecurityException) {
							throw new SecurityException("Please see http://www.vendor.example/kb/?p=275 for information on handling this exception");
						}
					}
				}
			}
		} else {
			Method[] methods = getPublicAndProtectedInstanceMethods(m_theObject.getClass());
			for (int i = 0; i < methods.length; i++) {
				String mname = methods[i].getName();
				int mod = methods[i].getModifiers();
				// The return type is not checked. void.class counts as primitive, so a void getX()
				// stores null without registration.
				if ((Modifier.isPublic(mod) || Modifier.isProtected(mod)) &&
						!Modifier.isStatic(mod) &&
						isGetter(mname) &&
						hasNoParams(methods[i])) {
					try {
						//Make the method accessible if it isn't already
						if (!methods[i].isAccessible()){
							methods[i].setAccessible(true);
						}
						Object obj = methods[i].invoke(m_theObject);
						if (!methods[i].getReturnType().isPrimitive()) {
							obj = ObjectRegistry.registerObject(obj, persistent);
						}
						// The key drops "get" with no change of case: getName gives "Name".
						fieldsHashMap.put(mname.substring(3), obj);
					} catch (IllegalAccessException iae) {
					} catch (InvocationTargetException e) {
					} catch (SecurityException se) {
							// When the flag is off, the property is left out. Getters that throw
							// are also left out.
							if (throwSecurityException) {
								throw new SecurityException("Please see http://www.vendor.example/kb/?p=275 for information on handling this exception");
							}
					}	
				}
			}
		}
		return fieldsHashMap;
	}
	
	/**
	 * Any name starting with "get" and longer than three characters counts, so "getaway" qualifies
	 * and "get" alone does not.
	 */
	private static boolean isGetter(String s) {
		if (s.startsWith("get") && (s.length() > 3)) {
			return true;
		}
		else {
			return false;
		}
	}
	
	private static boolean hasNoParams(Method m) {
		if (m.getParameterTypes().length == 0) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Identifies a method by name and parameter type names only. Return type and declaring class
	 * are ignored, so an override matches its superclass method.
	 */
	public static class Signature {
		private String methodName;
		private int numParams;
		private String[] paramTypes;
		
		public Signature(String methodName, int numParams, String[] paramTypes) {
			this.methodName = methodName;
			this.numParams = numParams;
			this.paramTypes = paramTypes;
		}
		
		public Signature (Method method){
			methodName = method.getName();
			Class[] params = method.getParameterTypes();
			numParams = params.length;
			paramTypes = new String[numParams];
			for (int i = 0; i < numParams; i++) {
				// Class.getName spellings, e.g. "int", "java.lang.String", "[I" for int[].
				paramTypes[i] = params[i].getName();
			}
		}
		
		public boolean equals(Object obj) {
			if (obj == null) {
				return false;
			}
			if (!(obj instanceof Signature)) {
				return false;
			}
			Signature other = (Signature) obj;
			// A null methodName on this side matches any name.
			if (this.methodName != null && !this.methodName.equals(other.methodName)) {
				return false;
			}
			if (this.numParams != other.numParams) {
				return false;
			}
			for (int i = 0; i < numParams; i++ ) {
				// paramTypes must be non-null whenever numParams is above zero.
				if (!this.paramTypes[i].equals(other.paramTypes[i])) {
					return false;
				}
			}
			return true;
		}
		
		/**
		 * The hash uses parameter types only. Equal signatures have equal type arrays, so it stays
		 * consistent with equals.
		 */
		public int hashCode() {
			if (paramTypes == null) {
				return 0;
			}
			return Arrays.hashCode(paramTypes);
		}
		
	}
}
