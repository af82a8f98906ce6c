package com.jalvivik.jnbcore;

import org.apache.bcel.Constants;
import org.apache.bcel.generic.FieldGen;
import org.apache.bcel.generic.ObjectType;
import org.apache.bcel.generic.Type;

import java.io.ByteArrayOutputStream;
import java.util.HashSet;
import java.util.Hashtable;

/**
 * Produces a class to be inserted into the Java virtual machine dynamically at runtime.
 */
public class JavaProxyClass extends AbstractJavaProxyClass implements
		Constants, ClassNameConstants, ByValueConstants {


	private static final String CONVERTARGSFROMJAVA = "convertArgsFromJava";
	private static final String DOTNETTYPE = "dotNetType";
	private static final String DOTNETSIDEPROXY = "dotNetSideProxy";
	private static final String IDOTNETSIDEPROXY = "com.jalvivik.jnbcore.IDotNetSideProxy";
	private static final String REGISTER = "register";
	private static final String CONSTRUCT = "construct";
	private static final String OBJMAP = "objMap";
	private static final String THROWEXCEPTION = "throwException";
	private static final String EXCEPTIONFACTORY = "com.jalvivik.jnbcore.ExceptionFactory";
	/**
	 * Name of the private static Class field added by createClassField.
	 */
	private static final String CLASS0 = "class$0";
	

	private static final ObjectType IDOTNETSIDEPROXY_TYPE = new ObjectType(
			IDOTNETSIDEPROXY);
	private static final ObjectType JNBDOTNETOBJID_TYPE = new ObjectType(
			"com.jalvivik.jnbcore.JNBDotNetObjID");
	private static final ObjectType JNBEXCEPTION_TYPE = new ObjectType(
			"com.jalvivik.jnbcore.JNBException");
	private static final ObjectType HASHTABLE_TYPE = new ObjectType(
			"java.util.Hashtable");
	private static final ObjectType RUNTIMEEXCEPTION_TYPE = new ObjectType(
			"java.lang.RuntimeException");
	private static final ObjectType THROWABLE_TYPE = new ObjectType(
			"java.lang.Throwable");
	private static final ObjectType CLASS_TYPE = new ObjectType(
			"java.lang.Class");
		
	/**
	 * Enum value proxies implement only this marker interface, in place of the supplied
	 * interfaces.
	 */
	private static final String[] ENUM_PROXY_MARKER = { "com.jalvivik.jnbcore.EnumProxyMarker" };
	
	/**
	 * -1 means not yet fetched. Each entry point that needs the code fetches it from
	 * DotNetClassRegistry on first use.
	 */
	private int byValueCode = -1;	
	
	/**
	 * Identity sentinels for isInClasspath, compared with ==. An absent entry (null) means the
	 * name has not been tried yet.
	 */
	private static final Object TRUE = new Object();
	private static final Object FALSE = new Object();
	/**
	 * Shared by all instances and keyed by class name only. A result found under one context class
	 * loader is reused under any other.
	 */
	private static Hashtable isInClasspath = new Hashtable();
	/**
	 * True only if every name loads; an empty array gives true. Misses are cached too, so a class
	 * added later is still reported absent.
	 */
	private static boolean alreadyInClasspath(String[] names) {
		for (int i = 0; i < names.length; i++) {
			Object s = isInClasspath.get(names[i]);
			if (s == FALSE) {
				return false;
			}
			if (s == null) {
			try {
				// initialize=false loads the class without running its static initializer.
				Class.forName(names[i], false,
					Thread.currentThread().getContextClassLoader());
				isInClasspath.put(names[i], TRUE);
			} catch (java.lang.ClassNotFoundException e) {
				isInClasspath.put(names[i], FALSE);
				return false;
			}
		}
		
		}
		return true;
	}

	/**
	 * The constructor.
	 * 
	 * @param fullyQualName
	 *            the fully qualified name of the class
	 * @param parentName
	 *            the parent name
	 * @param interfaceNames
	 *            the list of interface names
	 * @param tempNames
	 *            the list of temporary variable names to be used in code
	 * @param helper
	 *            true if this is for a helper class
	 * @param enumValue
	 *            true if this represents an enum                   
	 * 
	 * @see AbstractJavaProxyClass#AbstractJavaProxyClass
	 */
	public JavaProxyClass(String fullyQualName, String parentName,
			String[] interfaceNames, String[] tempNames, boolean[] suppliedTypesOKForJava, boolean helper, 
			boolean isAbstract, boolean enumBase, boolean isFinal, 
			boolean enumValue, String[] enumConstantNames, boolean constructorSealed) {
		

		// When enumBase and enumValue are both set, the parent is forced to java.lang.Enum and the
		// interfaces to the marker. parentName and interfaceNames are then ignored.
		super(fullyQualName, enumBase && enumValue ? "java.lang.Enum" : parentName, enumBase && enumValue ? ENUM_PROXY_MARKER : interfaceNames, tempNames, 
				suppliedTypesOKForJava, helper, false, isAbstract, enumBase, isFinal, enumValue, constructorSealed);
		
		if (enumBase && enumValue) {
			// The enum path adds none of the fields, constructors or methods below.
			createJavaProxyEnum(enumConstantNames);
		} else {
			// Field initializers run after super() returns, so byValueCode is -1 here and is
			// always fetched.
			if (byValueCode == -1) byValueCode = DotNetClassRegistry.getByValueCode(fullyQualName);
			createDotNetTypeField(helper);
			createClassField(); 
			createInternalConstructors();
			createGetDotNetClass(); 
			// Codes 0 and 3 are the only ones that get extra members here: toString() and the
			// NativeImpl field.
			if (byValueCode == BY_REFERENCE)	createToString(); 
			if (byValueCode == BY_VALUE_MAPPED_COLLECTION) {
				FieldGen nativeImplFieldGen = new FieldGen(ACC_PUBLIC,
						DotNetArgTypeConverterJ2N.convertMappedCollection(fullyQualName),
						"NativeImpl", cp);

					cg.addField(nativeImplFieldGen.getField());
				}
		}		
		

	}
	
	public JavaProxyClass(String fullyQualName,
			String[] interfaceNames, String[] tempNames, boolean[] suppliedTypesOKForJava, 
			boolean isAbstract, boolean isFinal, boolean constructorSealed) {
		// This form always extends java.lang.Object and adds no fields, constructors or methods of
		// its own.
		super(fullyQualName, "java.lang.Object", interfaceNames, tempNames, suppliedTypesOKForJava,
			  true, true, isAbstract, isFinal, constructorSealed);
		if (byValueCode == -1) byValueCode = DotNetClassRegistry.getByValueCode(fullyQualName);
	}		

	/**
	 * Generate the dotNetType field. 
	 * @param helper true if for a helper class, false otherwise
	 */
	private void createDotNetTypeField(boolean helper) {
		String className;
		if (helper) {
			// For helpers, the last HELPER_LEN characters of name are stripped to get the base
			// class name. name must be at least that long, or substring throws.
			className = name.substring(0, name.length() - HELPER_LEN);
		} else {
			className = name;
		}
		// The value is set as a constant initial value, so no static initializer code is needed
		// for it.
		FieldGen dotNetTypeFieldGen = new FieldGen(ACC_PRIVATE | ACC_STATIC
				| ACC_FINAL, Type.STRING, DOTNETTYPE, cp);
		String dotNetTypeStr = DotNetArgTypeConverter
				.convertToDotNet(className);
		dotNetTypeFieldGen.setInitValue(dotNetTypeStr);
		cg.addField(dotNetTypeFieldGen.getField());

	}

	/**
	 * Generate the class$0 field. 
	 */
	private void createClassField() {
		FieldGen classField = new FieldGen(ACC_PRIVATE | ACC_STATIC,
				CLASS_TYPE, CLASS0, cp);
		cg.addField(classField.getField());

	}
	
	/**
	 * Generate the getDotNetClass method. 
	 * 
	 */
	private void createGetDotNetClass() {
		new JavaProxyMethodGetDotNetClass(cg, cp, factory);
	}
	
	/**
	 * Generate the toString() method. 
	 */
	private void createToString() {
		new JavaProxyMethodToString(cg, cp, factory);
	}
	

	/**
	 * Generate the two internal constructors.
	 * 
	 */
	private void createInternalConstructors() {
		JavaProxyConstructor.createInternalConstructors(cg, cp, factory, name,
				parent);
	}
	
	/**
	* Create the JPE (real enum class).
	* @param enumConstantNames the list of enum constants in the enum
	*/
	
	private void createJavaProxyEnum(String[] enumConstantNames) {
		
		JavaProxyEnum.generateEnum(cg, cp, factory, DotNetArgTypeConverter.convertNested(name), enumConstantNames);
	}

	/**
	 * Add an item to the static initializer. 
	 * @param fieldGen the field gen within which the per-class data (such as delegate)
	 *                 is stored.
	 * @param mName the member name (method, property, event, or field name
	 * @param objIDString the class name checked against the DotNetClassRegistry; nothing is added if it is not present
	 */
	public void addToStaticInitializer(FieldGen fieldGen, String mName, String objIDString) {
		// Classes unknown to DotNetClassRegistry get nothing, and no initializer is created for
		// them.
		if (!DotNetClassRegistry.isPresent(objIDString)) {
			return;
		}
		// Created on first use. If nothing is ever added, it stays null and bake() emits no static
		// initializer.
		if (jpsi == null) {
			jpsi = new JavaProxyStaticInitializer();
		}
		jpsi.addToStaticInitializer(fieldGen, mName, objIDString);
	}
	
	JavaProxyStaticInitializer jpsi = null;
	
	/**
	 * Generate the byte code. 
	 */
	public ByteArrayOutputStream bake()
			throws java.io.IOException {
		if (jpsi != null) {
			// The initializer must be closed into cg before super.bake() writes the class, or its
			// code is missing from the output.
			jpsi.close(cg, cp, factory);
		}
		return super.bake();

	}
	
	/**
	* Method for adding a constructor to the class.
	* @param newParams The list of .NET argument type names (the actual assembly-qualified names)
	* @param tmpNames The list of temp variable names to be used in the code
	* @param ignoreFirst If true, then don't create a constructor that takes no arguments
	* @param preStrict not used
	* @param isSealed indicates whether the constructor is sealed
	* @return true if the constructor was created, false if it was not
	*/
	public boolean addConstructor(String[] newParams, String[] tmpNames, boolean ignoreFirst, boolean preStrict, boolean isSealed){
		// preStrict is dropped.
		return addConstructor(newParams, tmpNames, ignoreFirst, isSealed);
	}
	
/**
	* Method for adding a constructor to the class.
	* @param newParams The list of .NET argument type names (the actual assembly-qualified names)
	* @param tmpNames The list of temp variable names to be used in the code
	* @param ignoreFirst If true, then don't create a constructor that takes no arguments
	* @param isSealed indicates whether the constructor is sealed
	* @return true if the constructor was created, false if it was not
	*/
	public boolean addConstructor(String[] newParams, String[] tmpNames, boolean ignoreFirst, boolean isSealed){
		String[] convertedParams = DotNetArgTypeConverter.convertNested(newParams);
		if (byValueCode == -1) byValueCode = DotNetClassRegistry.getByValueCode(name);
		
		return new JavaProxyConstructor(cg, cp, factory, convertedParams,
				tmpNames, byValueCode, ignoreFirst, isSealed).wasSuccessful;
	}

	public boolean addField(String newName, String newType, String[] modifiers,
			String propertyName, int indexNum) {
		if (byValueCode == -1) byValueCode = DotNetClassRegistry.getByValueCode(name);

		return JavaProxyField.generateField(cg, cp, factory,
				modifiers, newName, DotNetArgTypeConverter.convertNested(newType), propertyName, this, byValueCode, indexNum);

	}

	/**
	 * Add a method to the class.  Abstract methods are handled specially. For methods that are declared
	 * abstract on the .NET side, we create concrete implementations of the method in the proxy
	 * class.  This is done so that proxy methods can stay non-abstract. If needed, the abstract methods
	 * will be filled in by the .NET-side class. 
	 * @param modifierNames the list of modifiers for the method
	 * @param justName the simple name of the method
	 * @param newParams The list of .NET argument type names (the actual assembly-qualified names)
	 * @param tmpNames The list of temp variable names to be used in the code
	 * @param returnName the return type name
	 * @param hasReturn indicates whether the method has a return value
	 * @param preStrict not used
	 * @param ignoreFirst If true, then don't create a constructor that takes no arguments
	 * @param isAbstract indicates whether the original method is abstract (in the .NET side)
	 * @param paramFlags The list of flags indicating whether the supplied types are OK for Java. If false, convert the type to Object.
	 * @return true if the method was created, false if it was not 
	 */
	public boolean addMethod(String[] modifierNames, String justName,
			String[] newParams, String[] tmpNames, String returnName,
			boolean hasReturn, boolean preStrict, boolean ignoreFirst, boolean isAbstract, boolean paramFlags[]) {
		// preStrict is dropped.
		return addMethod(modifierNames, justName, newParams, tmpNames, returnName, hasReturn, ignoreFirst, isAbstract, paramFlags);
	}
	
	/**
	 * Add a method to the class.  Abstract methods are handled specially. For methods that are declared
	 * abstract on the .NET side, we create concrete implementations of the method in the proxy
	 * class.  This is done so that proxy methods can stay non-abstract. If needed, the abstract methods
	 * will be filled in by the .NET-side class. 
	 * @param modifierNames the list of modifiers for the method
	 * @param justName the simple name of the method
	 * @param newParams The list of .NET argument type names (the actual assembly-qualified names)
	 * @param tmpNames The list of temp variable names to be used in the code
	 * @param returnName the return type name
	 * @param hasReturn indicates whether the method has a return value
	 * @param ignoreFirst If true, then don't create a constructor that takes no arguments
	 * @param isAbstract indicates whether the original method is abstract (in the .NET side)
	 * @param paramFlags The list of flags indicating whether the supplied types are OK for Java. If false, convert the type to Object.
	 * @return true if the method was created, false if it was not 
	 */
	public boolean addMethod(String[] modifierNames, String justName,
			String[] newParams, String[] tmpNames, String returnName,
			boolean hasReturn, boolean ignoreFirst, boolean isAbstract, boolean paramFlags[]) {
		
		if (byValueCode == -1) byValueCode = DotNetClassRegistry.getByValueCode(name);
		// isAbstract(modifierNames) reads the modifier list. The isAbstract parameter is the
		// separate .NET-side flag, and both are passed on.
		return (new JavaProxyMethod(cg, cp, factory,
				isStatic(modifierNames), isAbstract(modifierNames), justName,
				DotNetArgTypeConverter.convertNested(newParams), tmpNames, DotNetArgTypeConverter.convertNested(returnName),
				byValueCode, hasReturn, ignoreFirst, isAbstract, paramFlags)).wasSuccessful;

	}

	/**
	 * Generate a bridge method.
	 * @param justName the simple name of the method
	 * @param newParams The list of .NET argument type names
	 * @param tmpNames The list of temp variable names to be used in the code
	 * @param bridgedReturnName the Java name for the return value
	 * @param returnName the .NET name for the return value
	 * @param isStatic indicates whether the method is static
	 * @param isAbstract indicates whether the method is abstract
	 * @param paramFlags The list of flags indicating whether the supplied types are OK for Java. If false, convert the type to Object.
	 * @return true if the method was created, false if it was not 
	 */
	public boolean addBridgeMethod(String justName, String[] newParams,
			String[] tmpNames, String bridgedReturnName, String returnName,
			boolean isStatic, boolean isAbstract, boolean paramFlags[]) {
		
		// Unlike the other add methods, this one does not fetch byValueCode.
		return (new JavaProxyBridgeMethod(cg, cp, factory, justName, DotNetArgTypeConverter.convertNested(newParams),
				tmpNames, DotNetArgTypeConverter.convertNested(bridgedReturnName), DotNetArgTypeConverter.convertNested(returnName), isStatic, isAbstract, paramFlags))
				.wasSuccessful;
	}

	/**
	 * Add a property to the JavaProxyClass
	 * @param modifierNames The modifiers for the property
	 * @param newName the name of the property
	 * @param trueType the type name of the property
	 * @param hasGet true if the property has a get method
	 * @param hasSet true if the property has a set method
	 * @param newProperties the list of properties (if the property is an array)
	 * @param fields the list of fields in a STRUCT_CALLBACK object
	 * @param indexNum the index number of the property, -1 if there is none
	 * @param isAbstract indicates whether the original property is abstract or not
	 * @param preStrict not used
	 * 
	 * @return true if the property was added, false otherwise
	 */
	public boolean addProperty(String[] modifierNames, String newName,
			String trueType, boolean hasGet, boolean hasSet, String[] newProperties,
			String[] fields, int indexNum, boolean isAbstract, boolean preStrict) {
		return addProperty(modifierNames, newName, trueType, hasGet, hasSet, newProperties, fields, indexNum, isAbstract);
	}
	
	/**
	 * Add a property to the JavaProxyClass
	 * @param modifierNames The modifiers for the property
	 * @param newName the name of the property
	 * @param trueType the type name of the property
	 * @param hasGet true if the property has a get method
	 * @param hasSet true if the property has a set method
	 * @param newProperties the list of properties (if the property is an array)
	 * @param fields the list of fields in a STRUCT_CALLBACK object
	 * @param indexNum the index number of the property, -1 if there is none
	 * @param isAbstract indicates whether the original property is abstract or not
	 * 
	 * @return true if the property was added, false otherwise
	 */
	public boolean addProperty(String[] modifierNames, String newName, 
							String trueType, boolean hasGet, boolean hasSet, 
							String[] newProperties, String[] fields, int indexNum, boolean isAbstract) {
		if (byValueCode == -1) byValueCode = DotNetClassRegistry.getByValueCode(name);

		return JavaProxyProperty.generateProperty(cg, cp, factory,
				modifierNames, newName, DotNetArgTypeConverter.convertNested(trueType), hasGet, hasSet, 
				DotNetArgTypeConverter.convertNested(newProperties), fields, byValueCode, isAbstract, indexNum);
	}

	/**
	 * Add an event to the class.
	 * @param modifierNames the list of modifiers for the event
	 * @param eventName the simple name of the event
	 * @param eventQualName the fully qualified name of the event
	 * @param hasAdd indicates whether the event has an add method
	 * @param hasRemove indicates whether the event has a remove method
	 * @param indexNum the index number of the event, -1 if there is none
	 * 
	 * @return true if the event was added, false otherwise
	 */
	public boolean addEvent(String[] modifierNames, String eventName,
			String eventQualName, boolean hasAdd, boolean hasRemove, int indexNum) {
		if (byValueCode == -1) byValueCode = DotNetClassRegistry.getByValueCode(name);
		return JavaProxyEvent.generateEvent(cg, cp, factory,
				modifierNames, eventName, DotNetArgTypeConverter.convertNested(eventQualName), this, hasAdd, hasRemove, byValueCode, indexNum);
	}

	/**
	 * Indicates whether a given method is static or not
	 * @param modifierNames the list of modifiers
	 * @return true if the method is static, false otherwise
	 */
	private static boolean isStatic(String[] modifierNames) {
		// Matching is exact and case-sensitive.
		return contains(modifierNames, "static");
	}
	
	/**
	 * Indicates whether a given method is abstract or not
	 * @param modifierNames the list of modifiers
	 * @return true if the method is abstract, false otherwise
	 */
	private static boolean isAbstract(String[] modifierNames) {
		return contains(modifierNames, "abstract");
	}
	
	/**
	 * Indicates whether a given string is included in an array of strings.  If the string is not part of
	 * the list of strings, returns false.
	 * @param args the list of strings to check
	 * @param target the string to check for
	 * @return true if the string was found, false if it wasn't
	 */
	private static boolean contains(String[] args, String target) {
		// A null array, or a null element before a match, throws NullPointerException. An empty
		// array gives false.
		for (int i = 0; i < args.length; i++) {
			if (args[i].equals(target)) {
				return true;
			}
		}
		return false;
	}

	//
	// The following methods keep track of methods that have already been defined.
	//
	private static HashSet definedMethods = new HashSet();

	/**
	 * Clear the set of defined methods.
	 */
	public static void resetDefinedMethods() {
		// The set is shared by all instances, and every access locks on the set itself.
		synchronized (definedMethods) {
			definedMethods.clear();
		}
	}

	/**
	 * Indicates whether a given method has already been defined.
	 * @param className the simple name of the class
	 * @param methodName the simple name of the method
	 * @param argClasses the list of arguments to the method
	 * @param cl the classloader for the assembly
	 * @return true if the method is aleady defined, false otherwise
	 * 
	 */
	public static boolean isAlreadyDefined(String className, String methodName,
			String[] argClasses, ClassLoader cl) {
		boolean retValue;
		synchronized (definedMethods) {
			retValue = definedMethods.contains(new Signature(className,
					methodName, argClasses, cl));
		}
		return retValue;
	}

	/**
	 * Record that a particular method has been defined.
	 * @param className the simple name of the class
	 * @param methodName the simple name of the method
	 * @param argClasses the list of arguments to the method
	 * @param cl the classloader for the assembly
	 * 
	 */
	public static void definedMethod(String className, String methodName,
			String[] argClasses, ClassLoader cl) {
		// Built outside the lock; only the set access needs it.
		Signature methodSignature = new Signature(className, methodName,
				argClasses, cl);
		synchronized (definedMethods) {
			definedMethods.add(methodSignature);
		}
	}


	public int getByValueCode() {
		// Always asks the registry and ignores the cached byValueCode.
		return DotNetClassRegistry.getByValueCode(name);
	}

	/**
	 * Equal only when class name, method name, converted parameter names and the very same
	 * ClassLoader instance match. The hash uses the class name only, so all methods of one class
	 * share a bucket.
	 */
	private static class Signature {
		private String m_className;
		private String m_methodName;
		private String[] m_paramClasses;
		private ClassLoader m_classLoader;

		public Signature(String aClassName, String aMethodName,
				String[] aParamClasses, ClassLoader aClassLoader) {
			m_className = aClassName;
			m_methodName = aMethodName;
			// Stored in converted form, so equality compares converted names, not the names passed
			// in.
			m_paramClasses = DotNetArgTypeConverter
					.convertToJavaType(aParamClasses);
			m_classLoader = aClassLoader;
		}

		public String toString() {
			String returnStr;
			returnStr = m_className + "." + m_methodName + "(";

			for (int i = 0; i < m_paramClasses.length; i++) {
				returnStr += m_paramClasses[i];
				if (i < m_paramClasses.length - 1) {
					returnStr += ", ";
				}
			}
			returnStr += ")";
			return returnStr;
		}

		public boolean equals(Object obj) {
			if (obj == null) {
				return false;
			}
			if (!(obj instanceof Signature)) {
				return false;
			}

			Signature other = (Signature) obj;

			// m_className and m_methodName must be non-null.
			if (!m_className.equals(other.m_className)) {
				return false;
			}

			if (!m_methodName.equals(other.m_methodName)) {
				return false;
			}

			if (m_paramClasses.length != other.m_paramClasses.length) {
				return false;
			}
			for (int i = 0; i < m_paramClasses.length; i++) {
				if (!m_paramClasses[i].equals(other.m_paramClasses[i])) {
					return false;
				}
			}

			// Loaders are compared by identity: the same method under another loader counts as not
			// yet defined.
			if (m_classLoader != other.m_classLoader) {
				return false;
			}

			return true;
		}

		public int hashCode() {
			return m_className.hashCode();
		}
	}
}
