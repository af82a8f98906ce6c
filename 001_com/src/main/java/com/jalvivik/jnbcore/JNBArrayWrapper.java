/*
 * Pairs an array object with its element-holding type, recorded as a Class and as a type-name
 * string.
 */
package com.jalvivik.jnbcore;

/**
 * @qtp include
 */
public class JNBArrayWrapper {
    private Class m_arrayType;
    private String m_arrayTypeStr;
    private Object m_array;

    public Class getArrayType() {
	return m_arrayType;
    }

    public Object getArray() {
	return m_array;
    }

    public String getArrayTypeStr() {
        return m_arrayTypeStr;
    }

    public JNBArrayWrapper(Class arrayType, Object array) {
	m_arrayType = arrayType;
	// Class.getName gives the JVM array form, e.g. int[].class yields "[I".
	m_arrayTypeStr = arrayType.getName();
	m_array = array;
    }

    /**
     * This form leaves m_arrayType null, so getArrayType returns null and only the string names
     * the type.
     */
    public JNBArrayWrapper(String arrayTypeStr, Object array) {
	m_arrayTypeStr = arrayTypeStr;
	m_array = array;
    }
}
