/*
 * Generates, with BCEL, the body of a proxy's property setter. It picks one of three shapes from
 * the by-value code, whether the property is static, and whether it has indexers. Static and
 * by-reference properties are forwarded to the IDotNetSideProxy set*Property method chosen from
 * the two tables by the value's type. A non-indexed property of a class with
 * BY_VALUE_PUBLIC_FIELDS is stored straight into its backing field, and any other case throws
 * NotImplementedException. paramList and paramNames put the value last, and generateMethodBody
 * relies on that position, together with the locals and builders of the superclass.
 */
package com.jalvivik.jnbcore;

import org.apache.bcel.Constants;
import org.apache.bcel.generic.ArrayType;
import org.apache.bcel.generic.ClassGen;
import org.apache.bcel.generic.ConstantPoolGen;
import org.apache.bcel.generic.InstructionConstants;
import org.apache.bcel.generic.InstructionFactory;
import org.apache.bcel.generic.PUSH;
import org.apache.bcel.generic.Type;

import java.util.Hashtable;

/**
 * Creates the Java proxy method Set_Name that sets a .NET property; the setter twin of
 * JavaProxyPropertyGetter. Its parameters are the dummy System.Type parameters, the indexers and
 * last the value.
 */
class JavaProxyPropertySetter extends AbstractJavaProxyMethod {
	/**
	 * Keyed by BCEL Type. Type.STRING and Type.OBJECT both map to the Object variant.
	 */
	private static Hashtable staticProxyMethodTable = new Hashtable();
	/**
	 * Maps the Java type of the value to the IDotNetSideProxy setter to call. String and Object share
	 * the Object variant.
	 */
	private static Hashtable instanceProxyMethodTable = new Hashtable();
	static {
		// The two arrays line up by position. Any other value type, such as a class or an array,
		// finds no entry and falls back to the Object setter below.
		Type[] types = {Type.BOOLEAN, Type.BYTE, Type.CHAR, Type.SHORT, Type.INT, Type.LONG, Type.FLOAT, Type.DOUBLE, Type.STRING, Type.OBJECT};
		String[] names = {"Boolean", "Byte", "Char", "Short", "Int", "Long", "Float", "Double", "Object", "Object"};
		for (int i = 0; i < types.length; i++) {
			staticProxyMethodTable.put(types[i], "set" + names[i] + "StaticProperty");
			instanceProxyMethodTable.put(types[i], "set" + names[i] + "InstanceProperty");
		}
	}

	public JavaProxyPropertySetter(ClassGen cGen, ConstantPoolGen cp, InstructionFactory f,
		String[] modifierNames, String realPropertyName,
		String returnClass, String[] indexerClasses, String[] indexerNames,
		int byValueCode, boolean valueTypeSetterGenerateEvenIfUnused, int dummyVarCount, boolean isPublic) {
		// The method name drops an explicit-interface prefix, so "IFoo.Bar" gives Set_Bar.
		// realPropertyName keeps the full name for the .NET call.
		super(cGen, cp, f, isStatic(modifierNames), isAbstract(modifierNames), "Set_" + stripExplicitInterface(realPropertyName),
			paramList(dummyVarCount, indexerClasses, returnClass), paramNames(dummyVarCount, indexerNames),
			"System.Void", indexerClasses, indexerNames, null, byValueCode, valueTypeSetterGenerateEvenIfUnused,
			realPropertyName, isPublic);
	}

	private static String stripExplicitInterface(String realPropertyName) {
		// lastIndexOf returns -1 when there is no dot, so the whole name is kept.
		return realPropertyName.substring(realPropertyName.lastIndexOf('.') + 1);
	}

	/**
	 * Dummy System.Type parameters, then the indexers, then the property type for the value.
	 */
	private static String[] paramList(int dummyVarCount, String[] indexerClasses, String valueClass) {
		// Example: one dummy, indexer classes {"System.Int32"} and value class "System.String"
		// give {"System.Type", "System.Int32", "System.String"}.
		String[] result = new String[dummyVarCount + indexerClasses.length + 1];
		for (int i = 0; i < dummyVarCount; i++)
			result[i] = "System.Type";
		System.arraycopy(indexerClasses, 0, result, dummyVarCount, indexerClasses.length);
		result[result.length - 1] = valueClass;
		return result;
	}

	private static String[] paramNames(int dummyVarCount, String[] indexerNames) {
		// indexerNames must be as long as indexerClasses, so that names and types stay aligned
		// with paramList.
		String[] result = new String[dummyVarCount + indexerNames.length + 1];
		for (int i = 0; i < dummyVarCount; i++)
			result[i] = "arg" + i;
		System.arraycopy(indexerNames, 0, result, dummyVarCount, indexerNames.length);
		result[result.length - 1] = "value";
		return result;
	}

	protected void generateMethodBody() {
		// The value is always last, so valueIndex also counts every parameter before it, dummy
		// ones included.
		int valueIndex = paramClasses.length - 1;
		String valueClass = paramClasses[valueIndex];
		Type valueType = DotNetArgTypeConverterJ2N.convertOneArgType(valueClass);
		boolean primitive = DotNetArgTypeConverterJ2N.isPrimitive(valueClass);

		// A static property takes this branch whatever its by-value code.
		if (byValueCode == BY_REFERENCE || isStatic) {
			if (isStatic) {
				// The static form targets the current side proxy and the class's .NET name. The
				// instance form uses this proxy's own side proxy and object id. The first
				// argument's type therefore differs, String against long, as the signature below
				// reflects.
				il.append(factory.createInvoke("com.jalvivik.jnbcore.DotNetObjectBase", "getCurrentDotNetSideProxy",
					IDOTNETSIDEPROXY_TYPE, EmptySignature, Constants.INVOKESTATIC));
				il.append(new PUSH(cp, DotNetArgTypeConverter.convertToDotNet(this.name)));
			} else {
				il.append(InstructionFactory.createLoad(Type.OBJECT, thisIndex));
				il.append(factory.createFieldAccess("com.jalvivik.jnbcore.DotNetObjectBase", "myDotNetSideProxy",
					IDOTNETSIDEPROXY_TYPE, Constants.GETFIELD));
				il.append(InstructionFactory.createLoad(Type.OBJECT, thisIndex));
				il.append(factory.createFieldAccess("com.jalvivik.jnbcore.DotNetObjectBase", "theObjID",
					Type.LONG, Constants.GETFIELD));
			}
			il.append(new PUSH(cp, realPropertyName));
			il.append(new PUSH(cp, DotNetArgTypeConverter.convertToDotNet(valueClass)));
			// a primitive value goes as it is, any other value as converted into the args array
			if (primitive) {
				// The local is loaded with the value's own type, which must match the primitive
				// setter variant chosen below.
				il.append(InstructionFactory.createLoad(valueType, argIndices[valueIndex]));
			} else {
				il.append(InstructionFactory.createLoad(Type.OBJECT, argsIndex));
				il.append(new PUSH(cp, valueIndex));
				il.append(InstructionConstants.AALOAD);
			}
			// the index types and values are the signature and args arrays without the value
			copyArrayHead(signatureIndex, Type.STRING, valueIndex);
			// The stack now holds target, property name, value type name, value, head of signature
			// and head of args, in the order of the six-part signature built next.
			copyArrayHead(argsIndex, Type.OBJECT, valueIndex);

			Type[] signature = new Type[] {isStatic ? Type.STRING : Type.LONG, Type.STRING, Type.STRING,
				primitive ? valueType : Type.OBJECT, new ArrayType(Type.STRING, 1), new ArrayType(Type.OBJECT, 1)};
			String methodToCall = (String) (isStatic ? staticProxyMethodTable : instanceProxyMethodTable).get(valueType);
			if (methodToCall == null)
				methodToCall = isStatic ? "setObjectStaticProperty" : "setObjectInstanceProperty";
			il.append(factory.createInvoke("com.jalvivik.jnbcore.IDotNetSideProxy", methodToCall, Type.VOID, signature,
				Constants.INVOKEINTERFACE));
			il.append(InstructionFactory.createReturn(Type.VOID));
		} else if (byValueCode == BY_VALUE_PUBLIC_FIELDS && indexerClasses.length == 0) {
			// a by-value property lives in its backing field
			il.append(InstructionFactory.createLoad(Type.OBJECT, thisIndex));
			// The value is stored unconverted from its parameter slot into the field "m_" plus the
			// property name without brackets.
			il.append(InstructionFactory.createLoad(valueType, argIndices[valueIndex]));
			il.append(factory.createFieldAccess(this.name, "m_" + DotNetArgTypeConverter.removeBrackets(realPropertyName),
				valueType, Constants.PUTFIELD));
			il.append(InstructionFactory.createReturn(Type.VOID));
		} else {
			// Every other case, such as an indexed by-value property, becomes a bare throw of a
			// new NotImplementedException.
			il.append(factory.createNew(NOTIMPLEMENTEDEXCEPTION_TYPE));
			il.append(InstructionConstants.DUP);
			il.append(factory.createInvoke("com.jalvivik.jnbcore.NotImplementedException", "<init>",
				Type.VOID, new Type[0], Constants.INVOKESPECIAL));
			il.append(InstructionConstants.ATHROW);
		}
	}

	/**
	 * Pushes a new array holding the first count elements of the array in the given local slot.
	 */
	private void copyArrayHead(int arrayIndex, Type elementType, int count) {
		// Example: count 2 emits a new array of length 2, then for i = 0 and 1 it emits DUP, i,
		// the source array, i, AALOAD and AASTORE. This leaves the new array on the stack. The
		// source is loaded as OBJECT because an array is a reference.
		il.append(new PUSH(cp, count));
		il.append(factory.createNewArray(elementType, (short) 1));
		for (int i = 0; i < count; i++) {
			il.append(InstructionConstants.DUP);
			il.append(new PUSH(cp, i));
			il.append(InstructionFactory.createLoad(Type.OBJECT, arrayIndex));
			il.append(new PUSH(cp, i));
			il.append(InstructionConstants.AALOAD);
			il.append(InstructionConstants.AASTORE);
		}
	}
}
