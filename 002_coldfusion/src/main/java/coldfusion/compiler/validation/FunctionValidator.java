/*
 * Checks calls to built-in functions against the public methods of CFPage, which are found by
 * reflection once when the class loads. Each upper-cased method name gets one shared validator
 * that holds its known argument counts and, for each count, the parameter types. Callers get a
 * validator from create and then check that the function exists, its argument count and its
 * argument values.
 */
package coldfusion.compiler.validation;

import coldfusion.runtime.CFPage;
import coldfusion.runtime.Cast;
import coldfusion.runtime.Closure;
import coldfusion.runtime.UDFMethod;
import coldfusion.util.FastHashtable;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

public final class FunctionValidator {

	private CFFuncParamInfo paramInfo;

	private FastHashtable metaInfo;

	private String funcName;

	private static final Class closure_clazz = Closure.class;

	private static final Map functionTable;

	static {
		functionTable = new HashMap();

		try {
			// getMethods includes inherited public methods. Overloads of one name share a
			// validator and are marked as overloaded.
			Method[] methods = CFPage.class.getMethods();

			for (int i = 0; i < methods.length; i++) {
				String methodName = methods[i].getName().toUpperCase();
				int paramCount = methods[i].getParameterTypes().length;
				FunctionValidator validator = (FunctionValidator) functionTable.get(methodName);

				if (validator == null) {
					validator = new FunctionValidator();
					validator.funcName = methodName;
					validator.metaInfo = new FastHashtable();
					functionTable.put(methodName, validator);
				}

				if (validator.paramInfo == null) {
					validator.paramInfo = new CFFuncParamInfo(paramCount);
				} else {
					validator.paramInfo.registerParamCount(paramCount);
					validator.paramInfo.setOverLoaded(true);
				}

				// Types are keyed by name plus count, so a two-parameter FOO is stored under
				// "FOO2".
				validator.metaInfo.put(methodName + paramCount, methods[i].getParameterTypes());
			}
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	public static FunctionValidator create(String funcName) {
		// Returns null for a name that has no public CFPage method.
		return (FunctionValidator) functionTable.get(funcName.toUpperCase());
	}

	private FunctionValidator() {
	}

	public void checkFuncExists() {
		if (paramInfo == null)
			throw new FunctionNotFoundException(funcName);
	}

	public void checkArgCount(int argCount, boolean isVaradic) {
		// For example, take a name registered only with two parameters and called with three. It
		// is not overloaded, so the mismatch reports the maximum count, 2.
		if (metaInfo.get(funcName + argCount) == null) {
			if (isVaradic)
				throw new FunctionArgMismatchExceptionVaradic(funcName);
			if (!paramInfo.isOverLoaded())
				throw new FunctionArgMismatchException(funcName, paramInfo.getMaxParamCount());
			else
				throw new OptionalArgMismatchException(funcName, paramInfo.getMinParamCount(), paramInfo.getMaxParamCount());
		}
	}

	public void checkArgument(int argCount, int argIndex, Object argValue) {

		Class[] paramTypes = (Class[]) metaInfo.get(funcName + argCount);
		if (paramTypes == null)
			return;
		Class reqType = paramTypes[argIndex - 1];
		// isAssignableFrom here is true when the required type is the value's own class or a
		// subtype of it. Object and String parameters accept any value.
		if (reqType == Object.class || reqType == String.class || argValue.getClass().isAssignableFrom(reqType))
			return;

		if (reqType == UDFMethod.class)
			return;

		try {
			// Use Cast class to perform the check.
			Cast._cast(argValue, reqType);
		} catch (Exception ex) {
			throw new IllegalFuncArgumentException(funcName, argValue.toString(), argIndex, reqType);
		}
	}
}
