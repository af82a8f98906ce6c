package com.jalvivik.jnbcore;

import org.apache.bcel.Constants;
import org.apache.bcel.generic.ArrayType;
import org.apache.bcel.generic.ClassGen;
import org.apache.bcel.generic.ConstantPoolGen;
import org.apache.bcel.generic.InstructionConstants;
import org.apache.bcel.generic.InstructionFactory;
import org.apache.bcel.generic.PUSH;
import org.apache.bcel.generic.ReferenceType;
import org.apache.bcel.generic.Type;

import java.util.Hashtable;

//Class to create the Java proxy method for properties.
class JavaProxyPropertyGetter extends AbstractJavaProxyMethod {
	///////////////////////////////////////////////////////////////////////////////////
	// Private Hashtable of Methods to Call As Proxies for Invocation..
	///////////////////////////////////////////////////////////////////////////////////
	private static Hashtable staticProxyMethodTable = new Hashtable();
	/**
	 * Maps the Java return type to the IDotNetSideProxy getter to call. String and Object share
	 * the Object variant, which returns Object and needs conversion afterwards.
	 */
	private static Hashtable instanceProxyMethodTable = new Hashtable();
	static {
		staticProxyMethodTable.put(Type.BOOLEAN,"getBooleanStaticProperty");
		staticProxyMethodTable.put(Type.BYTE,"getByteStaticProperty");
		staticProxyMethodTable.put(Type.CHAR,"getCharStaticProperty");
		staticProxyMethodTable.put(Type.SHORT,"getShortStaticProperty");		
		staticProxyMethodTable.put(Type.INT,"getIntStaticProperty");
		staticProxyMethodTable.put(Type.LONG,"getLongStaticProperty");
		staticProxyMethodTable.put(Type.FLOAT,"getFloatStaticProperty");
		staticProxyMethodTable.put(Type.DOUBLE,"getDoubleStaticProperty");
		staticProxyMethodTable.put(Type.STRING,"getObjectStaticProperty");
		staticProxyMethodTable.put(Type.OBJECT,"getObjectStaticProperty");
		
		instanceProxyMethodTable.put(Type.BOOLEAN,"getBooleanInstanceProperty");
		instanceProxyMethodTable.put(Type.BYTE,"getByteInstanceProperty");
		instanceProxyMethodTable.put(Type.CHAR,"getCharInstanceProperty");
		instanceProxyMethodTable.put(Type.SHORT,"getShortInstanceProperty");		
		instanceProxyMethodTable.put(Type.INT,"getIntInstanceProperty");
		instanceProxyMethodTable.put(Type.LONG,"getLongInstanceProperty");
		instanceProxyMethodTable.put(Type.FLOAT,"getFloatInstanceProperty");
		instanceProxyMethodTable.put(Type.DOUBLE,"getDoubleInstanceProperty");
		instanceProxyMethodTable.put(Type.STRING,"getObjectInstanceProperty");
		instanceProxyMethodTable.put(Type.OBJECT,"getObjectInstanceProperty");
	}

	public JavaProxyPropertyGetter(ClassGen cGen,ConstantPoolGen cp,InstructionFactory f,
		String[] modifierNames,String realPropertyName,
		String returnClass,String[] indexerClasses,String[] indexerNames,
		int byValueCode,boolean valueTypeSetterGenerateEvenIfUnused,int dummyVarCount,boolean isPublic) {
		// The generated name drops any explicit interface prefix, so "IFoo.Bar" gives "Get_Bar".
		// The generic IEnumerator.Current is typed as System.Object whatever returnClass says.
		super(cGen,cp,f,isStatic(modifierNames),isAbstract(modifierNames),"Get_" + stripExplicitInterface(realPropertyName),
						paramList(dummyVarCount,indexerClasses),paramNames(dummyVarCount,indexerNames),
						//For the generic IEnumerator.Current property we pretend we got an object back.
						DotNetArgTypeConverter.removeBrackets(realPropertyName).equals("System.Collections.Generic.IEnumerator.Current")
							?
								"System.Object" : returnClass,
						indexerClasses,indexerNames,null,byValueCode,valueTypeSetterGenerateEvenIfUnused,
						realPropertyName,isPublic);
	}///

	///////////////////////////////////////////////////////////////////////////////////
	// Private Helper Methods...
	///////////////////////////////////////////////////////////////////////////////////	
	private static String stripExplicitInterface(String realPropertyName) {
		// Uses the last dot, so "A.B.C" gives "C"; a name without a dot is returned unchanged.
		final int index = realPropertyName.lastIndexOf('.');
		if (index == -1)
			return realPropertyName;
			
		return realPropertyName.substring(index+1);
	}///
	
	/**
	 * Dummy System.Type parameters come first, then the indexers. For example, 2 dummies and
	 * {"System.Int32"} give {"System.Type","System.Type","System.Int32"}. indexerClasses must not
	 * be null.
	 */
	private static String[] paramList(int dummyVarCount,String[] indexerClasses) {
		final int indexerClassLength = indexerClasses.length;
		final String[] rtnVal = new String[indexerClassLength + dummyVarCount];
		
		for (int i = 0;i < dummyVarCount;i++) {
			rtnVal[i] = "System.Type";
		}
		
		for (int i = 0;i < indexerClassLength;i++) {
			rtnVal[i+dummyVarCount] = indexerClasses[i];
		}

		return rtnVal;
	}///
	
	/**
	 * Uses the same layout as paramList so names line up with types: dummies are named "arg0",
	 * "arg1", ... and the indexer names follow.
	 */
	private static String[] paramNames(int dummyVarCount,String[] indexerNames) {
		final int indexerClassLength = indexerNames.length;
		final String[] rtnVal = new String[indexerClassLength + dummyVarCount];
		
		for (int i = 0;i < dummyVarCount;i++) {
			rtnVal[i] = "arg" + i;
		}

		for (int i = 0;i < indexerClassLength;i++) {
			rtnVal[i+dummyVarCount] = indexerNames[i];
		}

		return rtnVal;		
	}///

	///////////////////////////////////////////////////////////////////////////////////
	// Override Abstract Methods From AbstractJavaProxyMethod
	///////////////////////////////////////////////////////////////////////////////////	
	protected void generateMethodBody() {
		final String realPropertyName = this.realPropertyName;
		final String returnClass = this.returnClass;
		
		Type retType = DotNetArgTypeConverterJ2N.convertOneArgType(returnClass);

		//If we're a non-static by value property, we get the property from our backing
		//field when it's a valuetype property without indexers; otherwise we throw
		//a NotImplementedException.
		if (byValueCode == BY_REFERENCE || isStatic) {
			//Then load the IDotNetSideProxy..
			if (isStatic) {
				il.append(factory.createInvoke("com.jalvivik.jnbcore.DotNetObjectBase",
																 "getCurrentDotNetSideProxy",
																 IDOTNETSIDEPROXY_TYPE,
																 EmptySignature,
																 Constants.INVOKESTATIC));
			}
			else {
				il.append(factory.createLoad(Type.OBJECT,thisIndex)); //Load "this"...
				il.append(factory.createFieldAccess("com.jalvivik.jnbcore.DotNetObjectBase","myDotNetSideProxy",
							IDOTNETSIDEPROXY_TYPE,Constants.GETFIELD));
			}
			
			//Load the object ID or classname if it was a static method call...
			if (isStatic) {
				// A static call identifies its target by the .NET form of this.name instead of an
				// object ID. That is why the first argument type differs between the static and
				// instance signatures below.
				il.append(new PUSH(cp,DotNetArgTypeConverter.convertToDotNet(this.name))); //and push the classname...
			}
			else {
				il.append(factory.createLoad(Type.OBJECT,thisIndex)); //Load "this"...
				il.append(factory.createFieldAccess("com.jalvivik.jnbcore.DotNetObjectBase","theObjID",
					Type.LONG,Constants.GETFIELD)); //Get the object id as a long...
			}

			//Load the property name...
			il.append(new PUSH(cp,realPropertyName));
			
			// Only the Object-returning getters take the .NET return class as an extra string
			// argument. The primitive getters return the typed value directly.
			if (!DotNetArgTypeConverterJ2N.isPrimitive(returnClass))
				il.append(new PUSH(cp,returnClass));
		
			//Now we have to send up the argument types as an array of strings...
			il.append(factory.createLoad(Type.OBJECT,signatureIndex)); //Load the method signature...
		
			//Then we have to send up the arguments as an array of objects.
			il.append(factory.createLoad(Type.OBJECT,argsIndex)); //Load the args...
		
			// Each array must list argument types in exactly the order they were pushed above:
			// object ID or class name, property name, return class if not primitive, signature
			// array, args array.
			final Type[] signatureArray;
			
			final String methodToCall = getProxyMethodName(isStatic,retType);
		
			Type myRetType;
			//Execute the method call...
			if (DotNetArgTypeConverterJ2N.isPrimitive(returnClass)) {
				myRetType = retType;
				
				if (isStatic) {
					signatureArray = new Type[] {Type.STRING,Type.STRING,new ArrayType(Type.STRING,1),
																			 new ArrayType(Type.OBJECT,1)
																			};
				}
				else {
					signatureArray = new Type[] {Type.LONG,Type.STRING,new ArrayType(Type.STRING,1),
																			 new ArrayType(Type.OBJECT,1)
																			};				
				}
			}
			else {
				myRetType = Type.OBJECT;
				
				if (isStatic) {
					signatureArray = new Type[] {Type.STRING,Type.STRING,Type.STRING,new ArrayType(Type.STRING,1),
																			 new ArrayType(Type.OBJECT,1)
																			};
				}
				else {
					signatureArray = new Type[] {Type.LONG,Type.STRING,Type.STRING,new ArrayType(Type.STRING,1),
																			 new ArrayType(Type.OBJECT,1)
																			};				
				}
			}

			il.append(factory.createInvoke("com.jalvivik.jnbcore.IDotNetSideProxy",methodToCall,myRetType,signatureArray,Constants.INVOKEINTERFACE));
			
			// Converts the Object reply to the Java type. A static property has no instance proxy,
			// so null is passed in its place.
			if (!DotNetArgTypeConverterJ2N.isPrimitive(returnClass)) {
				//Then convert the object to the correct returnClass.  First we have to
				//load up the constants..first we need the basic java type for the return class.
				il.append(new PUSH(cp,DotNetArgTypeConverter.convertToJavaType(returnClass)));
				
				//Then we have to send up the proxy.
				if (!isStatic) {
					il.append(factory.createLoad(Type.OBJECT,thisIndex)); //Load "this"...
					il.append(factory.createFieldAccess("com.jalvivik.jnbcore.DotNetObjectBase","myDotNetSideProxy",
								IDOTNETSIDEPROXY_TYPE,Constants.GETFIELD));
				}
				else {
					//Otherwise push a null for the rcw.
					il.append(InstructionConstants.ACONST_NULL);
				}
				
				il.append(factory.createInvoke("com.jalvivik.jnbcore.DotNetObjectBase","convertObjToJava",
					Type.OBJECT,new Type[] {Type.OBJECT,Type.STRING,IDOTNETSIDEPROXY_TYPE},Constants.INVOKESTATIC));
				
				//Now cast to the appropriate returnClass type if necessary.
				il.append(factory.createCheckCast((ReferenceType)retType));
			}
			
			il.append(factory.createReturn(retType));
		}
		else if (byValueCode == BY_VALUE_PUBLIC_FIELDS && indexerClasses.length == 0) {
			//We have a getter and we have a by value property, so just load the value from the field...
			il.append(factory.createLoad(Type.OBJECT,thisIndex)); //Load "this"...
			final String name = this.name;
			
			final String backingFieldJavaName = "m_" + DotNetArgTypeConverter.removeBrackets(realPropertyName);
			// Reads the field JavaProxyProperty created under the same "m_" name on the class
			// named by this.name; no call reaches .NET.
			il.append(factory.createFieldAccess(name,backingFieldJavaName,retType,Constants.GETFIELD));
			il.append(factory.createReturn(retType));
		}
		else {
			//Otherwise throw a NotImplementedException.
			il.append(factory.createNew(NOTIMPLEMENTEDEXCEPTION_TYPE));
			// This branch is reached for an instance by-value property with indexers, or any other
			// nonzero byValueCode on an instance property. The constructor call consumes one
			// reference, so a copy is kept for ATHROW.
			il.append(InstructionConstants.DUP);
			il.append(factory.createInvoke("com.jalvivik.jnbcore.NotImplementedException","<init>",
				Type.VOID,new Type[0],Constants.INVOKESPECIAL));
			il.append(InstructionConstants.ATHROW);
		}
	}
	
	/**
	 * Any type with no table entry falls back to the Object variant, matching the Object return
	 * used for non-primitive types in generateMethodBody.
	 */
	private static String getProxyMethodName(boolean isStatic,Type retType) {
		String rtnVal;
		
		if (isStatic) {
			rtnVal = (String)staticProxyMethodTable.get(retType);
			if (rtnVal != null) {
				return rtnVal;
			}
			else {
				return "getObjectStaticProperty";
			}
		}
		else {
			rtnVal = (String)instanceProxyMethodTable.get(retType);
			
			if (rtnVal != null) {
				return rtnVal;
			}
			else {
				return "getObjectInstanceProperty";
			}
		}
	}///
}
