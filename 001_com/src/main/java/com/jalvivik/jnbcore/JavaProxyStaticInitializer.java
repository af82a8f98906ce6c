/*
 * Records the static fields of a proxy class that must be filled from the .NET side, then emits
 * one static initializer that fills them all when the JVM initializes the class.
 * addToStaticInitializer only appends to three parallel lists, which close reads back by the same
 * index. close builds the method from whatever has been added so far and adds it to the ClassGen,
 * so every field has to be added before it runs.
 */
package com.jalvivik.jnbcore;

import org.apache.bcel.Constants;
import org.apache.bcel.generic.ArrayType;
import org.apache.bcel.generic.ClassGen;
import org.apache.bcel.generic.ConstantPoolGen;
import org.apache.bcel.generic.FieldGen;
import org.apache.bcel.generic.InstructionConstants;
import org.apache.bcel.generic.InstructionFactory;
import org.apache.bcel.generic.InstructionList;
import org.apache.bcel.generic.MethodGen;
import org.apache.bcel.generic.ObjectType;
import org.apache.bcel.generic.PUSH;
import org.apache.bcel.generic.ReferenceType;
import org.apache.bcel.generic.Type;

import java.util.ArrayList;

/**
 * Collects the static constant fields of a proxy class whose values are .NET objects (enum
 * constants, for instance) and generates the static initializer that fetches them from the .NET
 * side when the class is initialized.
 */
class JavaProxyStaticInitializer {
	private static final String DOTNETOBJECTBASE = "com.jalvivik.jnbcore.DotNetObjectBase";
	private static final ObjectType IDOTNETSIDEPROXY_TYPE = new ObjectType("com.jalvivik.jnbcore.IDotNetSideProxy");

	/**
	 * Parallel lists: entry i of each describes the same field.
	 */
	private ArrayList fields = new ArrayList();
	private ArrayList names = new ArrayList();
	private ArrayList types = new ArrayList();

	JavaProxyStaticInitializer() {
	}

	/**
	 * @param fieldGen the static field to fill
	 * @param mName the name of the .NET field
	 * @param objIDString the .NET type of the field
	 */
	void addToStaticInitializer(FieldGen fieldGen, String mName, String objIDString) {
		fields.add(fieldGen);
		names.add(mName);
		types.add(objIDString);
	}

	/**
	 * Adds the static initializer: each field is set to
	 * (Type) DotNetObjectBase.convertObjToJava(getCurrentDotNetSideProxy().getObjectStaticField(
	 * dotNetClass, name, new Object[0], dotNetType), javaType, null).
	 */
	void close(ClassGen cg, ConstantPoolGen cp, InstructionFactory factory) {
		InstructionList il = new InstructionList();
		String className = cg.getClassName();
		// A static method with the initializer name is the class initializer, which the JVM runs
		// once, when the class is first initialized.
		MethodGen mg = new MethodGen(Constants.ACC_STATIC, Type.VOID, Type.NO_ARGS, new String[0],
			Constants.STATIC_INITIALIZER_NAME, className, il, cp);
		for (int i = 0; i < fields.size(); i++) {
			FieldGen field = (FieldGen) fields.get(i);
			String dotNetType = (String) types.get(i);
			// Uses the current side proxy at the time the class is initialized.
			il.append(factory.createInvoke(DOTNETOBJECTBASE, "getCurrentDotNetSideProxy", IDOTNETSIDEPROXY_TYPE,
				Type.NO_ARGS, Constants.INVOKESTATIC));
			il.append(new PUSH(cp, DotNetArgTypeConverter.convertToDotNet(className)));
			il.append(new PUSH(cp, (String) names.get(i)));
			// An empty Object[] is passed as the third argument.
			il.append(new PUSH(cp, 0));
			il.append(factory.createNewArray(Type.OBJECT, (short) 1));
			il.append(new PUSH(cp, dotNetType));
			il.append(factory.createInvoke("com.jalvivik.jnbcore.IDotNetSideProxy", "getObjectStaticField", Type.OBJECT,
				new Type[] {Type.STRING, Type.STRING, new ArrayType(Type.OBJECT, 1), Type.STRING}, Constants.INVOKEINTERFACE));
			// The Java type derived from the .NET type tells convertObjToJava which proxy class to
			// make for the returned value. The null proxy argument keeps the side proxy that the
			// constructor bound.
			il.append(new PUSH(cp, DotNetArgTypeConverter.convertToJavaType(dotNetType)));
			il.append(InstructionConstants.ACONST_NULL);
			il.append(factory.createInvoke(DOTNETOBJECTBASE, "convertObjToJava", Type.OBJECT,
				new Type[] {Type.OBJECT, Type.STRING, IDOTNETSIDEPROXY_TYPE}, Constants.INVOKESTATIC));
			// The cast requires the field to have a reference type.
			il.append(factory.createCheckCast((ReferenceType) field.getType()));
			il.append(factory.createFieldAccess(className, field.getName(), field.getType(), Constants.PUTSTATIC));
		}
		// With no fields added, the initializer is only a return.
		il.append(InstructionConstants.RETURN);
		mg.setMaxStack();
		mg.setMaxLocals();
		cg.addMethod(mg.getMethod());
		il.dispose();
	}
}
