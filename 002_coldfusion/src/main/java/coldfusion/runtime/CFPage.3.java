package coldfusion.runtime;
import coldfusion.compiler.ExprClassLoader;
import coldfusion.compiler.ParseException;
import coldfusion.compiler.PrecisionEvalExprClassLoader;
import coldfusion.runtime.locale.CFLocale;
import coldfusion.runtime.locale.CFLocaleMgr;
import coldfusion.runtime.locale.CFLocaleMgrException;
import coldfusion.server.NumberFormatter;
import coldfusion.util.DateUtils;
import coldfusion.util.RB;
import java.math.BigDecimal;
import java.security.SecureRandom;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

public abstract class CFPage extends CfJspPage {
	private static CFLocaleMgr cfLocaleMgr;

	static public class InvalidNumberFormatException extends ExpressionException {
		public double argValue;
		InvalidNumberFormatException(double argValue) {
			this.argValue = argValue;
		}
    }

	static public class InvalidArgumentException extends ExpressionException {
		public String functionName;
		public int argValue;
		public int num;
		public int low;
		public int high;
		/**
		 * num is the position of the bad argument, as callers here pass it (2 for a shift count).
		 * low and high are the inclusive bounds it had to meet.
		 */
		InvalidArgumentException(String functionName, int num, int argValue, int low, int high) {
			this.functionName = functionName;
			this.num = num;
			this.argValue = argValue;
			this.low = low;
			this.high = high;
		}
    }

	/**
	 * This is raised when the sort criterion is neither a type string nor a function.
	 */
	static public class InvalidSortingCriteriaException extends ApplicationException {
		private static final long serialVersionUID = 1L;
    }

    public final String LSNumberFormat(Object value, String mask) {
        return LSNumberFormat(value, mask, null);
    }

    public final String LSNumberFormat(Object value, String mask, String locale) {
        // A null locale falls back to the page's current locale, as in LSIsNumeric.
        CFLocale cflocale = cfLocaleMgr.getCFLocale(locale != null ? locale : GetLocale());
		double number = formattableDouble(value);

		// Any formatting failure, such as a mask the locale cannot apply, yields an empty string
		// rather than an error.
		try {
			return cflocale.FormatNumber(number, mask);
		}
		catch (Exception e) {
			return "";
		}

    }

    public final String LSNumberFormat(Object value) {
        Locale loc = GetLocaleObj();
        return NumberFormatter.format(value, loc);
    }

    public final double LSParseNumber(String NumberAsString) throws CFLocaleMgrException {
        String cfstring = GetLocale();
        CFLocale cflocale = cfLocaleMgr.getCFLocale(cfstring);
        return cflocale.ParseNumber(NumberAsString);
    }

    public final double LSParseNumber(String NumberAsString, String locale)
            throws CFLocaleMgrException {
        CFLocale cflocale = cfLocaleMgr.getCFLocale(locale);
        return cflocale.ParseNumber(NumberAsString);
    }

    public final boolean LSIsNumeric(Object NumberAsString) {
        return LSIsNumeric(NumberAsString, null);
    }

    public final boolean LSIsNumeric(Object NumberAsString, String locale) {
        if(locale == null)
            locale = GetLocale();
        return NumberFormatter.isNumeric(NumberAsString, locale);
    }

    public final Map GetTimeZoneInfo() {
        return DateUtils.getTimeZoneInfo();
    }

    public final String NumberFormat(Object value, String mask) {
		return NumberFormatter.format(formattableDouble(value), mask);
	}

	/**
	 * An empty-string value formats as 0 instead of failing the numeric cast.
	 */
	private double formattableDouble(Object value) {
		if (Cast._String(value).length() == 0)
			return 0;

		return Cast._double(value);
	}

	/**
	 * An empty string becomes 0 here as well, in BigDecimal form.
	 */
	private BigDecimal formattableBigDecimal(Object value) {
	    if(Cast._String(value).length() == 0)
	        return new BigDecimal(0);

	    return Cast._BigDecimal(value);
	}

	public final String NumberFormat(Object value) {
		return NumberFormatter.format(value);
	}

    public final Object IIf(boolean condition, String expr1, String expr2) throws ParseException {
        // Only the chosen expression is parsed and evaluated. A syntax error in the other one is
        // never raised.
        return (condition) ? Evaluate(expr1) : Evaluate(expr2);
    }

    public final Object Evaluate(String expr) throws ParseException {
        return ExprClassLoader.evaluate(expr, this);
    }
    
    public final Object PrecisionEvaluate(String expr) throws ParseException {
        return PrecisionEvalExprClassLoader.evaluate(expr, this);
    }
    
    /**
     * The expressions run in array order, and only the last result is returned; effects of earlier
     * ones remain. An empty array returns null.
     */
    public final Object evaluateVaradic(String[] args) throws ParseException {
        Object result = null;
        for(int i = 0; i < args.length; i++) {
            result = Evaluate(args[i]);
        }
        return result;
    }
    
    public final Object precisionEvaluateVaradic(String[] args) throws ParseException {
        Object result = null;
        for(int i = 0; i < args.length; i++) {
            result = PrecisionEvaluate(args[i]);
        }
        return result;
    }

    /**
     * The shorter list overloads default to a comma delimiter. Where an empty-field flag exists,
     * it defaults to false, so empty fields are skipped.
     */
    public static String ListAppend(String s, String val) {
        return ListFunc.ListAppend(s, val, ",");
    }

    public static String ListAppend(String s, String val, String delim) {
        return ListFunc.ListAppend(s, val, delim);
    }

    public static String ListChangeDelims(String s, String delim) {
        return ListFunc.ListChangeDelims(s, delim);
    }

    public static String ListChangeDelims(String s, String newd, String oldd) {
        return ListFunc.ListChangeDelims(s, newd, oldd, false);
    }

    public static String ListChangeDelims(String s, String newd, String oldd, boolean includeEmptyFields) {
        return ListFunc.ListChangeDelims(s, newd, oldd, includeEmptyFields);
    }

    public static int ListContains(String s, String subs) {
        return ListFunc.ListContains(s, subs, ",", false);
    }

    public static int ListContains(String s, String subs, String d) {
        return ListFunc.ListContains(s, subs, d, false);
    }

    public static int ListContains(String s, String subs, String d, boolean includeEmptyFields) {
        return ListFunc.ListContains(s, subs, d, includeEmptyFields);
    }

    public static int ListContainsNoCase(String s, String subs) {
        return ListFunc.ListContainsNoCase(s, subs, ",", false);
    }

    public static int ListContainsNoCase(String s, String subs, String d) {
        return ListFunc.ListContainsNoCase(s, subs, d, false);
    }

    public static int ListContainsNoCase(String s, String subs, String d, boolean includeEmptyFields) {
        return ListFunc.ListContainsNoCase(s, subs, d, includeEmptyFields);
    }

    public static String ListDeleteAt(String list, int pos) {
        return ListFunc.ListDeleteAt(list, pos, ",", false);
    }

    public static String ListDeleteAt(String s, int pos, String d) {
        return ListFunc.ListDeleteAt(s, pos, d, false);
    }

    public static String ListDeleteAt(String s, int pos, String d, boolean includeEmptyFields) {
        return ListFunc.ListDeleteAt(s, pos, d, includeEmptyFields);
    }

    public static int ListFind(String s, String val) {
        return ListFunc.ListFind(s, val, ",", false);
    }

    public static int ListFind(String s, String val, String d) {
        return ListFunc.ListFind(s, val, d, false);
    }

    public static int ListFind(String s, String val, String d, boolean includeEmptyFields) {
        return ListFunc.ListFind(s, val, d, includeEmptyFields);
    }

    public static int ListFindNoCase(String s, String val) {
        return ListFunc.ListFindNoCase(s, val, ",", false);
    }

    public static int ListFindNoCase(String s, String val, String d) {
        return ListFunc.ListFindNoCase(s, val, d, false);
    }

    public static int ListFindNoCase(String s, String val, String d, boolean includeEmptyFields) {
        return ListFunc.ListFindNoCase(s, val, d, includeEmptyFields);
    }

    public static String ListFirst(String s) {
        return ListFunc.ListFirst(s, ",", false);
    }

    public static String ListFirst(String s, String delim) {
        return ListFunc.ListFirst(s, delim, false);
    }

    public static String ListFirst(String s, String delim, boolean includeEmptyFields) {
        return ListFunc.ListFirst(s, delim, includeEmptyFields);
    }

    public static String ListGetAt(String s, int p) {
        return ListFunc.ListGetAt(s, p, ",", false);
    }

    public static String ListGetAt(String s, int p, String delim) {
        return ListFunc.ListGetAt(s, p, delim, false);
    }

    public static String ListGetAt(String s, int p, String delim, boolean includeEmptyFields) {
        return ListFunc.ListGetAt(s, p, delim, includeEmptyFields);
    }

    public static String ListInsertAt(String s, int p, String val) {
        return ListFunc.ListInsertAt(s, p, val, ",", false);
    }

    public static String ListInsertAt(String s, int p, String val, String d) {
        return ListFunc.ListInsertAt(s, p, val, d, false);
    }

    public static String ListInsertAt(String s, int p, String val, String d, boolean includeEmptyFields) {
        return ListFunc.ListInsertAt(s, p, val, d, includeEmptyFields);
    }

    public static String ListLast(String s) {
        return ListFunc.ListLast(s, ",", false);
    }

    public static String ListLast(String s, String delim) {
        return ListFunc.ListLast(s, delim, false);
    }

    public static String ListLast(String s, String delim, boolean includeEmptyFields) {
        return ListFunc.ListLast(s, delim, includeEmptyFields);
    }

    public static int ListLen(String s) {
        return ListFunc.ListLen(s, ",");
    }

    public static int ListLen(String s, String delim) {
        return ListFunc.ListLen(s, delim);
    }

    public static int ListLen(String s, String delim, boolean includeEmptyFields) {
        return ListFunc.ListLen(s, delim, includeEmptyFields, false);
    }

    public static String ListPrepend(String s, String val) {
        return ListFunc.ListPrepend(s, val, ",");
    }

    public static String ListPrepend(String s, String val, String delim) {
        return ListFunc.ListPrepend(s, val, delim);
    }

    public static String ListRest(String s) {
        return ListFunc.ListRest(s, ",", false);
    }

    public static String ListRest(String s, String delim) {
        return ListFunc.ListRest(s, delim, false);
    }

    public static String ListRest(String s, String delim, boolean includeEmptyFields) {
        return ListFunc.ListRest(s, delim, includeEmptyFields);
    }

	public static String ListSetAt(String list, int position, String value) {
		return ListFunc.ListSetAt(list, position, value, ",", false);
	}

    public static String ListSetAt(String list, int position, String value, String delimeters) {
		return ListFunc.ListSetAt(list, position, value, delimeters, false);
	}

	public static String ListSetAt(String list, int position, String value, String delimeters, boolean includeEmptyValues) {
		return ListFunc.ListSetAt(list, position, value, delimeters, includeEmptyValues);
	}

    public static void ListEach(String s, UDFMethod function) {
        ListEach(s, function, ",", false);
    }

    public static void ListEach(String s, UDFMethod function, String delim) {
        ListEach(s, function, delim, false);
    }

    public static void ListEach(String s, UDFMethod function, String delim, boolean includeEmptyFields) {
        ListFunc.ListEach(s, function, delim, includeEmptyFields);
    }
    
    public static List ListToArray(String s) {
        return ListFunc.ListToArray(s, ",");
    }
    
    public static List ListToArray(String s, String delim) {
        return ListFunc.ListToArray(s, delim);
    }

    public static List ListToArray(String s, String delim, boolean includeEmptyFields) {
        return ListFunc.ListToArray(s, delim, includeEmptyFields);
    }

    public static List ListToArray(String s, String delim, boolean includeEmptyFields, boolean isMultiCharDelimiter) {
        return ListFunc.ListToArray(s, delim, includeEmptyFields, isMultiCharDelimiter);
    }

    private static String ListTrim(String s) {
        return ListFunc.ListTrim(s, ",");
    }

    private static String ListTrim(String s, String delim) {
        return ListFunc.ListTrim(s, delim);
    }
    
    public static String ListSort(String list, String type, String order, String delimiter) {
        return ListSort(list, type, order, delimiter, false, false);
    }

    public static String ListSort(String list, String type, String order, String delimiter, boolean includeEmptyField) {
        return ListFunc.ListSort(list, type, order, delimiter, includeEmptyField, false);
    }

    public static String ListSort(String list, String type, String order, String delimiter, boolean includeEmptyField, boolean localeSensitive) {
        return ListFunc.ListSort(list, type, order, delimiter, includeEmptyField, localeSensitive);
    }

    /**
     * A string is taken as the sort type, with ascending order and a comma delimiter. A UDFMethod
     * is used as the comparator. Anything else is rejected.
     */
    public static String ListSort(String list, Object typeOrSortFunc) {
        if (typeOrSortFunc instanceof String)
            return ListSort(list, (String) typeOrSortFunc, "asc", ",", false, false);
        else if (typeOrSortFunc instanceof UDFMethod)
            return ListFunc.ListSort(list, (UDFMethod) typeOrSortFunc, ",", false);
        else
            throw new InvalidSortingCriteriaException();
    }

    /**
     * The third argument is the sort order when a type is given, and the delimiter when a function
     * is given.
     */
    public static String ListSort(String list, Object typeOrSortFunc, String OrderOrDelimiter) {
        if (typeOrSortFunc instanceof String)
            return ListSort(list, (String) typeOrSortFunc, OrderOrDelimiter, ",", false, false);
        else if (typeOrSortFunc instanceof UDFMethod)
            return ListFunc.ListSort(list, (UDFMethod) typeOrSortFunc, OrderOrDelimiter, false);
        else
            throw new InvalidSortingCriteriaException();
    }
    
    public static int ListValueCount(String list, String value, String delimiters) {
        return ListFunc.ListValueCount(list, value, delimiters);
    }

    public static int ListValueCount(String list, String value) {
        return ListFunc.ListValueCount(list, value, ",");
    }

    public static int ListValueCountNoCase(String list, String value, String delimiters) {
        return ListFunc.ListValueCountNoCase(list, value, delimiters);
    }

    public static int ListValueCountNoCase(String list, String value) {
        return ListFunc.ListValueCountNoCase(list, value, ",");
    }

    public static String ListQualify(String list, String qualifier, String delim, String elements) {
        return ListFunc.ListQualify(list, qualifier, delim, elements, false);
    }

    public static String ListQualify(String list, String qualifier, String delim) {
        // When no elements argument is given, every element is qualified.
        return ListFunc.ListQualify(list, qualifier, delim, "ALL", false);
    }

    public static String ListQualify(String list, String qualifier) {
        return ListFunc.ListQualify(list, qualifier, ",", "ALL", false);
    }

    public static String ListQualify(String list, String qualifier, String delim, String elements, boolean includeEmpptyFields) {
        return ListFunc.ListQualify(list, qualifier, delim, elements, includeEmpptyFields);
    }

    public static String ListRemoveDuplicates(String list, String delim, boolean caseInsensitive) {
        return ListFunc.ListRemoveDuplicates(list, delim, caseInsensitive);
    }

    public static String ListRemoveDuplicates(String list, String delim) {
        return ListFunc.ListRemoveDuplicates(list, delim, false);
    }

    public static String ListRemoveDuplicates(String list) {
        return ListFunc.ListRemoveDuplicates(list, ",", false);
    }

    public static String ArrayToList(List a) {
        return ArrayUtil.ArrayToList(a, ",");
    }

    public static String ArrayToList(List a, String delimiter) {
        return ArrayUtil.ArrayToList(a, delimiter);
    }

    /**
     * Zero and negatives are rejected. NaN compares false against 0, so it gets through, and
     * Math.log then returns NaN.
     */
    private static void validatePositive(double num) {
    	if (num <= 0)
    		throw new InvalidNumberFormatException(num);
    }

    public static double Log10(double num) {
    	validatePositive(num);
        // The constant is 1 / ln(10), which turns a natural log into a base-10 log. Log10(100) =
        // 0.4343 * 4.6052 = 2.
        return 0.4342944819032518D * Math.log(num);
    }

    public static double Log(double num) {
    	validatePositive(num);
    	return Math.log(num);
    }

    public static double Abs(double num) {
        return java.lang.Math.abs(num);
    }

    public static Long Ceiling(double num) {
        return Long.valueOf((long) java.lang.Math.ceil(num));
    }

    public static int DecrementValue(int num) {
        // int arithmetic wraps, so Integer.MIN_VALUE minus 1 is Integer.MAX_VALUE. The same holds
        // in reverse for IncrementValue.
        return num - 1;
    }

    public static int IncrementValue(int num) {
        return num + 1;
    }

    public static double Atn(double num) {
        return java.lang.Math.atan(num);
    }

    public static double Cos(double num) {
        return java.lang.Math.cos(num);
    }

    public static double Sin(double num) {
        return java.lang.Math.sin(num);
    }

    public static double Tan(double num) {
        return java.lang.Math.tan(num);
    }

    public static double Sqr(double num) {
    	// NaN fails this test and so raises the argument error. -0.0 passes and gives -0.0.
    	if (num >= 0)
    		return java.lang.Math.sqrt(num);
    	else
    		throw new InvalidFunctionArgException("Sqr", 1, Double.toString(num), RB.getString(CFPage.class, "CFPage.NonNegRealNumber"));
    }

    public static double Exp(double num) {
        return java.lang.Math.exp(num);
    }

    public static int Sgn(double n) {
        // NaN is neither equal to nor less than 0, so it yields +1.
        return (n == 0D) ? 0 : (n < 0D) ? -1 : +1;
    }

    public static double Round(double num) {
        // Math.round sends halves toward positive infinity: 2.5 gives 3, and -2.5 gives -2. The
        // long result is widened back to double.
        return java.lang.Math.round(num);
    }

    public static double Pi() {
        // This literal is the nearest double to pi, the same value as Math.PI.
        return 3.1415926535897931D;
    }

    public static double Min(double n1, double n2) {
    	// If either argument is NaN the comparison is false, and the second argument is returned.
    	return (n1 < n2) ? n1 : n2;
    }

    public static double Max(double n1, double n2) {
    	return (n1 > n2) ? n1 : n2;
    }

    public static double ACos(double num) {
        // NaN fails both bound checks and reaches Math.acos, which returns NaN.
        if(num < -1 || num > 1) {
            int min = -1;
            int max = 1;
    		throw new IllegalNumRangeException(num, min, max);
    	}

        return java.lang.Math.acos(num);
    }

    public static double ASin(double num) {
    	if(num < -1 || num > 1) {
            int min = -1;
            int max = 1;
    		throw new IllegalNumRangeException(num, min, max);
    	}

        return java.lang.Math.asin(num);
    }

    public static Long Int(double num) {
        // The long cast saturates at the Long bounds, and NaN becomes 0.
        return Long.valueOf((long) java.lang.Math.floor(num));
    }

    public static Long Floor(double num) {
        return Long.valueOf((long) java.lang.Math.floor(num));
    }

    public static double Fix(double n) {
        // This truncates toward zero: Fix(1.7) is 1 and Fix(-1.7) is -1. Int and Floor differ
        // here, since Int(-1.7) is -2.
        return (n == 0D) ? 0D : (n < 0D) ? java.lang.Math.ceil(n) : java.lang.Math.floor(n);
    }

    public static int BitAnd(int a, int b) {
        return a & b;
    }

    public static int BitOr(int i1, int i2) {
        return i1 | i2;
    }

    public static int BitXor(int i1, int i2) {
        return i1 ^ i2;
    }

    public static int BitNot(int b) {
        return ~b;
    }

    public static int BitSHLN(int num, int i) {
    	// Java reduces the shift count modulo 32, so a count outside 0..31 would quietly shift by
    	// a different amount. Such counts are rejected.
    	if(i > 31 || i < 0) {
    		throw new InvalidArgumentException("BitSHLN", 2, i, 0, 31);
    	}

        return num << i;
    }

    public static int BitSHRN(int num, int i) {
    	if(i > 31 || i < 0) {
    		throw new InvalidArgumentException("BitSHRN", 2, i, 0, 31);
    	}

        //num >>> 32 is same as num. Let's not support that.
        return num >>> i;
    }

    public static int BitMaskClear(int num, int start, int len) {
        if(start > 31 || start < 0) {
    		throw new InvalidArgumentException("BitMaskClear", 2, start, 0, 31);
    	}
        // len is capped at 31 because Java uses only the low five bits of a shift count. 1 << 32
        // is 1, so a 32-bit field mask would come out as 0 instead of all ones.
        if(len > 31 || len < 0) {
    		throw new InvalidArgumentException("BitMaskClear", 3, len, 0, 31);
    	}

        // This clears len bits starting at bit start. For num = 0xFF, start = 4, len = 2 the field
        // mask is 0x3 << 4 = 0x30, so the result is 0xCF. With len = 0 the mask is 0 and num comes
        // back unchanged.
        return num & ~ (((1 << len) - 1) << start);
    }

    public static int BitMaskRead(int num, int start, int len) {
        int mask;

        if(start > 31 || start < 0) {
    		throw new InvalidArgumentException("BitMaskRead", 2, start, 0, 31);
    	}
        if(len > 31 || len < 0) {
    		throw new InvalidArgumentException("BitMaskRead", 3, len, 0, 31);
    	}

        mask = (1 << len) - 1;

        // The arithmetic shift copies the sign bit down, but the len-bit mask removes those
        // copies. For num = 0xF0, start = 4, len = 4 the result is 0xF.
        return (num >> start) & mask;
    }

    public static int BitMaskSet(int num, int mask, int start, int len) {
        int clear_mask;

        if(start > 31 || start < 0) {
    		throw new InvalidArgumentException("BitMaskSet", 3, start, 0, 31);
    	}
        if(len > 31 || len < 0) {
    		throw new InvalidArgumentException("BitMaskSet", 4, len, 0, 31);
    	}

        // This covers the target field only; the bits of num outside it are kept as they are.
        clear_mask = ((1 << len) - 1) << start;

        // The mask is trimmed to len bits so it cannot spill outside the field. For num = 0, mask
        // = 0xFF, start = 4, len = 4 it becomes 0xF, and the result is 0xF0.
        mask &= ((1 << len) - 1);
        return (num & ~clear_mask) | (mask << start);
    }

    /**
     * Without a page context, every call builds a new time-seeded generator. A seed set by
     * Randomize then does not carry over to later Rand calls.
     */
    private Random getRandGen() {
		if (pageContext != null)
			return pageContext.getRandomNumberGenerator();
		else
			return new Random(System.currentTimeMillis());
	}
    
    private SecureRandom getRandGen(String algorithm) {
    	return SecureRandomGenerator.getRandomNumberGenerator(algorithm);
    }

    public final double Rand() {
        return Rand("CFMX_COMPAT");
    }
    
    /**
     * The algorithm name is matched without regard to case. Any name other than CFMX_COMPAT goes
     * to a SecureRandom for that algorithm.
     */
    public final double Rand(String algorithm) {        
        if (algorithm.equalsIgnoreCase("CFMX_COMPAT"))
            return getRandGen().nextDouble();
        else
            return getRandGen(algorithm).nextDouble();
    }

    public final double Randomize(int num) {
    	return Randomize(num, "CFMX_COMPAT"); 
    }
    
    public final double Randomize(int num, String algorithm) {
        if(algorithm.equalsIgnoreCase("CFMX_COMPAT")) {
            Random _rand = getRandGen();
            _rand.setSeed(num);
            return _rand.nextDouble();
        }
        
        // For named algorithms, a new generator seeded with num is built on each call, and one
        // value is drawn from it.
        SecureRandom random = SecureRandomGenerator.getRandomNumberGenerator(algorithm, num);
        return random.nextDouble();
    }

    public final int RandRange(int r1, int r2) {
		return RandRange(r1, r2, "CFMX_COMPAT");
	}

    public final int RandRange(int r1, int r2, String algorithm) {
    	double d;

        if(algorithm.equalsIgnoreCase("CFMX_COMPAT")) {
    	    d = getRandGen().nextDouble();
        }
        else {
            SecureRandom random = getRandGen(algorithm);
            d = random.nextDouble();
        }

		// Swapping the bounds lets callers pass them in either order. RandRange(5, 3) draws from
		// the same 3..5 range as RandRange(3, 5).
		if (r1 > r2) {
			int tmp = r2;
			r2 = r1;
			r1 = tmp;
		}

		// d lies in [0, 1), so d * (span + 1) lies in [0, span + 1) and the cast drops the
		// fraction, giving every value from r1 to r2 inclusive. For r1 = 3 and r2 = 5: 3 + d * 3
		// lies in [3, 6), which truncates to 3, 4 or 5.
		int tmp = (int)(r1 + d * ((r2 - r1) + 1));
		return tmp;
    }

    public static int Asc(String str) {
        // This returns the first UTF-16 code unit. For a character outside the Basic Multilingual
        // Plane, that is the high surrogate. An empty string gives 0.
        return (str.length() == 0) ? 0 : (int)str.charAt(0);
    }

    /**
     * Code 0 maps to the empty string. The (char) cast keeps only the low 16 bits, so 65601 gives
     * "A" (65601 - 65536 = 65).
     */
    public static String Chr(int c) {
        if (c == 0)
            return "";
        else if (c < 0)
            throw new InvalidFunctionArgException("Chr", 1, c, RB.getString(CFPage.class, "CFPage.NonNegInteger"));
        else if (c == 10)
            return "\n";
        else if (c == 13)
            return "\r";
        else
            return String.valueOf((char)c);
    }

    public static String CJustify(String str, int len) {
    	return StringFunc.Cjustify(str, len);
        }

    public static String LJustify(String str, int len) {
    	return StringFunc.Ljustify(str, len);
        }

    public static String RJustify(String str, int len) {
        return StringFunc.Rjustify(str, len);
    }

    public static int Compare(String s1, String s2) {
    	return StringFunc.compare(s1, s2, false);
    }

    public static int CompareNoCase(String s1, String s2) {
    	return StringFunc.compare(s1, s2, true);
    }

    /**
     * These underscore forms take the searched string first and the substring second. They swap
     * the pair back into Find's order.
     */
    public static int _find(String str, String sub, int start) {
    	return Find(sub, str, start);
    }

    public static int _find(String str, String sub) {
    	return Find(sub, str);
    }

    public static int _findNoCase(String str, String sub) {
    	return FindNoCase(sub, str, 1);
    }

    public static int _findNoCase(String str, String sub, int start) {
    	return FindNoCase(sub, str, start);
    }

    public static int _findOneOf(String str, String set) {
    	return FindOneOf(set, str, 1);
    }

    public static int _findOneOf(String str, String set, int start) {
    	return FindOneOf(set, str, start);
    }

    public static String _insert(String str, String sub, int pos) {
    	return Insert(sub, str, pos);
    }

    public static int Find(String sub, String str) {
        return StringFunc.Find(sub, str, 1);
    }

    public static int Find(String sub, String str, int start) {
    	return StringFunc.Find(sub, str, start);
    }

    public static int FindNoCase(String sub, String str) {
    	return StringFunc.FindNoCase(sub, str, 1);
    }

    public static int FindNoCase(String sub, String str, int start) {
    	return StringFunc.FindNoCase(sub, str, start);
    }

}
