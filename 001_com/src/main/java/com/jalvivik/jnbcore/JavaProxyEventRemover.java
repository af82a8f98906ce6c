/*
 * Generates the bytecode of a Java proxy's remove_<event> method, which removes an event handler
 * on the .NET side and then records the handler locally. The constructor gives the superclass the
 * method name, a parameter list ending in the event class, and a System.Void return.
 * generateMethodBody reads these back: it strips the prefix from methodName and takes the last
 * parameter class as the event type. The emitted code fetches the side proxy, calls
 * removeStaticEvent or removeInstanceEvent on it, then writes an argument into the m_<event>
 * field. Instance methods of by-value classes get a body that only throws NotImplementedException.
 */
package com.jalvivik.jnbcore;

import org.apache.bcel.Constants;
import org.apache.bcel.generic.ClassGen;
import org.apache.bcel.generic.ConstantPoolGen;
import org.apache.bcel.generic.InstructionConstants;
import org.apache.bcel.generic.InstructionFactory;
import org.apache.bcel.generic.InstructionList;
import org.apache.bcel.generic.ObjectType;
import org.apache.bcel.generic.PUSH;
import org.apache.bcel.generic.Type;

class JavaProxyEventRemover extends AbstractJavaProxyMethod {

    public JavaProxyEventRemover(ClassGen cg, ConstantPoolGen cpg, InstructionFactory factory, 
								 String [] modifiers, String eventName, String eventClass, 
								 int proxyClassID, int dotNetProxyClassID, boolean isPublic) {
		super(cg, cpg, factory, isStatic(modifiers), isAbstract(modifiers), "remove_" + eventName,
			  genParamList(dotNetProxyClassID, eventClass), // parameter types
			  null,              // exceptions
			  "System.Void", // return class
			  null,                // generic parameters
			  null,                // generic parent classes
			  null,                // generic return element
			  proxyClassID,
			  false,               // has generics
			  null,
			  isPublic
			  );
    }

    // proxyClassID System.Type parameters, followed by the event class as the last parameter
    private static String [] genParamList(int proxyClassID, String eventClass) {
		// For example, genParamList(2, "Foo") gives {"System.Type", "System.Type", "Foo"}, and
		// with 0 the array holds only the event class; the constructor passes dotNetProxyClassID
		// as the count.
		String [] returnArray = new String[proxyClassID + 1];
		
		for (int i = 0; i < proxyClassID; i++)
			returnArray[i] = "System.Type";
		
		returnArray[proxyClassID] = eventClass;
		
		return returnArray;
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
		
		// Relies on the constructor having named the method "remove_" + eventName, so
		// "remove_Click" yields "Click" and the backing field "m_Click".
		String eventName = methodName.substring("remove_".length());
		
		String fieldName  = "m_" + eventName;
		String eventClass = paramClasses[paramClasses.length-1];
		Type   eventType  = DotNetArgTypeConverterJ2N.convertOneArgType(eventClass);
		
		String methodToCall = getProxyMethodName(isStatic);
		
		// Static events always take the proxy path; only instance methods of by-value classes get
		// the throwing body.
		if (byValueCode != BY_REFERENCE && ! isStatic) {
			/* not supported for by-value instances: throw a NotImplementedException */
			il.append(factory.createNew(NOTIMPLEMENTEDEXCEPTION_TYPE)); // new NotImplementedException
			il.append(InstructionConstants.DUP);
			/* <init> call: 183 is INVOKESPECIAL */
			il.append(factory.createInvoke("com.jalvivik.jnbcore.NotImplementedException", "<init>", Type.VOID, Type.NO_ARGS, Constants.INVOKESPECIAL)); 
			il.append(InstructionConstants.ATHROW); // throw exception
		}
		else {
			// getCurrentDotNetSideProxy(...) static method call
			if (isStatic)
				il.append(factory.createInvoke("com.jalvivik.jnbcore.DotNetObjectBase", "getCurrentDotNetSideProxy", IDOTNETSIDEPROXY_TYPE, EmptySignature, Constants.INVOKESTATIC)); 
			else {
				il.append(factory.createLoad(Type.OBJECT, thisIndex)); // the object this is
                // get myDotNetSideProxy field
                il.append(factory.createFieldAccess("com.jalvivik.jnbcore.DotNetObjectBase", "myDotNetSideProxy", IDOTNETSIDEPROXY_TYPE, Constants.GETFIELD));
            }

            // The second call argument identifies the target: the .NET class name for statics, or
            // the long theObjID for instances, which is why proxyArgTypes below starts with STRING
            // or LONG.
            if (isStatic)
                il.append(new PUSH(cp, DotNetArgTypeConverter.convertToDotNet(name)));
            else {
                il.append(factory.createLoad(Type.OBJECT, thisIndex)); // the object this is
                // get theObjID
                il.append(factory.createFieldAccess("com.jalvivik.jnbcore.DotNetObjectBase", "theObjID", Type.LONG, Constants.GETFIELD));
            }

            il.append(new PUSH(cp, eventName));
            il.append(new PUSH(cp, DotNetArgTypeConverter.convertToDotNet(eventClass)));
            il.append(factory.createLoad(Type.OBJECT, argsIndex));

            ObjectType otype = Type.OBJECT;

            // call methodToCall on the .NET side proxy
            Type[] proxyArgTypes;
            if (isStatic)
                proxyArgTypes = new Type [] { Type.STRING, Type.STRING, Type.STRING, otype };
            else
                proxyArgTypes = new Type [] { Type.LONG, Type.STRING, Type.STRING, otype };

            // The receiver and the four pushed values must match proxyArgTypes in order and type,
            // or the generated class fails JVM verification.
            il.append(factory.createInvoke("com.jalvivik.jnbcore.IDotNetSideProxy", methodToCall, Type.VOID, proxyArgTypes, Constants.INVOKEINTERFACE));

            // This is pushed before the value so that PUTFIELD finds its receiver beneath it;
            // PUTSTATIC needs none.
            if (!isStatic)
                il.append(factory.createLoad(Type.OBJECT, thisIndex)); // the object this is so we can put the info back

            il.append(factory.createLoad(eventType, argIndices[0])); // args of the method
            il.append(factory.createFieldAccess(name, fieldName, eventType, (short) putOpCode)); // store into the event field
            il.append(factory.createReturn(Type.VOID));
        }
    }
    
	/**
	 * Static and instance removals go to different IDotNetSideProxy methods, whose first arguments
	 * differ in type.
	 */
	private static String getProxyMethodName(boolean isStatic) {
		if (isStatic)
			return "removeStaticEvent";
		else
			return "removeInstanceEvent";
    }
}
