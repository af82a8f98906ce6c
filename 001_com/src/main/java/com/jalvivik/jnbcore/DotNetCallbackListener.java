/*
 * Runs a background loop that receives callback requests from a DotNetCallbackDispatcher, calls
 * the matching method on one Java callback object through reflection, and reports the result or
 * the thrown exception back to the dispatcher. The static tables translate .NET type names into
 * Java classes, class names and array descriptors. Each request flows from run through invoke:
 * convertSignature builds the parameter classes, the method is looked up (falling back to a method
 * named Invoke), and the arguments are unwrapped from .NET boxes and wrappers. Strings, arrays,
 * enums and boxable values are re-wrapped where the parameter is a generic .NET type, and the
 * result is unboxed before endCallback. The loop runs until terminate sets the flag, then tears
 * the dispatcher down.
 */
package com.jalvivik.jnbcore;

import com.jalvivik.jnbcore.java50.EnumInfo;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.Hashtable;

/**
 * Runs as its own thread: DotNetCallbackRegistry starts one listener per registered callback
 * object and stops it through terminate.
 */
public class DotNetCallbackListener extends AbstractDotNetCallbackListener {

    /**
     * Passed to the DotNetCallbackDispatcher constructor in run to pick which callback's requests
     * this thread serves.
     */
    private long callbackID;
    /**
     * Receiver of every reflective call made by invoke.
     */
    private Object theCallback;
   
    /**
     * Checked only at the top of each loop pass, so a request already being served still completes
     * before the thread stops.
     */
    private boolean m_terminate = false;
    
    /**
     * Names of .NET classes and interfaces that are not DotNetWrappers; a parameter declared as
     * one of these gets its Java argument wrapped by wrapStringsAndArrays.
     */
    private static HashSet wrappableClasses = new HashSet();
    /**
     * Maps a Java wrapper class name to its .NET boxed counterpart, for example
     * "java.lang.Integer" to "System.BoxedInt".
     */
    private static Hashtable primitiveTypeNameMap;
    /**
     * Maps a Java primitive type name such as "int" to its primitive Class.
     */
    private static Hashtable primitiveTypeMap;
    /**
     * Maps a .NET type name to a Java class name, for example "System.Int32" to
     * "java.lang.Integer".
     */
    private static Hashtable signatureMap;
    /**
     * Maps a .NET type name to its JVM descriptor letter, for example "System.Int64" to "J"; used
     * for array element types.
     */
    private static Hashtable extendedSignatureMap;
    /**
     * Maps a .NET type name straight to the Class used for reflective lookup; primitives map to
     * primitive classes, so "System.Int32" becomes int.
     */
    private static Hashtable typeMap;
    
    static {
        // populate the set of classes that aren't DotNetWrappers, but should be wrapped anyway
        wrappableClasses.add("System.Object");
        wrappableClasses.add("System.ICloneable");
        wrappableClasses.add("System.Collections.IList");
        wrappableClasses.add("System.Collections.Generic.IList__1");
        wrappableClasses.add("System.Collections.ICollection");
        wrappableClasses.add("System.Collections.Generic.ICollection__1");
        wrappableClasses.add("System.Collections.IEnumerable");
        wrappableClasses.add("System.Collections.Generic.IEnumerable__1");
        wrappableClasses.add("System.IComparable"); 
        wrappableClasses.add("System.IComparable__1");
        wrappableClasses.add("System.IEquatable__1");
        wrappableClasses.add("System.IFormattable");
        wrappableClasses.add("System.IConvertible");
        
        primitiveTypeNameMap = new Hashtable();
        primitiveTypeMap = new Hashtable();
        primitiveTypeNameMap.put("java.lang.Short", "System.BoxedShort");
        primitiveTypeNameMap.put("java.lang.Integer", "System.BoxedInt");
        primitiveTypeNameMap.put("java.lang.Long", "System.BoxedLong");
        primitiveTypeNameMap.put("java.lang.Float", "System.BoxedFloat");
        primitiveTypeNameMap.put("java.lang.Double", "System.BoxedDouble");
        primitiveTypeNameMap.put("java.lang.Byte", "System.BoxedSByte");
        primitiveTypeNameMap.put("java.lang.Character", "System.BoxedChar");
        primitiveTypeNameMap.put("java.lang.Boolean", "System.BoxedBoolean");
        
        primitiveTypeMap.put("short", Short.TYPE);
        primitiveTypeMap.put("int", Integer.TYPE);
        primitiveTypeMap.put("long", Long.TYPE);
        primitiveTypeMap.put("float", Float.TYPE);
        primitiveTypeMap.put("double", Double.TYPE);
        primitiveTypeMap.put("byte", Byte.TYPE);
        primitiveTypeMap.put("char", Character.TYPE);
        primitiveTypeMap.put("boolean", Boolean.TYPE);
        
        signatureMap = new Hashtable();
        extendedSignatureMap = new Hashtable();
        typeMap = new Hashtable();
        
        signatureMap.put("System.Int32", "java.lang.Integer");
        signatureMap.put("System.Int64", "java.lang.Long");
        signatureMap.put("System.Int16", "java.lang.Short");
        signatureMap.put("System.Single", "java.lang.Float");
        signatureMap.put("System.Double", "java.lang.Double");
        signatureMap.put("System.SByte", "java.lang.Byte");
        signatureMap.put("System.Char", "java.lang.Character");
        signatureMap.put("System.Boolean", "java.lang.Boolean");
        signatureMap.put("System.String", "java.lang.String");
        
        extendedSignatureMap.put("System.Int32", "I");
        extendedSignatureMap.put("System.Int64", "J");
        extendedSignatureMap.put("System.Int16", "S");
        extendedSignatureMap.put("System.Single", "F");
        extendedSignatureMap.put("System.Double", "D");
        extendedSignatureMap.put("System.SByte", "B");
        extendedSignatureMap.put("System.Char", "C");
        extendedSignatureMap.put("System.Boolean", "Z");
        extendedSignatureMap.put("System.String", "Ljava.lang.String;");
        
        typeMap.put("System.Int32", Integer.TYPE);
        typeMap.put("System.Int64", Long.TYPE);
        typeMap.put("System.Int16", Short.TYPE);
        typeMap.put("System.Single", Float.TYPE);
        typeMap.put("System.Double", Double.TYPE);
        typeMap.put("System.SByte", Byte.TYPE);
        typeMap.put("System.Char", Character.TYPE);
        typeMap.put("System.Boolean", Boolean.TYPE);
        typeMap.put("System.String", String.class);
    }
    
    public DotNetCallbackListener(long callbackID, Object theCallback) {
        super();
        this.callbackID = callbackID;
        this.theCallback = theCallback;
    }
    
    public void terminate() {
        m_terminate = true;
    }
    
	/**
	 * Creates the dispatcher on this thread, then serves requests one at a time: each request ends
	 * with exactly one endCallback or endCallbackException call on its result context.
	 */
	public void run() {
        DotNetCallbackDispatcher dispatcher = null;
        DotNetCallbackInfo info;
        Object result;
        try {
            dispatcher = new DotNetCallbackDispatcher(callbackID);
			while (!m_terminate) {
				// A null request does no work and loops back, so the terminate flag is rechecked.
				info = dispatcher.waitForCallback();
                if (info == null)
                    continue;
				result = null;
                
                try {
                    result = invoke(info);
                } catch (InvocationTargetException e) {
                    // Reports the exception thrown inside the callback method, not the reflection
                    // wrapper around it.
                    dispatcher.endCallbackException(info.getResultContext(), e.getTargetException());
                    continue;
				} catch (IllegalAccessException e) {
					// Reflection failures (no access, no method, bad arguments) are reported as
					// they are, and the loop carries on with the next request.
					dispatcher.endCallbackException(info.getResultContext(), e);
					continue;
				} catch (NoSuchMethodException e) {
					dispatcher.endCallbackException(info.getResultContext(), e);
					continue;
				} catch (IllegalArgumentException e) {
					dispatcher.endCallbackException(info.getResultContext(), e);
					continue;
				}
				
				// Boxed .NET primitives are unboxed so that the primitive endCallback overload is
				// chosen; for example a System.BoxedInt holding 7 is sent as the int 7.
				if (result != null) {
				    // if result is a base primitive type result, then unbox it
				    String resultTypeName = result.getClass().getName();
					if (resultTypeName.equals("System.BoxedInt")) {
						Integer thisInt = (Integer) BoxedValueFactory.unbox(result);
	                    dispatcher.endCallback(info.getResultContext(), thisInt.intValue());	
					}
					else if (resultTypeName.equals("System.BoxedShort")) {
						Short thisShort = (Short) BoxedValueFactory.unbox(result);
	                    dispatcher.endCallback(info.getResultContext(), thisShort.shortValue());	
					}
					else if (resultTypeName.equals("System.BoxedLong")) {
						Long thisLong = (Long) BoxedValueFactory.unbox(result);
	                    dispatcher.endCallback(info.getResultContext(), thisLong.longValue());
					}
					else if (resultTypeName.equals("System.BoxedFloat")) {
						Float thisFloat = (Float) BoxedValueFactory.unbox(result);
	                    dispatcher.endCallback(info.getResultContext(), thisFloat.floatValue());
					}
					else if (resultTypeName.equals("System.BoxedDouble")) {
						Double thisDouble = (Double) BoxedValueFactory.unbox(result);
	                    dispatcher.endCallback(info.getResultContext(), thisDouble.doubleValue());
					}
					else if (resultTypeName.equals("System.BoxedChar")) {
						Character thisCharacter = (Character) BoxedValueFactory.unbox(result);
	                    dispatcher.endCallback(info.getResultContext(), thisCharacter.charValue());
					}
					else if (resultTypeName.equals("System.BoxedSByte")) {
						Byte thisByte = (Byte) BoxedValueFactory.unbox(result);
	                    dispatcher.endCallback(info.getResultContext(), thisByte.byteValue());
					}
					else if (resultTypeName.equals("System.BoxedBoolean")) {
						Boolean thisBoolean = (Boolean) BoxedValueFactory.unbox(result);
	                    dispatcher.endCallback(info.getResultContext(), thisBoolean.booleanValue());
					}
					else if (resultTypeName.equals("java.lang.String")) {
	                    // The cast selects the String overload of endCallback instead of the
	                    // Object one.
	                    dispatcher.endCallback(info.getResultContext(), (String) result);
					}
					else {
	                    dispatcher.endCallback(info.getResultContext(), result);
					}
				}
				else {
                    // A null result, including one from a void method, is still reported so the
                    // waiting caller is released.
                    dispatcher.endCallback(info.getResultContext(), result);
				}
				result = null;
				continue;
			}  // while loop
		    // Shutdown order: stop the callback, pause 500 ms, then dispose the dispatcher.
		    dispatcher.killCallback();
            try {
                Thread.sleep(500);
            } catch (InterruptedException ignore) {}
            dispatcher.dotNetDispose();
            dispatcher = null;
		}
        catch (DotNetCallbackDispatcher.CallbackDisposedException ignore) {
        } // if it's already released, no problem
        catch (JNBInternalException e) {
            // Internal bridge errors end the thread after stopping the callback.
            dispatcher.killCallback();
        }
        catch (ThreadDeath theDeath) {
            // The callback is stopped first, then ThreadDeath is thrown again so the thread really
            // ends.
            dispatcher.killCallback();
            // re-throw to make sure it gets processed by the thread manager
            throw theDeath;
        }
	}

    /**
     * Resolves the callback method from the request's name and .NET signature, converts the
     * arguments to fit its parameter types, calls it on theCallback and unwraps the return value.
     * Argument mismatches are thrown again as IllegalArgumentException with the expected and
     * received types spelled out.
     */
    private Object invoke(DotNetCallbackInfo info) throws InvocationTargetException, IllegalAccessException, NoSuchMethodException {
        String methodName = info.getMethodName();
        String[] signature = info.getSignature();
        Object[] arguments = info.getArguments();
        
        Class[] paramTypes = convertSignature(signature);
        Method method = null;
        Class callbackClass = theCallback.getClass();
        try {
            // getMethod matches only public methods whose parameter classes equal paramTypes
            // exactly.
            method = callbackClass.getMethod(methodName, paramTypes);

        } catch (NoSuchMethodException e) {
            // no method matches the name and signature; as a fallback, use the
            // class's "Invoke" method if it has one
            Method[] methods = callbackClass.getMethods();
            // Takes the first public method named Invoke; Class.getMethods returns methods in no
            // fixed order, so the choice is not fixed if there are overloads.
            for (int i = 0; i < methods.length; i++) {
                if (methods[i].getName().equals("Invoke")) {
                    method = methods[i];
                    // The converted signature is discarded, and arguments are converted to the
                    // Invoke method's own parameter types.
                    paramTypes = method.getParameterTypes();
                    break;
                }
            }
            // With neither an exact match nor an Invoke method, the original NoSuchMethodException
            // goes to run, which reports it.
            if (method == null)
                throw e;
        }

        // Arguments are unwrapped first; wrapping then runs only on the converted array, so a
        // value unboxed for a primitive parameter is not boxed again.
        Object [] convertedArgs = unwrapPrimitives(arguments, paramTypes);
        wrapStringsAndArrays(convertedArgs, paramTypes);
        
        try {
            // Lets public methods of a class that is not public be called through reflection.
            if (!method.isAccessible())
                method.setAccessible(true);
            return unwrapStringsAndArrays(method.invoke(theCallback, convertedArgs), method.getReturnType());
    	}  catch (IllegalArgumentException e) {
            // The rebuilt message lists both sides, for example "expected parameters:  int class
            // java.lang.String" and "received arguments:  class java.lang.Integer null".
            String err = e.getMessage()+"\n";
            err+="expected parameters: ";
            Class[] expectedParams = method.getParameterTypes();
            for (int i = 0; i < expectedParams.length; i++) {
                err+=" "+expectedParams[i];
            }
            err+="\n received arguments: ";
            for (int i = 0; i < convertedArgs.length; i++) {
                if (convertedArgs[i] == null)
                    err+=" null";
                else
                    err+=" "+convertedArgs[i].getClass();
            }
            throw new IllegalArgumentException(err);
    	}
        
    }
    
    /**
     * Changes theArray in place, converting only non-null entries whose parameter is declared as a
     * name in wrappableClasses. The checks run in order (String, array, enum, boxable), so a
     * String becomes a .NET string and is never boxed.
     */
    private static void wrapStringsAndArrays(Object[] theArray, Class[] paramTypes) {
        for (int i = 0; i < theArray.length; i++) {
            if (theArray[i] != null &&
                wrappableClasses.contains(paramTypes[i].getName())) {
                if (String.class == theArray[i].getClass()) {
                    theArray[i] = DotNetWrapperFactory.makeDotNetString((String) theArray[i]);
                }
                else if (theArray[i].getClass().isArray()) {
                    theArray[i] = DotNetWrapperFactory.makeDotNetArray(theArray[i]);
                }
                else if (EnumInfo.isEnum(theArray[i].getClass())) {
                    theArray[i] = DotNetWrapperFactory.makeDotNetEnum(theArray[i]);
                }
                else if (BoxedValueFactory.isBoxable(theArray[i])) {
                    theArray[i] = BoxedValueFactory.box(theArray[i]);
                }
            }
        }
    }
    
    /**
     * Only when the declared return type is System.Object and the result is a DotNetWrapper is the
     * wrapped Java value returned; otherwise the result passes through unchanged.
     */
    Object unwrapStringsAndArrays(Object result, Class retTypeClass) {
        if (retTypeClass.getName().equals("System.Object") &&
            result instanceof DotNetWrapper) {
            return ((DotNetWrapper) result).getWrappedValue();
        }
        else {
            return result;
        }
    }
    
    /**
     * A null argument array yields an empty array. Fewer arguments than parameters is reported as
     * NoSuchMethodException; for example 1 argument for 2 parameters gives "expected 2 arguments,
     * received 1".
     */
    private Object[] unwrapPrimitives(Object[] arguments, Class[] paramTypes) 
	throws NoSuchMethodException, IllegalAccessException, InvocationTargetException {
        if (arguments == null)
            return new Object[0];
		if (arguments.length < paramTypes.length)
			throw new NoSuchMethodException("expected " + paramTypes.length + " arguments, received " + arguments.length);
		// The result has one slot per received argument, but only the first paramTypes.length
		// slots are filled.
		Object[] result = new Object[arguments.length];
		for (int i = 0; i < paramTypes.length; i++) {
			result[i] = unwrapOneArgument(arguments[i], paramTypes[i]);
		}
		return result;
	}

	/**
	 * Converts one argument to fit a parameter type. For a primitive parameter it unboxes a .NET
	 * boxed value or a DotNetWrapper, or calls the boxed class's unboxToJava method. For a
	 * reference parameter it unwraps a DotNetWrapper and passes anything else through.
	 */
	private Object unwrapOneArgument(Object argument, Class type)
	throws NoSuchMethodException, IllegalAccessException, InvocationTargetException {
		Object result = null;
		String javaTypeName;
		Class castTo;
		// Null stays null whatever the parameter type.
		if (argument == null)
			return null;
        
		if (type.isPrimitive()) {	    
            // must be wrapped/unwrapped
		    javaTypeName = type.getName();
		    Method meth;
			char castChar;
			
			castTo = (Class) primitiveTypeMap.get(javaTypeName);
		
			if (castTo != null) {
				// it can be cast directly (char is inconvenient here)
				if (castTo == Character.TYPE) {
					// A char parameter accepts a Character as is; any other argument is cast to
					// Short and its value narrowed to a char.
					if (argument instanceof Character) 
						result = argument;
					else {
						castChar = (char) ((Short) argument).shortValue();
						result = new Character(castChar);								
					}
				}
				else if (BoxedValueFactory.isBoxedValue(argument))
				    result = BoxedValueFactory.unbox(argument);
                else
                    result = argument;
			}
			// otherwise, what we got is DotNetWrapper -- must be unboxed
			else if (argument instanceof DotNetWrapper) 
				result = ((DotNetWrapper) argument).getWrappedValue(); 
			else {
				// Looks up the .NET boxed class for the Java wrapper name and calls its
				// no-argument unboxToJava method on the argument.
				Class classObj = DotNetClassRegistry.getClass((String) primitiveTypeNameMap.get(javaTypeName));
				meth = classObj.getMethod("unboxToJava");
				try {
					result = meth.invoke(argument);
				} catch (java.lang.IllegalArgumentException e) {
		            String err = e.getMessage()+"\n";
		            err+="expected parameters: ";
		            Class[] expectedParams = meth.getParameterTypes();
		            for (int i = 0; i < expectedParams.length; i++) {
		                err+=" "+expectedParams[i];
		            }
		            err+="\n received arguments: <empty>";
		            throw new IllegalArgumentException(err);
				}
			} 
		} else if (argument instanceof DotNetWrapper) {
			// Non-primitive parameters receive the Java value held by a wrapper rather than the
			// wrapper itself.
			result = ((DotNetWrapper) argument).getWrappedValue();			
		}
		else result = argument;
		return result;
	}
	
	/**
	 * Returns one Class per signature entry. Names in typeMap resolve directly, and the rest are
	 * turned into a Java class name by convertOneSignature and loaded through DotNetClassRegistry.
	 */
	private Class[] convertSignature(String[] signature) {
		int len = signature.length;
		Class[] theResult = new Class[len];
		Class convertedClass = null;
		String candidateName = null;
		for (int i = 0; i < len; i++) {
			convertedClass = (Class) typeMap.get(signature[i]); 
			if (convertedClass != null) {
				theResult[i] = convertedClass;
				continue;
			}
			candidateName = convertOneSignature(signature[i]);
			theResult[i] = DotNetClassRegistry.getClass(candidateName);			
		}
		return theResult;
	}
	
	private String convertOneSignature(String signatureSnippet) {
		return convertOneSignature(signatureSnippet, signatureMap);
	}
	
	/**
	 * Translates a .NET type name to a Java class name. A top-level name is looked up in
	 * signatureMap or returned unchanged. Each trailing "[]" becomes a leading "[" and recurses
	 * with extendedSignatureMap, where element names become descriptor letters or "L...;" forms. A
	 * trailing ",]" is rewritten to "]" first, so "System.Int32[,]" becomes "System.Int32[]" and
	 * then, if convertNested leaves it unchanged, "[[I".
	 */
	private String convertOneSignature(String signatureSnippet, Hashtable theMap) {
		String candidateName = (String) theMap.get(signatureSnippet);
		if (candidateName != null)
			return candidateName;
		else if (signatureSnippet.endsWith("[]"))
			return "["+convertOneSignature(DotNetArgTypeConverter.convertNested(signatureSnippet.substring(0, signatureSnippet.length() - 2)), extendedSignatureMap);
		else if (signatureSnippet.endsWith(",]")) 
			return "["+convertOneSignature(DotNetArgTypeConverter.convertNested(signatureSnippet.substring(0, signatureSnippet.length() - 2)+"]"), extendedSignatureMap);	
		else if (theMap == extendedSignatureMap)
			return "L"+signatureSnippet+";";
		else 
			return signatureSnippet;
	}
}
