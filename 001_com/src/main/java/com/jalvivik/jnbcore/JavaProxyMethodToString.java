package com.jalvivik.jnbcore;

import org.apache.bcel.Constants;
import org.apache.bcel.generic.ClassGen;
import org.apache.bcel.generic.ConstantPoolGen;
import org.apache.bcel.generic.InstructionConstants;
import org.apache.bcel.generic.InstructionFactory;
import org.apache.bcel.generic.PUSH;
import org.apache.bcel.generic.ReferenceType;
import org.apache.bcel.generic.Type;

/**
 * Generates a Java toString that forwards to the .NET ToString of the referenced object and
 * converts the reply back to a Java object.
 */
class JavaProxyMethodToString extends JavaProxyMethod {
	private static final String J_TOSTRING = "toString";
	private static final String N_TOSTRING = "ToString";
	
	public JavaProxyMethodToString(ClassGen cGen,ConstantPoolGen cp,InstructionFactory f) {
		super(cGen,cp,f,false,false,J_TOSTRING,new String[0],new String[0],"java.lang.String",false,true);
	}

	protected void generateMethodBody() {
		//First check the reference..
		il.append(factory.createLoad(Type.OBJECT,thisIndex)); //Load "this"...
		// Runs before the proxy and object ID are read, so the call is only sent once
		// checkReference has returned.
		il.append(factory.createInvoke("com.jalvivik.jnbcore.DotNetObjectBase","checkReference",
			Type.VOID,Type.NO_ARGS,Constants.INVOKESPECIAL));
		
		//Then load the IDotNetSideProxy..
		il.append(factory.createLoad(Type.OBJECT,thisIndex)); //Load "this"...
		il.append(factory.createFieldAccess("com.jalvivik.jnbcore.DotNetObjectBase","myDotNetSideProxy",
					IDOTNETSIDEPROXY_TYPE,Constants.GETFIELD));
		
		//Then load the object ID...
		il.append(factory.createLoad(Type.OBJECT,thisIndex)); //Load "this"...
		il.append(factory.createFieldAccess("com.jalvivik.jnbcore.DotNetObjectBase","theObjID",
			Type.LONG,Constants.GETFIELD)); //Get the object id as a long...
		
		//Push the name of the method...
		il.append(new PUSH(cp,N_TOSTRING));
	
		//Now we have to send up the argument types as an array of strings...
		il.append(factory.createLoad(Type.OBJECT,signatureIndex)); //Load the method signature...
		
		//Then we have to send up the arguments as an array of objects.
		il.append(factory.createLoad(Type.OBJECT,argsIndex)); //Load the args...
		
		Type retType = DotNetArgTypeConverterJ2N.convertOneArgType(returnClass);
		
		//Execute the method call...
		il.append(factory.createInvoke("com.jalvivik.jnbcore.IDotNetSideProxy","objectVirtualCall",Type.OBJECT,virtualCallSignature,Constants.INVOKEINTERFACE));
		il.append(factory.createCheckCast(Type.OBJECT)); //Cast to an object...

		//Then convert the object to the correct returnClass.  First we have to
		//load up the constants..first we need the basic java type for the return class.
		final String javaReturnClass;
		// "System.String" is mapped directly; any other return class goes through
		// convertToJavaType.
		if (returnClass.equals("System.String"))
			javaReturnClass = "java.lang.String";
		else
			javaReturnClass = DotNetArgTypeConverter.convertToJavaType(returnClass);

		//Convert the java type name to an instruction function...
		il.append(new PUSH(cp,javaReturnClass));

		//Push the rcw...
		il.append(InstructionConstants.ACONST_NULL);
		
		//And convert to the appropriate class.
		il.append(factory.createInvoke("com.jalvivik.jnbcore.DotNetObjectBase","convertObjToJava",
			Type.OBJECT,convertSig,Constants.INVOKESTATIC));
		
		//Now cast to the appropriate returnClass type if necessary.
		il.append(factory.createCheckCast((ReferenceType)retType));

		il.append(factory.createReturn(retType));
	}
}
