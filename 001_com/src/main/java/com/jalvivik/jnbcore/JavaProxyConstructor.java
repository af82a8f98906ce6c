package com.jalvivik.jnbcore;

import org.apache.bcel.Constants;
import org.apache.bcel.generic.ArrayType;
import org.apache.bcel.generic.ClassGen;
import org.apache.bcel.generic.ConstantPoolGen;
import org.apache.bcel.generic.InstructionFactory;
import org.apache.bcel.generic.InstructionList;
import org.apache.bcel.generic.MethodGen;
import org.apache.bcel.generic.PUSH;
import org.apache.bcel.generic.Type;

/**
 * JavaProxyConstructor implements the generation of constructors of Java
 *	proxy classes. This is the Java part of constructors of .NET classes
 *	that are exposed to Java.
 */
class JavaProxyConstructor extends AbstractJavaProxyMethod implements ByValueConstants {

	/**
	 * JavaProxyConstructor generates a constructor of a Java proxy class.
	 * @param argClazzGen a ClassGen object.
	 * @param argCp a ConstantPoolGen object.
	 * @param argFactory an InstructionFactory object.
	 * @param argModifiers the modifiers, array of Strings.
	 * @param argParamClasses the parameter types, array of Strings.
	 * @param argByValueCode a byValueCode (see ByValueConstants)
	 * @param argRegister whether the constructor should register the object (when instantiating it)
	 */
	public JavaProxyConstructor(
			ClassGen 			argClazzGen, 		ConstantPoolGen 	argCp,
			InstructionFactory 	argFactory, 		String[] 			argModifiers,
			String[] 			argParamClasses,	int					argByValueCode,
			boolean				argRegister, 		boolean 			argWrap) {

      // A constructor is generated as the non-static, non-abstract method "<init>" returning
      // System.Void, with no property or event data; argRegister and argWrap are passed through
      // unchanged.
      super(argClazzGen, argCp, argFactory, false, false, "<init>", argModifiers, argParamClasses, 
		"System.Void", null, null, null, argByValueCode, argRegister, null, argWrap);
	}

	/**
	 * @see AbstractJavaProxyMethod.generateSuperCall
	 */
	@Override
    protected final void generateSuperCall() {

        // assemble arguments
        il.append(InstructionFactory.createLoad(Type.OBJECT, thisIndex));
		// Every generated constructor hands the parent the shared static marker plus this class's
		// name, ahead of any .NET call.
		il.append(factory.createFieldAccess("com.jalvivik.jnbcore.DotNetObjectBase", "marker", MARKER_TYPE, Constants.GETSTATIC));
        il.append(new PUSH(cp, name));

		// call super constructor
		if (byValueCode == BY_REFERENCE) {
			// Ordinary proxies chain to the parent's (Marker, String) constructor, which
			// createInternalConstructors also emits for every proxy class.
			il.append(factory.createInvoke(parent, "<init>",
				Type.VOID, new Type[] {MARKER_TYPE, Type.STRING}, Constants.INVOKESPECIAL));
		} else {
		
			// By default, we should be allocating memory automatically for a derived class.
			// For this, use the constructor with second argument -1.
			il.append(new PUSH(cp, JNBDotNetObjID.NULL_OBJID));
			// This call must match the (Marker, String, long) constructor emitted by
			// createInternalConstructors, or the invokespecial fails verification.
			il.append(factory.createInvoke(parent, "<init>",
				Type.VOID, new Type[] {MARKER_TYPE, Type.STRING, Type.LONG}, Constants.INVOKESPECIAL));
		}
	}

	
	/**
	 * Intentionally empty: the object is still being created, so there is nothing disposed to
	 * check against.
	 */
	@Override
    protected final void generateCheckDisposed() {
		// constructors do not need the disposed-exception
	}

	/**
	* A proxy constructor body forwards the construction to .NET
	* and registers the returned object id with this proxy.
	* These bytecode instructions are created in this method.
	*/
	@Override
    protected void generateMethodBody() {

		// if we are deriving, then the constructor only returns
		if (byValueCode == BY_REFERENCE) {

			// The result slot is reused to hold the object id, because a constructor returns
			// nothing.
			int obj_id_index = resultIndex;

			// generate call
			// this.myDotNetSideProxy.construct(typename, paramtypes, params);
	        il.append(InstructionFactory.createLoad(Type.OBJECT, thisIndex));
			il.append(factory.createFieldAccess("com.jalvivik.jnbcore.DotNetObjectBase", "myDotNetSideProxy", IDOTNETSIDEPROXY_TYPE, Constants.GETFIELD));
	        // The type name is pushed in its .NET form, so the .NET side can resolve it.
	        il.append(new PUSH(cp, DotNetArgTypeConverter.convertToDotNet(name)));
			
			// The signature and argument arrays are locals prepared by the base class before the
			// body is generated.
			il.append(InstructionFactory.createLoad(Type.OBJECT, signatureIndex));
			il.append(InstructionFactory.createLoad(Type.OBJECT, argsIndex));
			il.append(
					factory.createInvoke(
						"com.jalvivik.jnbcore.IDotNetSideProxy", "construct",
						JNBDOTNETOBJID_TYPE,
						new Type[] {Type.STRING, new ArrayType(Type.STRING, 1), new ArrayType(Type.OBJECT, 1)},
							Constants.INVOKEINTERFACE));
						
			// REMEMBER THE RETURN VALUE!
	        il.append(InstructionFactory.createStore(Type.OBJECT, obj_id_index));

			// register the new object:
			// this.register(obj_id);
			il.append(InstructionFactory.createLoad(Type.OBJECT, thisIndex));
			// register must receive the id returned by construct; without it the proxy stays
			// unbound to its .NET object.
			il.append(InstructionFactory.createLoad(Type.OBJECT, obj_id_index));
			il.append(factory.createInvoke("com.jalvivik.jnbcore.DotNetObjectBase", "register",
				Type.VOID, new Type[] {JNBDOTNETOBJID_TYPE}, Constants.INVOKEVIRTUAL));
		}

        // return
        il.append(InstructionFactory.createReturn(Type.VOID));
	}

	
	/**
	 * Emits two protected constructors that only forward to the parent: (Marker, String) and
	 * (Marker, String, long). Their parameter lists must stay in step with the calls in
	 * generateSuperCall.
	 */
	static void createInternalConstructors(ClassGen argClazzGen, ConstantPoolGen argCp,
		InstructionFactory argFactory, String mySignature, String parentSignature) {
		
			InstructionList 	ila;
			MethodGen 			mga;
			
			// create two constructors for wrapping: One for easy internal use, and for the case of derivation

			// internal constructor: <init>(com.jalvivik.jnbcore.Marker, java.lang.String)
			ila = new InstructionList();
			// Protected, so subclasses and internal code can reach it but ordinary callers cannot.
			mga = new MethodGen(Constants.ACC_PROTECTED, 	// access flags
				Type.VOID,                              // return type
				new Type[] {MARKER_TYPE, Type.STRING},  // parameter types
				new String[] {"arg0", "arg1"},          // parameter names
				"<init>",                               // method name
				mySignature,                       		// class name
					ila, argCp);
			
			// body consists of a simple call to superclass constructor
			// this.super(marker, string);
	        ila.append(InstructionFactory.createLoad(Type.OBJECT, 0));
	        // Slot 0 is this, slot 1 the marker and slot 2 the name string.
	        ila.append(InstructionFactory.createLoad(Type.OBJECT, 1));
	        ila.append(InstructionFactory.createLoad(Type.OBJECT, 2));
				
			ila.append(argFactory.createInvoke(parentSignature, "<init>",
				Type.VOID, new Type[] {MARKER_TYPE, Type.STRING}, Constants.INVOKESPECIAL));

	 		ila.append(InstructionFactory.createReturn(Type.VOID));
			// The max stack and locals are computed from the instructions, so these calls must
			// come after the last append.
			mga.setMaxStack();
			mga.setMaxLocals();
			argClazzGen.addMethod(mga.getMethod());
			// The list is released only after getMethod has built the final method.
			ila.dispose();

			// internal constructor: <init>(com.jalvivik.jnbcore.Marker, java.lang.String, long)
			ila = new InstructionList();
			mga = new MethodGen(Constants.ACC_PROTECTED, 	// access flags
				Type.VOID,                              // return type
				new Type[] {MARKER_TYPE, Type.STRING, Type.LONG},  // parameter types
				new String[] {"arg0", "arg1", "arg2"},  // parameter names
				"<init>",                               // method name
				mySignature,                       		// class name
					ila, argCp);
			
			// body consists of a simple call to superclass constructor
			// this.super(marker, string, long);
	        ila.append(InstructionFactory.createLoad(Type.OBJECT, 0));
	        ila.append(InstructionFactory.createLoad(Type.OBJECT, 1));
	        ila.append(InstructionFactory.createLoad(Type.OBJECT, 2));
	        // The long occupies slots 3 and 4; the load for it must use Type.LONG so a long load
	        // is emitted.
	        ila.append(InstructionFactory.createLoad(Type.LONG, 3));
				
			ila.append(argFactory.createInvoke(parentSignature, "<init>",
				Type.VOID, new Type[] {MARKER_TYPE, Type.STRING, Type.LONG}, Constants.INVOKESPECIAL));

	 		ila.append(InstructionFactory.createReturn(Type.VOID));
			mga.setMaxStack();
			mga.setMaxLocals();
			argClazzGen.addMethod(mga.getMethod());
			ila.dispose();			
	}
}
