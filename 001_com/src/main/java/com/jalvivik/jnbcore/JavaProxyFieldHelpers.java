/*
 * Decodes .NET field modifier strings and turns a constant's text into a typed initial value for a
 * BCEL FieldGen. Each is* check scans the array linearly for an exact, case-sensitive match and
 * returns false for an empty array.
 */
package com.jalvivik.jnbcore;

import org.apache.bcel.generic.FieldGen;
import org.apache.bcel.generic.Type;

abstract class JavaProxyFieldHelpers {
    static boolean isStatic(String [] modifiers) {
		int counter = 0;
		while (counter < modifiers.length) {
			if (modifiers[counter].equals("static"))
				return true;
			counter++;
		}
		return false;
    }

    static boolean isFinal(String [] modifiers) {
		// initOnly and literal fields are treated as final
		
		int counter = 0;
		while (counter < modifiers.length) {
			if ((modifiers[counter].equals("final")) | (modifiers[counter].equals("initOnly")) | (modifiers[counter].equals("literal")))
				return true;
			counter++;
		}
		return false;
    }
    
    static boolean isInitOnly(String [] modifiers) {
		int counter = 0;
		while (counter < modifiers.length) {
			if (modifiers[counter].equals("initOnly"))
				return true;
			counter++;
		}
		return false;
    }
    
    static boolean isLiteral(String [] modifiers) {
		int counter = 0;
		while (counter < modifiers.length) {
			if (modifiers[counter].equals("literal"))
				return true;
			counter++;
		}
		return false;
    }

    static boolean isProtected(String [] modifiers) {
		int counter = 0;
		while (counter < modifiers.length) {
			if (modifiers[counter].equals("protected"))
				return true;
			counter++;
		}
		return false;
    }

    static boolean isPublic(String [] modifiers) {
		int counter = 0;
		while (counter < modifiers.length) {
			if (modifiers[counter].equals("public"))
				return true;
			counter++;
		}
		return false;
    }

    /**
     * Parses initValue according to the converted type. Types other than the listed primitives and
     * String get no initial value, and a null String constant is stored as null before any
     * parsing.
     */
    static void setFieldInitValue(FieldGen fg, String type, String initValue) {
		Type theType = DotNetArgTypeConverterJ2N.convertOneArgType(type);

		if (theType == Type.STRING) {
			if (initValue == null) {
				fg.setInitValue(null);
				return;
			}
		}

		// Boolean.valueOf yields true only for "true" in any letter case, so any other text
		// becomes false; the integer branches below throw NumberFormatException on text they
		// cannot parse.
		if (theType == Type.BOOLEAN)
			fg.setInitValue(Boolean.valueOf(initValue).booleanValue());
		else if (theType == Type.BYTE)
			fg.setInitValue(Byte.valueOf(initValue).byteValue());
		else if (theType == Type.CHAR) {
			try {
				// A char constant arrives as its numeric code, so "65" becomes (char) 65.
				fg.setInitValue((char)Integer.parseInt(initValue));
			}
			catch (NullPointerException nullptre) {
				System.out.println(nullptre);
			}
		}
		else if (theType == Type.DOUBLE) {
			try {
				fg.setInitValue(Double.valueOf(initValue).doubleValue());
			}
			catch (NumberFormatException nfe) {
				// This runs only after the plain parse fails. Infinity, -Infinity and NaN map to
				// the matching constants; any other text is retried with separators swapped, so
				// "3,5" becomes "3.5" and then 3.5. If the retry also fails, its exception
				// propagates to the caller.
				if ("Infinity".equals(initValue))
					fg.setInitValue(Double.POSITIVE_INFINITY);
				else if ("-Infinity".equals(initValue))
					fg.setInitValue(Double.NEGATIVE_INFINITY);
				else if ("NaN".equals(initValue))
					fg.setInitValue(Double.NaN);
				else // Could be because of international type reasons where a comma is a decimal point and vice versa: reverse
					fg.setInitValue(Double.valueOf(reverseCommasPeriods(initValue)).doubleValue()); 
			}
		}
		else if (theType == Type.FLOAT) {
			try {
				fg.setInitValue(Float.valueOf(initValue).floatValue());
			}
			catch (NumberFormatException nfe) {
				// This is the same fallback as for double, applied to float values.
				if ("Infinity".equals(initValue))
					fg.setInitValue(Float.POSITIVE_INFINITY);
				else if ("-Infinity".equals(initValue))
					fg.setInitValue(Float.NEGATIVE_INFINITY);
				else if ("NaN".equals(initValue))
					fg.setInitValue(Float.NaN);
				else // Could be because of international type reasons where a comma is a decimal point and vice versa: reverse
					fg.setInitValue(Float.valueOf(reverseCommasPeriods(initValue)).floatValue()); 
			}
		}
		else if (theType == Type.INT)
			fg.setInitValue(Integer.valueOf(initValue).intValue());
		else if (theType == Type.LONG)
			fg.setInitValue(Long.valueOf(initValue).longValue());
		else if (theType == Type.SHORT)
			fg.setInitValue(Short.valueOf(initValue).shortValue());
		else if (theType == Type.STRING)
			fg.setInitValue(initValue);
    }
	
    /**
     * Swaps every comma with a period, and every period with a comma, in one pass. The copy keeps
     * the input's length, so indexes stay aligned; for example, "1,5" gives "1.5".
     */
    private static String reverseCommasPeriods(String input) {
		StringBuffer buffer = new StringBuffer(input);
		
		int size = input.length();
		for (int i = 0; i < size; i++) {
			char c = input.charAt(i);
			if (c == ',')
				buffer.setCharAt(i, '.');
			else if (c == '.')
				buffer.setCharAt(i, ',');
		}
		
		return buffer.toString();
    }
}
