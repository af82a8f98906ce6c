package com.jalvivik.jnbcore;

import org.apache.bcel.Constants;
import org.apache.bcel.generic.ClassGen;
import org.apache.bcel.generic.ConstantPoolGen;
import org.apache.bcel.generic.FieldGen;
import org.apache.bcel.generic.InstructionFactory;

/**
 * JavaProxyEvent generates a Java proxy event.
 */
abstract class JavaProxyEvent implements Constants {

	/**
	 * JavaProxyEvent generates a .NET event proxies in Java.
	 */
	private JavaProxyEvent() { }

	/**
	 * Returns true only if both the add and the remove method were generated successfully.
	 */
	public static boolean generateEvent(ClassGen clazzGen,
									 	ConstantPoolGen argCp,
                                        InstructionFactory argFactory,
                                        String[] eventModifiers,
                                        String eventName,
                                        String eventType,
										JavaProxyClass jpc,
										boolean isTargetValueType,
                                        boolean isTargetEmptyClass,
                                        int byValueCode,
                                        int parent_id) {
		boolean noError = true;
		// Get the modifiers
		boolean isStatic = isStatic(eventModifiers);
		boolean isFinal = isFinal(eventModifiers);
		boolean isPublic = isPublic(eventModifiers);
		// Emit the proxy field, if not an interface.
		if (!jpc.isInterface) {
			// The "m_" prefix must match the field name the adder derives, or its field store
			// points at a missing field.
			String proxyFieldName = "m_" + eventName;
			// The backing field is always private, whatever the event's visibility.
			int modBits = ACC_PRIVATE;
			if (isStatic)
				modBits |= ACC_STATIC;
			if (isFinal)
				modBits |= ACC_FINAL;
			FieldGen fg = new FieldGen(modBits,
					DotNetArgTypeConverterJ2N.convertOneArgType(eventType),
						proxyFieldName, argCp);
			// A static final field can only be assigned in the static initializer, so it is
			// registered there.
			if (isFinal && isStatic)
				jpc.addToStaticInitializer(fg, proxyFieldName, eventType);
            clazzGen.addField(fg.getField());
		}
		// Add the "add" and "remove" methods
		JavaProxyEventAdder addMgr = new JavaProxyEventAdder(clazzGen, argCp, argFactory,
				eventModifiers, eventName,
				eventType,
				byValueCode,
				parent_id,
				isPublic);
		// The remover is still generated after the adder fails; the error is only recorded.
		noError = addMgr.wasSuccessful && noError;
		JavaProxyEventRemover remMgr = new JavaProxyEventRemover(clazzGen, argCp, argFactory,
				eventModifiers, eventName,
				eventType,
				byValueCode,
				parent_id,
				isPublic);
				
		noError = remMgr.wasSuccessful && noError;
		return noError;
	}

	/**
	 * Return whether the passed modifier array indicates a static event.
	 * @param modifiers the modifiers, array of Strings.
	 * @return whether the event is static or not
	 */
	private static boolean isStatic(String[] modifiers) {
		// Matching is exact and case-sensitive. A null array or a null element throws
		// NullPointerException.
		for (int i = 0; i < modifiers.length; ++i) {
			if ((modifiers[i]).equals("static"))
				return true;
		}
		return false;
	}
    
	/**
	 * Return whether the passed modifier array indicates a public event.
	 * @param modifiers the modifiers, array of Strings.
	 * @return whether the methods are public or not
	 */
	private static boolean isPublic(String[] modifiers) {
		for (int i = 0; i < modifiers.length; ++i) {
			if ((modifiers[i]).equals("public"))
				return true;
		}
		return false;
	}

	/**
	 * Return whether the passed modifier array indicates a final event.
	 * @param modifiers the modifiers, array of Strings.
	 * @return whether the event is final, initOnly or literal
	 */
	private static boolean isFinal(String[] modifiers) {
		for (int i = 0; i < modifiers.length; ++i) {
			// The .NET modifiers initOnly and literal are treated like final.
			if ((modifiers[i]).equals("final") || (modifiers[i]).equals("initOnly") ||
			    (modifiers[i]).equals("literal"))
				return true;
		}
		return false;
	}
}
