package coldfusion.runtime;
import coldfusion.compiler.ExprClassLoader;
import coldfusion.compiler.Token;
import coldfusion.compiler.UndottedCFMLLexer;
import coldfusion.compiler.validation.IllegalFuncArgumentException;
import coldfusion.print.PrinterInfo;
import coldfusion.security.ESAPIUtils;
import coldfusion.server.StringFormatter;
import coldfusion.tagext.io.FileUtils;
import coldfusion.util.FastHashtable;
import coldfusion.util.RB;
import coldfusion.util.URLDecoder;
import coldfusion.util.URLEncoder;
import coldfusion.util.UUIDUtils;
import coldfusion.util.Utils;
import coldfusion.xml.XmlNodeMap;
import coldfusion.xml.XmlUnsupportedFunctionException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.text.DecimalFormat;
import java.util.Map;
import java.util.Vector;

import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.JspWriter;

public abstract class CFPage extends CfJspPage {

    private static Map functionList;
    private static DecimalFormat decimalFormatter;

    /** thrown when an invalid radix is provided to FormatBaseN */
    public static class InvalidRadixException extends ExpressionException {
        public String funcName;
        public int radix;

        InvalidRadixException(String funcName, int radix) {
            this.funcName = funcName;
            this.radix = radix;
        }
    }

    /** thrown when the number passed in to InputBaseN is invalid for the
     *  given radix. */
    public static class InvalidBaseNumberException extends ExpressionException {
        public String funcName;
        public String argValue;
        public int radix;

        InvalidBaseNumberException(String argValue, int radix) {
            this.argValue = argValue;
            this.radix = radix;
        }
    }

    public static class InvalidEncodingUsageException extends ExpressionException {
        public String funcName;

        InvalidEncodingUsageException(String funcName) {
            this.funcName = funcName;
        }
    }

    public static class InvalidSortingCriteriaException extends ApplicationException {
    	private static final long serialVersionUID = 1L;
    }


    public final Object DirectoryList(String path, boolean recurse) {
        // The permission check comes first. Then verifyFile sees the path as given, and only after
        // that is it resolved to a full path. The other directory functions keep this order.
        getSecurityService().checkPermission(coldfusion.security.SecurityManager.DIR_LIST);
        FileUtils.verifyFile(path);
        path = Utils.getFileFullPath(path, pageContext);
        return FileUtils.listFiles(path, recurse, "path", null, null);
    }

    public final Object DirectoryList(String path, boolean recurse,
            String resultType) {
        getSecurityService().checkPermission(coldfusion.security.SecurityManager.DIR_LIST);
        FileUtils.verifyFile(path);
        path = Utils.getFileFullPath(path, pageContext);
        return FileUtils.listFiles(path, recurse, resultType, null, null);
    }

    public final Object DirectoryList(String path, boolean recurse,
            String resultType, Object filter) {
        getSecurityService().checkPermission(coldfusion.security.SecurityManager.DIR_LIST);
        FileUtils.verifyFile(path);
        path = Utils.getFileFullPath(path, pageContext);
        return FileUtils.listFiles(path, recurse, resultType, filter, null);
    }

    public final Object DirectoryList(String path, boolean recurse,
            String resultType, Object filter, String sort) {
        getSecurityService().checkPermission(coldfusion.security.SecurityManager.DIR_LIST);
        FileUtils.verifyFile(path);
        path = Utils.getFileFullPath(path, pageContext);
        return FileUtils.listFiles(path, recurse, resultType, filter, sort);
    }

    public final Object DirectoryList(String path, boolean recurse,
            String resultType, Object filter, String sort, String type) {
    	getSecurityService().checkPermission(coldfusion.security.SecurityManager.DIR_LIST);
        FileUtils.verifyFile(path);
        path = Utils.getFileFullPath(path, pageContext);
        return FileUtils.listFiles(path, recurse, resultType, filter, sort,
                type);
    }

    public final void DirectoryDelete(String path) {
        DirectoryDelete(path, false);
    }

    public final void DirectoryDelete(String path, boolean recurse) {
        getSecurityService().checkPermission(coldfusion.security.SecurityManager.DIR_DELETE);
        FileUtils.verifyFile(path);
        path = Utils.getFileFullPath(path, pageContext);
        FileUtils.deleteDirectory(path, recurse);
    }

    public final void DirectoryRename(String path, String newPath) {
    	getSecurityService().checkPermission(
                coldfusion.security.SecurityManager.DIR_RENAME);
        // Both paths are verified before either is resolved.
        FileUtils.verifyFile(path);
        FileUtils.verifyFile(newPath);
        path = Utils.getFileFullPath(path, pageContext);
        newPath = Utils.getFileFullPath(newPath, pageContext);
        FileUtils.renameDirectory(path, newPath);
    }

    public final String ExpandPath(String path) {
        return Utils.expandPath(path, pageContext);
    }

    public final String GetBaseTemplatePath() {
        return Utils.getBaseTemplatePath(pageContext);
    }

    public final String GetCurrentTemplatePath() {
        return getPagePath();
    }

    public final NeoPageContext GetPageContext() {
    	getSecurityService().checkPermission(coldfusion.security.SecurityManager.GET_PAGE_CONTEXT);
        return pageContext;
    }

    public final Struct GetPrinterInfo(String printer) {
    	getSecurityService().checkPermission(coldfusion.security.SecurityManager.GET_PRINTER_INFO);
        return PrinterInfo.getInfo(pageContext, printer);
    }

    public final Struct GetPrinterInfo() {
        // A null printer name is passed on to PrinterInfo.getInfo.
        return GetPrinterInfo(null);
    }

    public final String GetPrinterList() {
    	getSecurityService().checkPermission(coldfusion.security.SecurityManager.GET_PRINTER_INFO);
        Object[] printers = PrinterInfo.getPrinters();
        String pList = "";
        // Each entry is cast to String and appended comma-delimited. With no printers the result
        // is "".
        for (int i = 0; i < printers.length; i++) {
            pList = ListFunc.ListAppend(pList, (String) printers[i], ",");
        }
        return pList;
    }

    /**
     * Returns the context path of the current request, or "/" when the
     * request is not an HTTP request.
     */
    public final String GetContextRoot() {
        // Going through GetPageContext applies its GET_PAGE_CONTEXT permission check to this call
        // as well.
        Object req = GetPageContext().getRequest();
        if (req instanceof HttpServletRequest) {
            return ((HttpServletRequest) req).getContextPath();
        }
        return "/";
    }

    public static String GetDirectoryFromPath(String path) {
        return Utils.getDirectoryFromPath(path);
    }

    public static String GetFileFromPath(String path) {
        return Utils.getFileFromPath(path);
    }

    public final String GetTempDirectory() {
        return Utils.getTempDir(pageContext);
    }

    public final String GetTempFile(String dir, String prefix) {
        return Utils.getTempFile(pageContext, dir, prefix);
    }

    public final String GetTemplatePath() {
        // Gives the same result as GetBaseTemplatePath, but behind the TEMPLATE_PATH permission
        // check.
        getSecurityService().checkPermission(coldfusion.security.SecurityManager.TEMPLATE_PATH);
        return GetBaseTemplatePath();
    }

    public static String YesNoFormat(Object b) {
        // An empty string counts as false here instead of being passed to Cast._boolean.
        if (Cast._String(b).length() == 0) {
            return "No";
        } else {
            return Cast._boolean(b) ? "Yes" : "No";
        }
    }
    public static String BooleanFormat(Object b) {
        // Same empty-string rule as YesNoFormat.
        if (Cast._String(b).length() == 0) {
            return "false";
        } else {
            return Cast._boolean(b) ? "true" : "false";
        }
    }

    public final boolean DeleteClientVariable(String name) {
        return OtherFunc.DeleteClientVariable(pageContext, name);
    }

    public final String GetClientVariablesList() {
        return OtherFunc.GetClientVariablesList(pageContext);
    }

    /**
     * Preserves Single Quotes in a supplied string
     */
    public final String PreserveSingleQuotes(String str) {
        // The argument is a variable name looked up through findAttribute. Its value, not the
        // name, is returned as text.
        return _autoscalarize(pageContext.findAttribute(str)).toString();
    }

    /**
     * removes carriage return from a string.
     */
    public static String StripCr(String str) {
        if (str == null) {
            return str;
        }
        // Only carriage returns are removed, so "a\r\nb" becomes "a\nb". Null is returned as is.
        return str.replaceAll("[\\r]", "");
    }

    public static String ParagraphFormat(String string) {
        return StringFormatter.paragraphFormat(string);
    }

    public final String URLEncodedFormat(String str) {
        String enc = null;
        // Encodes with the response's charset. It falls back to the runtime default when there is
        // no page context, no response or no encoding.
        if (pageContext != null) {
            ServletResponse response = pageContext.getResponse();
            if (response != null) {
                enc = response.getCharacterEncoding();
            }
        }
        if (enc == null) {
            enc = RuntimeServiceImpl.getDefaultCharset();
        }
        return URLEncodedFormat(str, enc);
    }


    public static String URLEncodedFormat(String str, String charset) {
        try {
            return URLEncoder.encode(str, charset);
        } catch (IOException ex) {
            // Any IOException from the encoder, including an unknown charset, surfaces as
            // InvalidCharacterEncodingException.
            throw new Encryptor.InvalidCharacterEncodingException(ex);
        }
    }

    public static String URLDecode(String str, String charset) {
        try {
            return URLDecoder.decode(str, charset);
        } catch (IOException ex) {
            throw new Encryptor.InvalidCharacterEncodingException(ex);
        }
    }

    /**
     * Decodes urlEncodedString using the character set of the request.
     *
     * @param urlEncodedString string to be decoded
     */
    public String URLDecode(String urlEncodedString) {
        // Decodes with the request's charset, whereas URLEncodedFormat uses the response's.
        return URLDecode(urlEncodedString, getRequestCharset());
    }

    public final Array ValueArray(Object query, String colName) {
        return OtherFunc.ValueArray(query, colName, null);
    }

    public final String ValueList(String colName, String delimiter) {
        return OtherFunc.ValueList(pageContext, colName, delimiter, "");
    }

    public final String ValueList(String colName) {
        return ValueList(colName, ",");
    }

    public final String QuotedValueList(String colName, String delimiter) {
        return OtherFunc.ValueList(pageContext, colName, delimiter, "'");
    }

    public final String QuotedValueList(String colName) {
        return QuotedValueList(colName, ",");
    }

    public boolean ParameterExists(String varName) {
        return IsDefined(varName);
    }

    public static boolean IsStruct(Object variable) {
        return Struct.IsStruct(variable);
    }

    public static boolean StructAppend(Map m, Map n) {
        // Always returns true. The _structAppend variants return the resulting map instead.
        _structAppend(m, n, true);
        return true;
    }

    public static Map _structAppend(Map m, Map n) {
        return _structAppend(m, n, true);
    }

    public static boolean StructAppend(Map m, Map n, boolean overWriteFlag) {
        _structAppend(m, n, overWriteFlag);
        return true;
    }

    public static Map _structAppend(Map m, Map n, boolean overWriteFlag) {
        return Struct.StructAppend(m, n, overWriteFlag);
    }

    public final boolean StructClear(Map m) {
        return Struct.StructClear(m);
    }

    public final Map StructCopy(Map struct) throws Throwable {
        // XML node maps are refused before copying. StructFindKey, StructFindValue and StructSort
        // refuse them the same way.
        if (struct instanceof XmlNodeMap) {
        	throw new XmlUnsupportedFunctionException("StructCopy");
        }
        return Struct.StructCopy(struct);
    }

    public final int StructCount(Map m) {
        return Struct.StructCount(m);
    }

    public final boolean StructDelete(Map s, String key) {
        return StructDelete(s, key, false);
    }

    public final boolean StructDelete(Map s, String key, boolean indicateEx) {
         return Struct.StructDelete(s, key, indicateEx);
    }

    /**
     * Any exception in the cast, or a null result, counts as not convertible.
     */
    private boolean IsConvertableToMap(Object obj) {
        try {
            Object temp = Cast._Map(obj);
            if (temp == null) {
                return false;
            }
        }
        catch (Exception e) {
            return false;
        }
        return true;
    }

    /**
     * Walks a dotted or bracketed path, creating missing or mismatched containers on the way, and
     * returns the innermost one. A null or empty path is rejected before any lookup.
     */
    public final Object StructGet(String path) {
        if (path == null
                || path.length() == 0) {
            throw new InvalidPathException("StructGet", path);
        }
        Object currentContainer = null;
        // Fast path for plain identifiers. If the lookup fails and the path has no dot, an empty
        // Struct is stored under that name and returned. A failing dotted path falls through to
        // the token walk below.
        if (ExprClassLoader.isIdentifierExpr(path)) {
            try {
                return _get(path);
            }
            catch (Exception e) {
                // struct does not exist, return an empty struct
                if (path.indexOf('.') == -1) {
                    Object result = new Struct();
                    _set(path, result);
                    return result;
                }
            }
        }
        // token kinds: 130 identifier, 106 '.', 107 '[', 108 ']', 128 integer, 0 end of input
        UndottedCFMLLexer lex = new UndottedCFMLLexer(path);
        Token currentToken = lex.getNextToken();
        // first token must be a variable name
        if (currentToken.kind != 130) {
            throw new ArgumentMismatchException("StructGet", "variable name",
                    currentToken.image + " " + currentToken.kind);
        }
        // get/insert the variable into the page context
        String varName = currentToken.image;
        currentToken = lex.getNextToken();
        // we are an empty struct or array...make one on the pagecontext
        if ((currentToken.kind == 106
                || currentToken.kind == 0)
                && !(IsDefined(varName) && IsConvertableToMap(_get(varName)))) {
                currentContainer = new Struct();
                _set(varName, currentContainer);
        }
        else if (currentToken.kind == 107
                && !(IsDefined(varName) && IsArray(_get(varName)))) {
                currentContainer = new Vector();
                _set(varName, currentContainer);
        }
        else {
            // try and get the value
            currentContainer = _get(varName);
        }
        // loop and delve into our data structure
        while (currentToken.kind != 0) {
            if (currentToken.kind == 106) {
                // delve into a struct
                Map s = Cast._Map(currentContainer);
                Token structKey = lex.getNextToken();
                if (structKey.kind != 130) {
                    throw new ArgumentMismatchException("StructGet",
                            "structure key", structKey.image);
                }
                currentToken = lex.getNextToken();
                // What follows the key decides its type: '.' or end needs a struct, '[' needs an
                // array. A key holding the wrong type is overwritten.
                if (currentToken.kind == 106
                        || currentToken.kind == 0) {
                    // the key must hold a struct
                    if (!s.containsKey(structKey.image)
                            || (!IsConvertableToMap(s.get(structKey.image)))) {
                        s.put(structKey.image, new Struct());
                    }
                }
                else if (currentToken.kind == 107)
                {
                    // the key must hold an array
                    if (!s.containsKey(structKey.image)
                            || (!IsArray(s.get(structKey.image)))) {
                        s.put(structKey.image, new Array());
                    }
                }
                else {
                    // we are in trouble we did not expect anything after the
                    // struct key!
                    throw new ArgumentMismatchException("StructGet",
                            "'.' or '['", currentToken.image);
                }
                currentContainer = s.get(structKey.image);
            }
            else if (currentToken.kind == 107) {
                // delve into an array
                FastArray a = Cast._Array(currentContainer);
                Token indexToken = lex.getNextToken();
                currentToken = lex.getNextToken();
                if (currentToken.kind != 108) {
                    throw new ArgumentMismatchException("StructGet", "']'",
                            currentToken.image);
                }
                if (indexToken.kind != 128) {
                    throw new ArgumentMismatchException("StructGet", "integer",
                            indexToken.image);
                }
                // Path indexes are 1-based, so "a[3]" addresses slot 2. Digits beyond int range
                // make parseInt throw NumberFormatException.
                int index = Integer.parseInt(indexToken.image);
                index--;
                // Grows the array so the addressed slot exists. For example, size 1 with "[3]"
                // gives size 3, with null gaps.
                if (a.size() < index + 1) {
                    a.setSize(index + 1);
                }
                currentToken = lex.getNextToken();
                // the element must hold a struct or an array, depending on what follows
                if (currentToken.kind == 106
                        || currentToken.kind == 0) {
                    if (a.get(index) == null
                            || (!IsStruct(a.get(index)))) {
                        a.set(index, new Struct());
                    }
                }
                else if (currentToken.kind == 107)
                {
                    if (a.get(index) == null
                            || (!IsArray(a.get(index)))) {
                        a.set(index, new Array());
                    }
                }
                else {
                    throw new ArgumentMismatchException("StructGet",
                            "'.' or '['", currentToken.image);
                }
                currentContainer = a.get(index);
            }
            else {
                throw new ArgumentMismatchException("StructGet", "'.' or '['",
                        currentToken.image);
            }
        }
        // the last container reached is the one to return
        return currentContainer;
    }

    public final void StructEach(Map s, UDFMethod function) {
        Struct.StructEach(s, function);
    }

    public final Object StructFind(Map s, String key) {
        return Struct.StructFind(s, key);
    }

    public final Array StructFindKey(Map s, String key) {
        return StructFindKey(s, key, "ONE");
    }

    public final Array StructFindKey(Map s, String key, String scope) {
    	if (s instanceof XmlNodeMap) {
            throw new XmlUnsupportedFunctionException("StructFindKey");
        }
        return Struct.StructFindKey(s, key, scope);
    }

    public final Array StructFindValue(Map s, String val) {
        return StructFindValue(s, val, "ONE");
    }

    public final Array StructFindValue(Map s, String val, String scope) {
    	if (s instanceof XmlNodeMap) {
            throw new XmlUnsupportedFunctionException("StructFindValue");
        }
        return Struct.StructFindValue(s, val, scope);
    }

    public final boolean StructInsert(Map s, String key, Object value) {
        return StructInsert(s, key, value, false);
    }

    public final boolean StructInsert(Map s, String key, Object value,
            boolean allowOverwrite) {
         return Struct.StructInsert(s, key, value, allowOverwrite);
    }

    public final boolean StructIsEmpty(Map s) {
        return Struct.StructIsEmpty(s);
    }

    public final Array StructKeyArray(Map struct) {
        return Struct.StructKeyArray(struct);
    }

    public final boolean StructKeyExists(Map struct, String key) {
        return Struct.StructKeyExists(struct, key);
    }

    public final boolean QueryKeyExists(Object query, String key) {
        return Struct.StructKeyExists(Cast._Map(query), key);
    }

    public final boolean ExceptionKeyExists(Object neoException, String key) {
        return Struct.StructKeyExists(Cast._Map(neoException), key);
    }

    public final String StructKeyList(Map struct) {
        return Struct.StructKeyList(struct);
    }

    public final String StructKeyList(Map struct, String delimiter) {
        return Struct.StructKeyList(struct, delimiter);
    }

    public static FastHashtable StructNew() {
        return Struct.StructNew();
    }

    public static FastHashtable StructNew(String structType) {
    	// Only "ordered", in any case, is accepted. Null or any other type throws.
    	if ("ordered".equalsIgnoreCase(structType)) {
    		return StructAbstract.StructNewOrdered();
    	}
    	throw new InvalidStructTypeException(structType);
    }

    public final Array StructSort(Map struct, String sortType, String sortOrder, String path) {
        return StructSort(struct, sortType, sortOrder, path, false);
    }

    public final Array StructSort(Map struct, String sortType, String sortOrder, String path, boolean localeSensitive) {
    	if (struct instanceof XmlNodeMap)
        {
            throw new XmlUnsupportedFunctionException("StructSort");
        }
        return Struct.StructSort(struct, sortType, sortOrder, path,localeSensitive);
    }

    public final Array StructSort(Map struct, String sortType, String sortOrder) {
        return StructSort(struct, sortType, sortOrder, "");
    }

    public final Array StructSort(Map struct, Object sortTypeOrFunction) {
        // A string is a sort type with ascending order, and a UDF is used as the comparator. Any
        // other value throws.
        if (sortTypeOrFunction instanceof String) {
            return StructSort(struct, (String)sortTypeOrFunction, "asc");
        } else if (sortTypeOrFunction instanceof UDFMethod) {
            return Struct.StructSort(struct, (UDFMethod)sortTypeOrFunction);
        } else {
            throw new InvalidSortingCriteriaException();
        }
    }

    public final Array StructSort(Map struct) {
        // With no criteria the struct is sorted as "text", ascending.
        return StructSort(struct, "text");
    }

    public final boolean StructUpdate(Map struct, String key, Object value) {
         return Struct.StructUpdate(struct, key, value);
    }

    public final long GetTickCount() {
        // Returns wall-clock milliseconds, so differences can jump if the system clock is changed.
        return System.currentTimeMillis();
    }

    /**
     * Rounds to two places only when the text has exactly three digits after a dot that is not its
     * first character. For "1.235", 123.5 + 0.5 is floored to 124, giving 1.24. "1.23", "1.2345"
     * and ".235" come back unchanged.
     */
    private double roundoff(double num,String number)
  {
     double tempnum = 0;
     if(number.indexOf(".")>0)
    {
    String preCnt=number.substring(number.indexOf("."),number.length());
    int nPrec=preCnt.length()-2;
    if(nPrec == 2)
    {
        double dPow10 = Math.pow(10,nPrec);
        // Halves round away from zero for both signs.
        tempnum= num>=0 ? Math.floor(dPow10*num + 0.5) :
                         -Math.ceil(dPow10*num - 0.5);

          tempnum = tempnum / dPow10;
          return tempnum;
    }
  }

  return num;
  }

    /**
     * Prefixes a dollar sign and wraps negatives in parentheses. Null or empty input yields
     * "$0.00" without parsing.
     */
    public final String DollarFormat(String number) {
        if (number == null || number.length() == 0)
            return "$0.00";

        StringBuffer ret = new StringBuffer();

        try {
            double num = Double.parseDouble(number);
            boolean neg = false;

            if (num < 0) {
                neg = true;
                // Drops the first character so roundoff sees the unsigned text. This relies on a
                // negative number's text starting with '-'.
                number = number.substring(1,number.length());
                num = -num;
            }

            if (neg)
                ret.append('(');
            ret.append('$');
            // DecimalFormat instances are not thread-safe and this one is a shared static, so
            // every use locks on it.
            synchronized ( decimalFormatter ) {
                ret.append( decimalFormatter.format( roundoff(num,number)) );
            }
            if (neg)
                ret.append(')');

            return ret.toString();
        } catch (NumberFormatException e) {
            throw new InvalidFunctionArgException("DollarFormat", 1, number,
                                                  RB.getString(CFPage.class, "CFPage.Number"));
        }
    }

    public final String DecimalFormat(Object value) {
        BigDecimal number = formattableBigDecimal(value);
        synchronized ( decimalFormatter ) {
            // Rounds HALF_UP to two places, so 2.345 becomes 2.35 and -2.345 becomes -2.35.
            return decimalFormatter.format( number.setScale(2, BigDecimal.ROUND_HALF_UP) );
        }
    }

    /**
     * Converts a number from base 10 to the specified base.
     * @param number the number to be converted
     * @param radix the radix of the result.
     *              must be between 2 and 36
     * @return the number converted to the specified base
     */
    public static String FormatBaseN(int number, int radix) {
        // Radixes outside 2..36 are refused before any conversion.
        if (radix < 2 || radix > 36)
            throw new InvalidRadixException("FormatBaseN", radix);

        try {
            // Only bases 2 and 16 read a negative int as its unsigned 32-bit pattern, so -1 gives
            // "ffffffff". Other bases keep the sign, so -10 in base 8 gives "-12".
            if (radix == 2 || radix == 16) {
                /**
                 * Negative numbers are converted to hex or binary
                 * as unsigned values.
                 */
                return Long.toString(unsignedInt(number), radix);
            } else {
                return Long.toString(number, radix);
            }
        } catch (NumberFormatException ex) {
            throw new IllegalFuncArgumentException("FormatBaseN",
                Integer.toString(number), 1, int.class);
        }
    }

    /**
     * Converts a number from specified base to base 10.
     * 'radix' must be a integer between 2 and 36.
     * @param string the string to be converted
     * @param radix the radix of string. Must be a integer between 2 and 36
     * @return the string converted to base 10
     */
    public static String InputBaseN(String string, int radix) {
       try {
            // The "0x" prefix is stripped whatever the radix, and only in lower case.
            if (string.startsWith("0x"))
                string = string.substring(2, string.length());
            // More than 32 digits is refused before parsing; 32 binary digits still pass. The
            // value goes through BigInteger, so accepted input is never truncated to a long.
            if (string.length() > 32)
                throw new InvalidBaseNumberException(string, radix);
            else
                return new BigInteger(string, radix).toString();
        } catch (NumberFormatException ne) {
            // Covers digits invalid for the radix, an empty string and a radix BigInteger does not
            // accept.
            throw new InvalidBaseNumberException(string, radix);
        }
    }

    /**
     * This method returns the bits of an int as an unsigned value in a long.
     */
    protected static long unsignedInt(int arg) {
        // Masking with 0xffffffffL zero-extends the int, so -1 becomes 4294967295 rather than -1L.
        return arg & 0xffffffffL;
    }


    public final String ToString(Object any_value) {
        if (any_value instanceof byte[]) {
            // Binary values are decoded with the response's character encoding. Anything else goes
            // through Cast._String.
            String responseEncoding = pageContext.getResponse()
                .getCharacterEncoding();

            try {
                return new String((byte[]) any_value, responseEncoding);
            } catch (UnsupportedEncodingException ex) {
                throw new EncodingException(responseEncoding);
            }
        }

        return Cast._String(any_value);
    }

    public final String ToString(Object any_value, String encoding) {
        if (any_value instanceof byte[]) {
            try {
                return new String((byte[]) any_value, encoding);
            } catch (UnsupportedEncodingException ex) {
                throw new EncodingException(encoding);
            }
        }

        // An explicit encoding applies only to binary input. Any other value is an error rather
        // than a plain conversion.
        throw new InvalidEncodingUsageException("toString");
    }

    /**
     * Java's own toString is made to fail, so concatenating a page object into a string throws
     * instead of producing text.
     */
    public final String toString() {
        throw new InvalidFunctionNoArgException("toString");
    }

    public final String CreateUUID() {
        return UUIDUtils.createUUID(true);
    }

    /**
     * Formats a section of HTML code for display, based on the version
     * passed into it.
     *
     * @param html
     *            The HTML code you wish to code format.
     * @param version
     *            double The version (2 is the default)
     */
    public static String HTMLCodeFormat(String html, double version) {
        return StringFormatter.htmlCodeFormat(html, version);
    }

    public static String HTMLCodeFormat(String html) {
        // Version 2 is used when none is given; HTMLEditFormat does the same.
        return HTMLCodeFormat(html, 2);
    }

    /**
     * The HTMLEditFormat function escapes special characters in a string,
     * so the string can be used in a form in an HTML page.
     *
     * @param html -
     *            The string you want to HTML edit for form entry.
     * @param version
     *            double The version (2 is the default)
     */
    public static String HTMLEditFormat(String html, double version) {
        return StringFormatter.htmlEditFormat(html, version);
    }

    public static String HTMLEditFormat(String html) {
        return HTMLEditFormat(html, 2);
    }

    /**
     * Returns mapping of names of all Cold Fusion functions.
     *
     * @return returns map object of key and value pairs.
     */
    public final Map GetFunctionList() {
        // Built once into a static map shared by all pages, from the public methods of whichever
        // page class calls this first.
        if(functionList == null) {
            functionList = StructNew();
            Method[] methods = this.getClass().getMethods();
            for (int i = 0; i < methods.length; i++) {
                String name = methods[i].getName();
                char c = name.charAt(0);
                // Only names whose first character equals its own upper case are kept, so
                // lowercase and '_'-prefixed methods are left out.
                if(c == '_' || c != Character.toUpperCase(c)) {
                    continue;
                }
                functionList.put(name, "");
            }
            // add functions that are not found among this class's methods
            functionList.put("WriteDump", "");
            functionList.put("WriteLog", "");
            functionList.put("Trace", "");
            functionList.put("Location", "");
            functionList.put("Throw", "");

            functionList.put("IsNull", "");
        }
        return functionList;
    }

    /**
     * writes pure text to the output page context
     *
     * @param string
     */
    public final boolean WriteOutput(String string) throws IOException {
        return WriteOutput(string,null);
    }

    public final boolean WriteOutput(String string, Object encoding) throws IOException {
        JspWriter outWriter = pageContext.getOut();
        // A CFOutput writer is put into output mode only for this print and switched back
        // afterwards.
        if (outWriter instanceof CFOutput) {
            ((CFOutput) outWriter).cfoutput(true);
        }
        // With a null encoding the text is written unencoded.
        if (encoding != null) {
            string = ESAPIUtils.encodeFor(encoding, string);
        }
        outWriter.print(string);
        if (outWriter instanceof CFOutput) {
            ((CFOutput) outWriter).cfoutput(false);
        }
        return true;
    }

}
