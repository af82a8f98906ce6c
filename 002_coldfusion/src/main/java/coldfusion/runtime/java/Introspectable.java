/*
 * How CFML code gets at a Java class: its public fields by name, and the method or constructor
 * that a call means, chosen from the actual argument values. Each lookup comes in a Java-rules
 * form and a CFML-rules form. A failed lookup throws MethodSelectionException, whose count
 * separates no match from several.
 */
package coldfusion.runtime.java;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Enumeration;

/**
 * What CFML needs to know of a Java class to use its objects: its public fields, and the method
 * or constructor that a call with given argument values means, by Java rules or by CFML
 * conversion rules.
 */
public interface Introspectable {
    Field getField(String fieldname);

    Enumeration getFieldNames();

    Method findMethod(String methodName, Object[] args) throws MethodSelectionException;

    Method findMethodUsingCFMLRules(String methodName, Object[] args) throws MethodSelectionException;

    Constructor findConstructor(Object[] args) throws MethodSelectionException;

    Constructor findConstructorUsingCFMLRules(Object[] args) throws MethodSelectionException;

    ArrayList getMethodList(String methodName);
}
