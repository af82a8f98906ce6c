package com.jalvivik.jnbcore;

import org.apache.bcel.Constants;
import org.apache.bcel.generic.ArrayType;
import org.apache.bcel.generic.ClassGen;
import org.apache.bcel.generic.ConstantPoolGen;
import org.apache.bcel.generic.InstructionConstants;
import org.apache.bcel.generic.InstructionFactory;
import org.apache.bcel.generic.InstructionList;
import org.apache.bcel.generic.PUSH;
import org.apache.bcel.generic.ReferenceType;
import org.apache.bcel.generic.Type;

import java.util.Hashtable;

/**
 * Generates the Get_ method for a proxied field. It fetches the value from the .NET side, caches
 * it in the m_ field and returns it.
 */
class JavaProxyFieldGetter extends AbstractJavaProxyMethod {
	/**
	 * These tables are keyed by BCEL Type. Strings share the object getter with other reference
	 * types, and unlisted types fall back to it in getProxyMethodName.
	 */
	private static Hashtable staticProxyMethodTable   = new Hashtable();
	private static Hashtable instanceProxyMethodTable = new Hashtable();
	
	static {
		staticProxyMethodTable.put(Type.BOOLEAN, "getBooleanStaticField");
		staticProxyMethodTable.put(Type.BYTE, "getByteStaticField");
		staticProxyMethodTable.put(Type.CHAR, "getCharStaticField");
		staticProxyMethodTable.put(Type.SHORT, "getShortStaticField");
		staticProxyMethodTable.put(Type.INT, "getIntStaticField");
		staticProxyMethodTable.put(Type.LONG, "getLongStaticField");
		staticProxyMethodTable.put(Type.FLOAT, "getFloatStaticField");
		staticProxyMethodTable.put(Type.DOUBLE, "getDoubleStaticField");
		staticProxyMethodTable.put(Type.STRING, "getObjectStaticField");
		staticProxyMethodTable.put(Type.OBJECT, "getObjectStaticField");
		
		instanceProxyMethodTable.put(Type.BOOLEAN, "getBooleanInstanceField");
		instanceProxyMethodTable.put(Type.BYTE, "getByteInstanceField");
		instanceProxyMethodTable.put(Type.CHAR, "getCharInstanceField");
		instanceProxyMethodTable.put(Type.SHORT, "getShortInstanceField");
		instanceProxyMethodTable.put(Type.INT, "getIntInstanceField");
		instanceProxyMethodTable.put(Type.LONG, "getLongInstanceField");
		instanceProxyMethodTable.put(Type.FLOAT, "getFloatInstanceField");
		instanceProxyMethodTable.put(Type.DOUBLE, "getDoubleInstanceField");
		instanceProxyMethodTable.put(Type.STRING, "getObjectInstanceField");
		instanceProxyMethodTable.put(Type.OBJECT, "getObjectInstanceField");
	}
	
    public JavaProxyFieldGetter(ClassGen cg, ConstantPoolGen cpg, InstructionFactory factory, boolean isStatic, String fieldName, 
								String type, int proxyClassId, int dotNetSideProxyId, boolean isPublic) {
		// The method is named "Get_" plus the field name and returns the field's type.
		// generateMethodBody strips that prefix and reads returnClass, so both must stay aligned.
		super(cg, cpg, factory, isStatic, false, "Get_" + fieldName,
			  /* parameter types */
			  paramList(dotNetSideProxyId),
			  null, /* no exceptions */ type, null,              // generic parameters
			  null,              // generic parent classes
			  null,              // generic return element
			  proxyClassId,
			  false,               // has generics
			  null,
			  isPublic
			  );
    }
    
    /**
     * Returns num "System.Type" entries; 0 gives an empty array.
     */
    private static String [] paramList(int num) {
		String [] returnVal = new String[num];
		for (int i = 0; i < num; i++) {
			returnVal[i] = "System.Type";
		}
		return returnVal;
    }
    
    protected void generateMethodBody() {
		int getOpCode, putOpCode;
		
		if (isStatic) {
			getOpCode = Constants.GETSTATIC;
			putOpCode = Constants.PUTSTATIC;
		}
		else {
			getOpCode = Constants.GETFIELD;
			putOpCode = Constants.PUTFIELD;
		}
		
		String fieldName  = methodName.substring("Get_".length());
		String jFieldName = "m_" + DotNetArgTypeConverter.removeBrackets(fieldName);
		String type = this.returnClass;
		Type generatedFieldType = DotNetArgTypeConverterJ2N.convertOneArgType(this.returnClass);
		
		String methodToCall = getProxyMethodName(isStatic, generatedFieldType);
		
		if (byValueCode != BY_REFERENCE && ! isStatic) {


			// Code 1 answers from the cached m_ field without any .NET call; any other nonzero
			// code throws.
			if (byValueCode == BY_VALUE_PUBLIC_FIELDS) {
				/* return the value held in the local field */
				il.append(factory.createLoad(Type.OBJECT, thisIndex)); // the object this is
				il.append(factory.createFieldAccess(name, jFieldName, generatedFieldType, (short) getOpCode)); // copy to local
				il.append(factory.createReturn(generatedFieldType));
			}
			else {

				/* otherwise not supported for by-value instances: throw a NotImplementedException */
				il.append(factory.createNew(NOTIMPLEMENTEDEXCEPTION_TYPE)); // new NotImplementedException
				il.append(InstructionConstants.DUP);
				/* <init> call: INVOKESPECIAL is a VM constant 183 */
				il.append(factory.createInvoke("com.jalvivik.jnbcore.NotImplementedException", "<init>", Type.VOID, Type.NO_ARGS, Constants.INVOKESPECIAL)); 
				il.append(InstructionConstants.ATHROW); // throw exception
			}
		}
		else {
			/* perform field getting operation on the .NET side; the result is stored in the local field */
			if (! isStatic) // "this" for the field store after the call
				il.append(factory.createLoad(Type.OBJECT, thisIndex)); // the object this is
		
			// getCurrentDotNetSideProxy(...) static method call
			if (isStatic)
				il.append(factory.createInvoke("com.jalvivik.jnbcore.DotNetObjectBase", "getCurrentDotNetSideProxy", IDOTNETSIDEPROXY_TYPE, EmptySignature, Constants.INVOKESTATIC)); 
			else {
				il.append(factory.createLoad(Type.OBJECT, thisIndex)); // the object this is
				il.append(factory.createFieldAccess("com.jalvivik.jnbcore.DotNetObjectBase", "myDotNetSideProxy", IDOTNETSIDEPROXY_TYPE, Constants.GETFIELD)); 
			}
		
			/* these two parameters are always needed; they are essential in figuring out which object
			 * this actually is
			 */
			if (isStatic)
				il.append(new PUSH(cp, DotNetArgTypeConverter.convertToDotNet(name)));
			else {
				il.append(factory.createLoad(Type.OBJECT, thisIndex)); // the object this is
				il.append(factory.createFieldAccess("com.jalvivik.jnbcore.DotNetObjectBase", "theObjID", Type.LONG, Constants.GETFIELD)); // get theObjID
			}

			/*  the name of the field; also needed */
			il.append(new PUSH(cp, fieldName));

			/* static getters also pass the method's argument array */

			if (isStatic)
				il.append(factory.createLoad(Type.OBJECT, argsIndex));

			/* non-primitive fields also pass the type name */
		
			if (! DotNetArgTypeConverterJ2N.isPrimitive(type)) {
				il.append(new PUSH(cp, type)); // additional string describing the type
			}
		
			// These types must match the pushes above exactly: target, field name, the argument
			// array only when static, and the type name only for non-primitive types.
			Type[] proxyArgTypes;
			if (DotNetArgTypeConverterJ2N.isPrimitive(type)) // class name or object ID + field name + (if static) an array of java.lang.Objects
				if (isStatic)
					proxyArgTypes = new Type [] { Type.STRING, Type.STRING, new ArrayType(Type.OBJECT, 1) };
				else
					proxyArgTypes = new Type [] { Type.LONG, Type.STRING };
			else // class name or object ID + field name + (if static) an array of java.lang.Objects + type name
				if (isStatic)
					proxyArgTypes = new Type [] { Type.STRING, Type.STRING, new ArrayType(Type.OBJECT, 1), Type.STRING };
				else
					proxyArgTypes = new Type [] { Type.LONG, Type.STRING, Type.STRING };

			// Non-primitive results come back as Object and are converted to the field type below.
			Type returnType;
			if (DotNetArgTypeConverterJ2N.isPrimitive(type))
				returnType = generatedFieldType;
			else // class, incorrect generic info, interface, etc.
				returnType = Type.OBJECT;

			il.append(factory.createInvoke("com.jalvivik.jnbcore.IDotNetSideProxy", methodToCall, returnType, proxyArgTypes, Constants.INVOKEINTERFACE));
		
			/* perform code to convert object to Java type, as needed: only if needed */
		
			if (DotNetArgTypeConverterJ2N.isPrimitive(type)) { // primitive: safe to get internal member after updating it
				// The value is stored into the cache field and then read back, so the method
				// returns what the field now holds. Instance fields need "this" reloaded because
				// PUTFIELD consumed it.
				il.append(factory.createFieldAccess(name, jFieldName, generatedFieldType, (short) putOpCode));
				if (! isStatic)
					il.append(factory.createLoad(Type.OBJECT, thisIndex)); 
				il.append(factory.createFieldAccess(name, jFieldName, generatedFieldType, (short) getOpCode));
			}
			else {
				il.append(factory.createStore(Type.OBJECT, resultIndex));	    // store object temporarily
				il.append(factory.createLoad(Type.OBJECT, resultIndex));	    // load object
				// convertObjToJava receives the raw result, the Java type name and the instance's
				// proxy; static fields pass null for the proxy.
				il.append(new PUSH(cp, DotNetArgTypeConverter.convertToJavaType(type)));  // remaining parameters
			
				if (! isStatic) {
					il.append(factory.createLoad(Type.OBJECT, thisIndex)); // load current object
					il.append(factory.createFieldAccess("com.jalvivik.jnbcore.DotNetObjectBase", "myDotNetSideProxy", IDOTNETSIDEPROXY_TYPE, Constants.GETFIELD)); // load current proxy
				}
				else
					il.append(InstructionConstants.ACONST_NULL);
			
				il.append(factory.createInvoke("com.jalvivik.jnbcore.DotNetObjectBase", "convertObjToJava", Type.OBJECT, new Type [] {Type.OBJECT, Type.STRING, IDOTNETSIDEPROXY_TYPE}, Constants.INVOKESTATIC));
				// The cast lets the converted Object be stored in the typed field.
				il.append(factory.createCheckCast((ReferenceType)generatedFieldType));
			
				il.append(factory.createFieldAccess(name, jFieldName, generatedFieldType, (short) putOpCode));
				if (! isStatic)
					il.append(factory.createLoad(Type.OBJECT, thisIndex)); // the object this is, so that we can modify the internal object
				il.append(factory.createFieldAccess(name, jFieldName, generatedFieldType, (short) getOpCode));
			}
			// all the above is necessary to get a return value of sorts, put it on the stack, and then return it.
			il.append(factory.createReturn(generatedFieldType)); // return value loaded onto stack
		}
    }
    
	/**
	 * A failed lookup falls back to the object getter, for example for arrays or class types.
	 */
	private static String getProxyMethodName(boolean isStatic, Type type) {
		if (isStatic) {
			String returnVal = (String)staticProxyMethodTable.get(type);
			if (returnVal != null)
				return returnVal;
			else
				return "getObjectStaticField";
		}
		else {
			String returnVal = (String)instanceProxyMethodTable.get(type);
			if (returnVal != null)
				return returnVal;
			else
				return "getObjectInstanceField";			
		}
    }
}
