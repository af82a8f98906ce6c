package com.jalvivik.jnbcore;

import org.apache.bcel.Constants;
import org.apache.bcel.generic.AALOAD;
import org.apache.bcel.generic.AASTORE;
import org.apache.bcel.generic.ALOAD;
import org.apache.bcel.generic.ARRAYLENGTH;
import org.apache.bcel.generic.ASTORE;
import org.apache.bcel.generic.ATHROW;
import org.apache.bcel.generic.ArrayType;
import org.apache.bcel.generic.BranchInstruction;
import org.apache.bcel.generic.ClassGen;
import org.apache.bcel.generic.ConstantPoolGen;
import org.apache.bcel.generic.DUP;
import org.apache.bcel.generic.FieldGen;
import org.apache.bcel.generic.GOTO;
import org.apache.bcel.generic.ICONST;
import org.apache.bcel.generic.IFEQ;
import org.apache.bcel.generic.IF_ICMPGE;
import org.apache.bcel.generic.IINC;
import org.apache.bcel.generic.ILOAD;
import org.apache.bcel.generic.ISTORE;
import org.apache.bcel.generic.InstructionFactory;
import org.apache.bcel.generic.InstructionHandle;
import org.apache.bcel.generic.InstructionList;
import org.apache.bcel.generic.LDC;
import org.apache.bcel.generic.MethodGen;
import org.apache.bcel.generic.ObjectType;
import org.apache.bcel.generic.RETURN;
import org.apache.bcel.generic.Type;

/**
 * JavaProxyEnum generates a .NET enum in Java.
 */
abstract class JavaProxyEnum implements Constants {

	/**
	 * Parameter type arrays shared by every generated enum; they are never modified.
	 */
	private static Type[] objectParams = new Type[] {
			Type.OBJECT};
	private static Type[] stringParams = new Type[] {
			Type.STRING};
	private static Type[] constructorParams = new Type[] {
			Type.STRING, Type.INT};

	/**
	 * JavaProxyEnum generates a .NET enum in Java.
	 *
	 */
	private JavaProxyEnum() { }

	public static void generateEnum(ClassGen clazzGen,
									ConstantPoolGen argCp,
                                    InstructionFactory argFactory,
                                    String enumName,
                                    String[] constants) {
		// Convert the .NET enum type to the corresponding Java/JNI descriptor
		ObjectType ot = (ObjectType) DotNetArgTypeConverterJ2N.convertOneArgType(enumName);
		// A one-dimensional array of the enum type, used for $VALUES and as the return type of
		// values().
		ArrayType at = new ArrayType(ot, 1);
		// Add enum constants to the class
		for (int i = 0, size = constants.length; i < size; ++i) {
			// ACC_ENUM marks each field as an enum constant; constants are declared in array
			// order.
			clazzGen.addField(new FieldGen(ACC_PUBLIC | ACC_STATIC | ACC_FINAL | ACC_ENUM,
										   ot, constants[i], argCp).getField());
		}
		// Add private, static array field $VALUES to the class
		clazzGen.addField(new FieldGen(ACC_PRIVATE | ACC_STATIC | ACC_FINAL | ACC_SYNTHETIC,
									   at, "$VALUES", argCp).getField());
		// public values():[<Enum type>; defined as:
		// public static final <Enum type>[] values() {
		//     return (<Enum type>[]) $VALUES.clone();
		// }
		InstructionList il = new InstructionList();
		MethodGen mg = new MethodGen(ACC_PUBLIC | ACC_STATIC | ACC_FINAL, at,
				Type.NO_ARGS, null, "values", enumName, il, argCp);
		// push $VALUES field and push "clone" invoke return arg into result var
		il.append(argFactory.createGetStatic(enumName, "$VALUES", at));
		// clone is invoked on the array type itself, so the result is a fresh copy and callers
		// cannot alter $VALUES.
		il.append(argFactory.createInvoke(at.getSignature(), "clone", Type.OBJECT,
		        Type.NO_ARGS, Constants.INVOKEVIRTUAL));
		// cast result to array
		il.append(argFactory.createCheckCast(at));
		// return result
		il.append(InstructionFactory.createReturn(at));
		// The stack holds at most one reference, and a static method with no arguments needs no
		// locals.
		mg.setMaxStack(1);
		mg.setMaxLocals(0);
		clazzGen.addMethod(mg.getMethod());
		il.dispose();
		// public static <Enum type> valueOf(String):<Enum type>; defined as:
		// public static <Enum type> valueOf(String s) {
		//	   <Enum type>[] cnstArray = $VALUES;
		//     for (int i = 0; i < cnstArray.length; ++i) {
		//		   <Enum type> cnst = cnstArray[i];
		//         if (((String) cnst.name()).equals(s)) return cnst;
		//     }
		//     throw new IllegalArgumentException(s);
		// }
		il = new InstructionList();
		// Static, so local 0 is the name argument. A null name matches no constant and reaches the
		// throw.
		mg = new MethodGen(ACC_PUBLIC | ACC_STATIC, ot,
			    stringParams, null, "valueOf", enumName, il, argCp);
		// push cnstArray (implicitly created with this local var index 1)
		il.append(argFactory.createGetStatic(enumName, "$VALUES", at));
		// Slots: 1 holds the array, 2 its length, 3 the index i and 4 the current constant.
		il.append(new ASTORE(1));
		// get cnstArray length and store it (implicitly created with this local var index 2)
		il.append(new ALOAD(1));
		il.append(new ARRAYLENGTH());
		il.append(new ISTORE(2));
		// load i (implicitly created with this local var index 3)
		il.append(new ICONST(0));
		il.append(new ISTORE(3));
		// emit label for top of loop
		InstructionHandle topOfLoop = il.append(new ILOAD(3));
		il.append(new ILOAD(2));
		// if i >= cnstArray.length goto bottom of loop
		BranchInstruction loopTest = new IF_ICMPGE(null);
		il.append(loopTest);
		// load cnst (implicitly created with this local var index 4)
		il.append(new ALOAD(1));
		il.append(new ILOAD(3));
		il.append(new AALOAD());
		il.append(new ASTORE(4));
		// load cnst
		il.append(new ALOAD(4));
		// call name method and load the result
		il.append(argFactory.createInvoke(enumName, "name", Type.STRING,
				Type.NO_ARGS, Constants.INVOKEVIRTUAL));
		// get the name param and load it
		il.append(new ALOAD(0));
		// call equals method
		il.append(argFactory.createInvoke("java.lang.String", "equals", Type.BOOLEAN,
				objectParams, Constants.INVOKEVIRTUAL));
		// if condition above is false (name does not match), goto bottom of loop
		BranchInstruction condTest = new IFEQ(null);
		// equals returned 0, meaning no match, so jump to the increment.
		il.append(condTest);
		// found it; return cnst
		il.append(new ALOAD(4));
		il.append(InstructionFactory.createReturn(ot));
		// emit label for bottom of loop
		InstructionHandle bottomOfLoop = il.append(new IINC(3, 1));
		// Back to the bounds test. The loop only leaves by returning a match or through the throw.
		il.append(new GOTO(topOfLoop));
		// throw IllegalArgumentException
		InstructionHandle throwHandle = il.append(
				argFactory.createNew("java.lang.IllegalArgumentException"));
		// DUP keeps a second reference, because <init> consumes one and ATHROW needs the other.
		il.append(new DUP());
		il.append(new ALOAD(0));
		il.append(argFactory.createInvoke("java.lang.IllegalArgumentException",
	    		"<init>", Type.VOID, stringParams, Constants.INVOKESPECIAL));
		il.append(new ATHROW());
		// set jumps and branches
		loopTest.setTarget(throwHandle);
		// Mismatches continue at the IINC, so each constant is tested once.
		condTest.setTarget(bottomOfLoop);
		// finish
		mg.setMaxStack(3);
		// Slots 0 through 4 are used, so five locals.
		mg.setMaxLocals(5);
		clazzGen.addMethod(mg.getMethod());
		il.dispose();
		// private <Enum type>(String, int):void defined as:
		// private <Enum type>(String s, int i) {
		//     super(s, i);
		// }
		il = new InstructionList();
		// An instance constructor: slot 0 is this, slot 1 the name and slot 2 the ordinal. The
		// generated class must extend java.lang.Enum for the super call to verify.
		mg = new MethodGen(ACC_PRIVATE, Type.VOID,
				constructorParams, null, "<init>", enumName, il, argCp);
		// push s and i arguments
		il.append(new ALOAD(0));
		il.append(new ALOAD(1));
		il.append(new ILOAD(2));
		// call super c'tor taking in same arguments
		il.append(argFactory.createInvoke("java.lang.Enum", "<init>",
				Type.VOID, constructorParams, Constants.INVOKESPECIAL));
		il.append(new RETURN());
		mg.setMaxStack(3);
		mg.setMaxLocals(3);
		clazzGen.addMethod(mg.getMethod());
		il.dispose();
		// static {} defined as:
		// static {
		//     colors.<init>("red", 0);
		//     colors.<init>("green", 1);
		//     colors.<init>("blue", 2);
		//     colors = new color[] {colors.red, colors.green, colors.blue};
		// }
		il = new InstructionList();
		// Each constant is built with its array index as its ordinal, then $VALUES is filled in
		// the same order.
		mg = new MethodGen(ACC_STATIC, Type.VOID, Type.NO_ARGS, null,
	    					"<clinit>", enumName, il, argCp);
		// make repeated invokespecials
		for (int i = 0, size = constants.length; i < size; ++i) {
			// new, dup, name, ordinal, invokespecial and putstatic leave the stack empty after
			// each constant.
			il.append(argFactory.createNew(ot));
			il.append(InstructionFactory.createDup(1));
			il.append(new LDC(argCp.addString(constants[i])));
			// small values fit in an ICONST instruction
			if (-1 <= i && i <= 5) {
				// ICONST covers -1 through 5; from index 6 upward, for example, the value is
				// loaded from the constant pool.
				il.append(new ICONST(i));
			} else {
				il.append(new LDC(argCp.addInteger(i)));
			}
			il.append(argFactory.createInvoke(enumName, "<init>",
					Type.VOID, constructorParams, Constants.INVOKESPECIAL));
			il.append(argFactory.createPutStatic(enumName, constants[i], ot));
		}
		// add the line $VALUES =
		if (-1 < constants.length && constants.length <= 5) {
			// For an empty constant list this pushes 0, which yields an empty $VALUES array.
			il.append(new ICONST(constants.length));
		} else {
			il.append(new LDC(argCp.addInteger(constants.length)));
		}
		il.append(argFactory.createNewArray(ot, (short) 1));
		for (int i = 0, size = constants.length; i < size; ++i) {
			// The array reference is duplicated because each AASTORE consumes one.
			il.append(InstructionFactory.createDup(1));
			if (-1 <= i && i <= 5) {
				il.append(new ICONST(i));
			} else {
				il.append(new LDC(argCp.addInteger(i)));
			}
			il.append(argFactory.createGetStatic(enumName, constants[i], ot));
			il.append(new AASTORE());
		}
		il.append(argFactory.createPutStatic(enumName, "$VALUES", at));
		// finish
		il.append(new RETURN());
		// Computed here because the stack depth of the initializer varies with the number of
		// constants.
		mg.setMaxStack();
		mg.setMaxLocals();
		clazzGen.addMethod(mg.getMethod());
		il.dispose();
	}
}
