package com.jalvivik.jnbcore;

import org.apache.bcel.Constants;
import org.apache.bcel.generic.ClassGen;
import org.apache.bcel.generic.ConstantPoolGen;
import org.apache.bcel.generic.InstructionConstants;
import org.apache.bcel.generic.InstructionFactory;
import org.apache.bcel.generic.PUSH;
import org.apache.bcel.generic.Type;

/**
 * JavaProxyEventAdder generates the add_<event> method of a proxy event.
 */
class JavaProxyEventAdder extends AbstractJavaProxyMethod {

	/**
	 * JavaProxyEventAdder generates the add_<foo> method of a proxy event
	 * @param argClazzGen a ClassGen object.
	 * @param argCp a ConstantPoolGen object.
	 * @param argFactory an InstructionFactory object.
	 * @param argModifiers the modifiers, array of Strings.
	 * @param argEventName the event name.
	 * @param argFieldType the event type.
	 * @param argByValueCode The int representing this method's byvalue status
	 */
	public JavaProxyEventAdder(
			ClassGen 			argClazzGen,
			ConstantPoolGen 	argCp,
			InstructionFactory 	argFactory,
			String[] 			argModifiers,
			String              argEventName,
			String              argFieldType,
			int					argByValueCode,
			int					argParentID,
			boolean				argWrap) {

		// The name "add_" plus the event is what generateMethodBody strips back to the event name
		// by dropping four characters.
		super(argClazzGen, argCp, argFactory,
			isStatic(argModifiers), isAbstract(argModifiers), "add_" + argEventName,
			genParamList(argParentID, argFieldType),
			null, "System.Void", null, null, null, argByValueCode,
			false, null, argWrap);
	}

	// this is the list of parameter types for the adder:
	// argParentID entries of "System.Type", followed by the event type
	private static String[] genParamList(int argParentID, String argFieldType) {

		// argParentID must be zero or more; a negative value throws NegativeArraySizeException.
		// For example, 2 and "T" give {"System.Type", "System.Type", "T"}.
		String[] result = new String[argParentID + 1];

		for (int i = 0; i < argParentID; i++)
			result[i] = "System.Type";

		// add on the field type
		result[argParentID] = argFieldType;

		return result;
	}

	/**
	 * Generates the add method body: the event registration is forwarded
	 * to the .NET side proxy and the handler is stored in the proxy field.
	 * By-value instance events throw a NotImplementedException.
	 */
	@Override
    protected void generateMethodBody() {

		// whether method is static
		int getter = Constants.GETFIELD;
		// Static events use static field access and instance events use instance field access.
		int setter = Constants.PUTFIELD;
		if (isStatic) {
			getter = Constants.GETSTATIC;
			setter = Constants.PUTSTATIC;
		}

		// grab the event name out of the method name, pre-pend "m_" for the field
		String fieldName = methodName.substring(4);
		String eventName = fieldName;
		fieldName = "m_" + fieldName;
		// The event type is always the last parameter, after any System.Type entries.
		String fieldType = paramClasses[paramClasses.length - 1];
		Type ftype = DotNetArgTypeConverterJ2N.convertOneArgType(fieldType);

		String proxyMethodName = getProxyMethodName(isStatic);
		
		// by-value instance events are not supported
		if ((byValueCode == BY_REFERENCE) || isStatic) {
		
			if (isStatic) {
				// A static event has no instance, so the current side proxy is fetched statically.
				il.append(factory.createInvoke("com.jalvivik.jnbcore.DotNetObjectBase", "getCurrentDotNetSideProxy",
					IDOTNETSIDEPROXY_TYPE, EmptySignature, Constants.INVOKESTATIC));	
			} else {
				// proxy object explicitly passed, so fetch it
		        il.append(InstructionFactory.createLoad(Type.OBJECT, thisIndex));
				il.append(factory.createFieldAccess("com.jalvivik.jnbcore.DotNetObjectBase", "myDotNetSideProxy", IDOTNETSIDEPROXY_TYPE, Constants.GETFIELD));
			}
		
			// push the parent class or object id (depending on whether static/not)
			if (isStatic)
		        il.append(new PUSH(cp, DotNetArgTypeConverter.convertToDotNet(name)));
			else {
		        il.append(InstructionFactory.createLoad(Type.OBJECT, thisIndex));
				// Instance events are identified by the object id, which is why the first proxy
				// parameter is LONG here.
				il.append(factory.createFieldAccess("com.jalvivik.jnbcore.DotNetObjectBase", "theObjID", Type.LONG, Constants.GETFIELD));
			}
		
			// push the event name
	        il.append(new PUSH(cp, eventName));

			// push the field type
	        il.append(new PUSH(cp, DotNetArgTypeConverter.convertToDotNet(fieldType)));
		
			// push argument array
	        il.append(InstructionFactory.createLoad(Type.OBJECT, argsIndex));
			
			// assemble call to proxy

			Type [] ptypes;

			// These types must match, in order, the four values just pushed.
			if (isStatic)
				ptypes = new Type[] {
		            Type.STRING, Type.STRING, Type.STRING, Type.OBJECT
				};
			else
				ptypes = new Type[] {
					Type.LONG, Type.STRING, Type.STRING, Type.OBJECT
				};
			
			il.append(factory.createInvoke("com.jalvivik.jnbcore.IDotNetSideProxy", proxyMethodName,
			Type.VOID, ptypes, Constants.INVOKEINTERFACE));
		
			// Call setter
			// this.field_name = field_name_arg;
			if (!isStatic) {
				// For putfield, the target object must be on the stack below the value.
				il.append(InstructionFactory.createLoad(Type.OBJECT, thisIndex));
			}
			il.append(InstructionFactory.createLoad(ftype, argIndices[0]));
			il.append(factory.createFieldAccess(name, fieldName, ftype, (short) setter));

			// method has void return type
	        il.append(InstructionFactory.createReturn(Type.VOID));
		} else {
			// By-value instance events are not supported: the generated method always throws
			// instead of forwarding.
			il.append(factory.createNew(NOTIMPLEMENTEDEXCEPTION_TYPE));
			// One reference is consumed by the constructor and the other is thrown.
			il.append(InstructionConstants.DUP);
			il.append(factory.createInvoke("com.jalvivik.jnbcore.NotImplementedException", "<init>",
				 Type.VOID, new Type[0], Constants.INVOKESPECIAL));
			
			il.append(InstructionConstants.ATHROW);
		}
	}

	private static String getProxyMethodName(boolean argIsStatic) {
		if (argIsStatic)
			return "addStaticEvent";
		else
			return "addInstanceEvent";
	}
}
