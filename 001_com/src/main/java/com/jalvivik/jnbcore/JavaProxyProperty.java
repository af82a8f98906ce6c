package com.jalvivik.jnbcore;

import org.apache.bcel.Constants;
import org.apache.bcel.generic.ClassGen;
import org.apache.bcel.generic.ConstantPoolGen;
import org.apache.bcel.generic.FieldGen;
import org.apache.bcel.generic.InstructionFactory;

import java.util.HashSet;

/** This class is responsible for creating Java proxy methods for properties.**/
abstract class JavaProxyProperty implements Constants {
	///////////////////////////////////////////////////////////////////////////////////
	// Private Cached Data..
	///////////////////////////////////////////////////////////////////////////////////
	//Table to check to see if valuetype properties already have backing fields
	private static HashSet backingFields = new HashSet();
	
	/**
	 * Only the static generateProperty is used; the private constructor and the abstract
	 * declaration keep the class from being instantiated.
	 */
	private JavaProxyProperty() {} //No one should be constructing this class...

	///////////////////////////////////////////////////////////////////////////////////
	// Public Method For Generating..
	///////////////////////////////////////////////////////////////////////////////////
	//realPropertyName = the name of the property...
	//returnClass = the .NET return type of the property.
	public static boolean generateProperty(ClassGen cGen,ConstantPoolGen cp,InstructionFactory f,
		String[] modifierNames,String realPropertyName,
		String returnClass,boolean getter,boolean setter,
		String[] indexerClasses,String[] indexerNames,
		int byValueCode,boolean valueTypeSetterGenerateEvenIfUnused,
		int dummyVarCount) {
			
		// Stays true only if every getter and setter built below reports success.
		boolean rtnVal = true; //Assume getter and setter properties are all generated ok.
		boolean isStatic = JavaProxyFieldHelpers.isStatic(modifierNames);
		boolean isPublic = JavaProxyFieldHelpers.isPublic(modifierNames);

		//First create the backing fields for the property if it's a
		//non-static valuetype property (byValueCode 1).
		if (byValueCode == ByValueConstants.BY_VALUE_PUBLIC_FIELDS && !isStatic) {
			//If we have a byValue valuetype class, then we have to generate a backing field
			//and pretend that we have a getter.  The semantics here are that
			//we have to make up a getter for all valuetype properties since
			//they always need a backing field.  Plus we need to create a setter because
			//we need to synch the backing field with .NET when the pass object is updated.
			final String qualifiedName = cGen.getClassName() + "." + realPropertyName;
			// The key is "ClassName.PropertyName", e.g. "Foo.Bar". The set is static and never
			// cleared here, so a backing field is added at most once per key while this class
			// stays loaded, even if the same class is generated again.
			if (!backingFields.contains(qualifiedName)) {
				//Add this backing field so we don't create it twice.
				backingFields.add(qualifiedName);
				final int fieldFlags = ACC_PRIVATE;
				final String fieldCatChar = "m_";
				
				// The name is "m_" plus the bracket-stripped property name. It must match the name
				// JavaProxyPropertyGetter reads, or the generated getter would refer to a field
				// that does not exist.
				final String backingFieldJavaName = fieldCatChar + DotNetArgTypeConverter.removeBrackets(realPropertyName);
				FieldGen fGen = new FieldGen(fieldFlags,DotNetArgTypeConverterJ2N.convertOneArgType(returnClass),backingFieldJavaName,cp);
				cGen.addField(fGen.getField());
			}
		}
			
		// A by-value property (code 1) always gets both accessors, even when neither is declared.
		// Static ones get them too, but without a backing field.
		if (getter || byValueCode == ByValueConstants.BY_VALUE_PUBLIC_FIELDS) {
			JavaProxyPropertyGetter getterObj = new JavaProxyPropertyGetter(cGen,cp,f,modifierNames,realPropertyName,returnClass,
																	   											indexerClasses,indexerNames,byValueCode,
																												valueTypeSetterGenerateEvenIfUnused,dummyVarCount,isPublic);
			rtnVal = rtnVal && getterObj.wasSuccessful;
		}	
		
		if (setter || byValueCode == ByValueConstants.BY_VALUE_PUBLIC_FIELDS) {
			JavaProxyPropertySetter setterObj = new JavaProxyPropertySetter(cGen,cp,f,modifierNames,realPropertyName,
																	   				returnClass,
																	   				indexerClasses,indexerNames,byValueCode,valueTypeSetterGenerateEvenIfUnused,
																					dummyVarCount,isPublic);
			// The setter is still built when the getter failed; the result just becomes false.
			rtnVal = rtnVal && setterObj.wasSuccessful;
		}
		
		return rtnVal;
	}										
}
