package com.jalvivik.jnbcore;

import org.apache.bcel.Constants;
import org.apache.bcel.generic.ClassGen;
import org.apache.bcel.generic.ConstantPoolGen;
import org.apache.bcel.generic.InstructionFactory;
import org.apache.bcel.generic.InstructionList;
import org.apache.bcel.generic.Type;

/**
* Generate a method for a bridge class
*/

public class JavaProxyBridgeMethod extends  AbstractJavaProxyMethod{
	
	
	/**
	 * @param cg				the class gen for the class to which the method should be added
	 * @param cp				the cp gen for the class
	 * @param factory			the InstructionFactory for the file
	 * @param name				the name of the method
	 * @param javaParamTypes	the list of parameter types for the method, as in the declaration of the method
	 *                          for example, if the declaration is
	 *                            <PRE>
	 *                            public Object foo(long a, int b)
	 *                            </PRE>
	 *                          the list of parameter types would be <CODE>{"long", "int"}</CODE>.
	 * @param paramNames       The names of the parameters
	 * @param returnClassName  The return type of the Java method
	 * @param originalReturnClassName  The return type of the corresponding .NET method 
	 * @param isStatic          Indicates whether the method is static or not
	 * @param isAbstract        indicates whether the method is abstract or not
	 * @param paramFlags        flags for the parameters
	 * 
	 * @see AbstractJavaProxyMethod#AbstractJavaProxyMethod
	 */
	public JavaProxyBridgeMethod(ClassGen cg, ConstantPoolGen cp, InstructionFactory factory, String name, String[] javaParamTypes, String[] paramNames, String returnClassName, String originalReturnClassName, boolean isStatic, boolean isAbstract, boolean paramFlags[]){
		
		// The .NET return type goes in the usual return slot, and the Java return type is passed
		// last. generateMethodBody reads them as originalReturnClass and returnClass.
		super(cg, cp, factory, false, false, name, javaParamTypes, paramNames, originalReturnClassName, null, null, null, -1,
			  isStatic, null, true, isAbstract, paramFlags, true, returnClassName);
		
	}
	
	
	/**
	 * Generate the method body. 
	 */
	protected void generateMethodBody(){

		//Convert to Java types
		Type[] javaParamTypes = new Type[paramClasses.length];
		// Each parameter is converted once. The same Type array serves both the loads and the
		// invoke descriptor, so the two always agree.
		for (int i = 0; i < javaParamTypes.length; i++){
			javaParamTypes[i] = DotNetArgTypeConverterJ2N.convertOneArgType(paramClasses[i]);
		}

		//Construct the method body
        //Load the object on which the method will be invoked on the stack

		il.append(InstructionFactory.createLoad(Type.OBJECT, thisIndex));

		//Load any arguments that need to go along

		for (int i = 0; i < javaParamTypes.length; i++){
			// Slot 0 holds the target object; parameter i is read from slot i + 1.
			il.append(InstructionFactory.createLoad(javaParamTypes[i], i + 1));
		}

		//Invoke the Java-side method
		il.append(factory.createInvoke(name, methodName, DotNetArgTypeConverterJ2N.convertOneArgType(originalReturnClass), javaParamTypes, Constants.INVOKEVIRTUAL));
		
		// The invoke uses the .NET-side return type, but the return instruction uses the Java-side
		// one. The value left on the stack must fit the latter, or the class fails verification.
		il.append(InstructionFactory.createReturn(DotNetArgTypeConverterJ2N.convertOneArgType(returnClass)));
		
	}

}
