/*
 * Declares the Java field that mirrors one .NET field in a generated proxy class and generates its
 * accessors. JavaProxyFieldHelpers decodes the modifier strings. Static literals become visible
 * constants, and every other field becomes a private "m_" backing field that the generated getter
 * and setter read and write. Literals get no accessors, and initOnly fields get no setter.
 */
package com.jalvivik.jnbcore;

import org.apache.bcel.Constants;
import org.apache.bcel.generic.ClassGen;
import org.apache.bcel.generic.ConstantPoolGen;
import org.apache.bcel.generic.FieldGen;
import org.apache.bcel.generic.InstructionFactory;

abstract class JavaProxyField implements Constants {
    private JavaProxyField() {
    }

    // returns whether generating the getter and setter succeeded
    static public boolean generateField(
										ClassGen cg, ConstantPoolGen cp, InstructionFactory factory,
										String [] modifiers, String fieldName, String type, String initval, JavaProxyClass proxyClass,
										int proxyClassId, int dotNetSideProxyId) 
		{
			
			boolean isStatic = JavaProxyFieldHelpers.isStatic(modifiers);
			boolean isInitOnly = JavaProxyFieldHelpers.isInitOnly(modifiers);
			boolean isLiteral  = JavaProxyFieldHelpers.isLiteral(modifiers);
			boolean isFinal    = JavaProxyFieldHelpers.isFinal(modifiers);
			boolean isProtected = JavaProxyFieldHelpers.isProtected(modifiers);
			boolean isPublic = JavaProxyFieldHelpers.isPublic(modifiers);
			int access;
			String jFieldName;
			
			// Since isFinal is also true for "literal", this holds for every static literal; such
			// constants are public unless marked protected.
			if ((isLiteral) && (isFinal) && (isStatic)) {
				if (isProtected)
					access = Constants.ACC_PROTECTED;
				else
					access = Constants.ACC_PUBLIC;
				jFieldName = DotNetArgTypeConverter.removeBrackets(fieldName);
			}
			else {
				// create an internal field that is private
				access = Constants.ACC_PRIVATE;			
				// The "m_" name must match the one JavaProxyFieldGetter rebuilds from the same
				// .NET field name.
				jFieldName = "m_" + DotNetArgTypeConverter.removeBrackets(fieldName);
			}
			if (isStatic)
				access |= Constants.ACC_STATIC;
			if (isFinal)
				access |= Constants.ACC_FINAL;
		
			FieldGen fg = new FieldGen(access, DotNetArgTypeConverterJ2N.convertOneArgType(type), jFieldName, cp);

			// A non-primitive literal that is not static receives no initial value at all.
			if (isLiteral) {
				if (DotNetArgTypeConverterJ2N.isPrimitiveOrString(type))
					JavaProxyFieldHelpers.setFieldInitValue(fg, type, initval);
				else if (isStatic)
					/* non-primitive static literals are initialized in the static initializer */
					proxyClass.addToStaticInitializer(fg, jFieldName, type);
			}
			cg.addField(fg.getField());
		
			// Both start as true so that an accessor that is not generated does not count as a
			// failure.
			boolean getterClientSuccess = true;
			boolean setterClientSuccess = true;
			
			if (! isLiteral)
				getterClientSuccess = (new JavaProxyFieldGetter(cg, cp, factory, isStatic, fieldName, type, proxyClassId, dotNetSideProxyId, isPublic)).wasSuccessful;
		
			if ((! isInitOnly) && (! isLiteral))
				setterClientSuccess = (new JavaProxyFieldSetter(cg, cp, factory, isStatic, fieldName, type, proxyClassId, dotNetSideProxyId, isPublic)).wasSuccessful;
			
			return (getterClientSuccess && setterClientSuccess);
		}
}
