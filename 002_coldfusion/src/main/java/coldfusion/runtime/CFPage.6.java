package coldfusion.runtime;

import coldfusion.cfc.ComponentProxyFactory;
import coldfusion.compiler.ExprClassLoader;
import coldfusion.compiler.ParseException;
import coldfusion.monitor.event.RequestMonitorEventProcessor;
import coldfusion.runtime.com.ComProxy;
import coldfusion.runtime.java.CFCDynamicProxy;
import coldfusion.runtime.locale.CFLocale;
import coldfusion.runtime.locale.CFLocaleMgr;
import coldfusion.runtime.locale.CFLocaleMgrException;
import coldfusion.security.SecurityUtils;
import coldfusion.server.DotNetService;
import coldfusion.server.ServiceFactory;
import coldfusion.server.StringFormatter;
import coldfusion.tagext.GenericTag;
import coldfusion.tagext.lang.ObjectTag;
import coldfusion.tagext.validation.CFTypeValidationException;
import coldfusion.tagext.validation.CFTypeValidator;
import coldfusion.tagext.validation.CFTypeValidatorFactory;
import coldfusion.util.RuntimeWrapper;
import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.tagext.BodyTag;
import javax.servlet.jsp.tagext.Tag;

abstract public class CFPage extends CfJspPage {
    /**
     * SimpleDateFormat is not thread-safe, and this one instance is shared by every page, so every
     * format call below holds its lock. Locale.ENGLISH keeps day and month names in English
     * whatever the server locale is; "zz" prints the name of the formatter's own time zone.
     */
    private static SimpleDateFormat httpDateFormatter =
            new SimpleDateFormat("EE, dd MMM yyyy HH:mm:ss zz", Locale.ENGLISH);
    /**
     * Shared by every page. The locale methods use it without a null check, so it must be set
     * before any of them run.
     */
    private static CFLocaleMgr cfLocaleMgr;

    static public class IllegalParamTypeException extends ExpressionException
    {
    }
    static public class InvalidRegexValidationTypeException extends ExpressionException
    {
    }
    static public class InvalidRangeValidationTypeException extends ExpressionException
    {
    }

    static public class InvalidVariableNameException extends ExpressionException
    {
        private static final long serialVersionUID = 1;
        public String sVal;
        public String function;

        InvalidVariableNameException(String sVal, String function)
        {
            this.sVal = sVal;
            this.function = function;
        }
    }

    public static class InvalidPortException extends ApplicationException
    {
        private static final long serialVersionUID = 1;
        public String port;

        public InvalidPortException(String sPort)
        {
            this.port = sPort;
        }
    }

    public static class InvalidWriteBodyUsageException extends ApplicationException {    private static final long serialVersionUID = 1;
    }

    public final boolean WriteBody(String text) throws Exception
    {
        // The parent is cast to GenericTag before the BodyTag test. A null parent passes the cast,
        // fails instanceof and gets InvalidWriteBodyUsageException.
        GenericTag parent = (GenericTag)pageContext.getParentTag();
        if ((!(parent instanceof BodyTag)))
            throw new InvalidWriteBodyUsageException();

        JspWriter outWriter = pageContext.getOut();
        // Output mode is switched on only for the print and then set to false, not back to its
        // earlier state.
        if (outWriter instanceof CFOutput)
            ((CFOutput)outWriter).cfoutput(true);
        outWriter.print(text);
        if (outWriter instanceof CFOutput)
            ((CFOutput)outWriter).cfoutput(false);

        return true;
    }

    /**
     * Escapes a string for use in XML.
     * @param text Text content
     * @return XML safe representation
     */
    public static String XMLFormat(String text)
    {
        return StringFormatter.xmlFormat(text);
    }

    public static String XMLFormat(String text, boolean escapeNewSet)
    {
        return StringFormatter.xmlFormat(text, escapeNewSet);
    }

    /**
     * Return JS escaped string.
     */
    public static String JSStringFormat(String text)
    {
        return StringFormatter.jsStringFormat(text);
    }


    /**
     * Generates an http time string for the given date.
     *
     * @return time
     */
    public final String GetHttpTimeString(Object date)
    {
        String retString = "";
        if(date instanceof Date)
        {
            synchronized (httpDateFormatter)
            {
                retString = httpDateFormatter.format((Date)date);
            }
        }
        else if(date instanceof String)
        {
            synchronized (httpDateFormatter)
            {
                retString = httpDateFormatter.format(ParseDateTime((String)date));
            }
        }
        else
        {
            // The conversion runs outside the lock so the lock covers only formatting. A value
            // Cast cannot turn into a Date throws from here.
            Date d = Cast._Date(date);
            synchronized (httpDateFormatter)
            {
                retString = httpDateFormatter.format(d);
            }
        }
        return retString;
    }

    /**
     * Generates an http time string for the current time.
     *
     * @return Time string
     */
    public final String GetHttpTimeString()
    {
        return GetHttpTimeString(new OleDateTime(new Date()));
    }

    /**
      * Hashes a value using the given algorithm and encoding.
      *
      * @param text The value to hash
      * @return String hashed output
      */
    public static String Hash(Object text, String algorithm, String encoding,
        int numIterations) throws IOException
    {
        RequestMonitorEventProcessor.onFunctionStart("Hash");//TEMPLATEPROFILER
        String output = SecurityUtils.hash(text, algorithm, encoding, "", numIterations);
        RequestMonitorEventProcessor.onFunctionEnd("Hash");//TEMPLATEPROFILER
        return output;
    }
    /**
        * Hashes a value using the given algorithm and encoding.
        *
        * @param text The value to hash
        * @return String hashed output
        */
    public static String Hash(Object text, String algorithm, String encoding) throws IOException
    {
        RequestMonitorEventProcessor.onFunctionStart("Hash");//TEMPLATEPROFILER
        String output = SecurityUtils.hash(text, algorithm, encoding, "");
        RequestMonitorEventProcessor.onFunctionEnd("Hash");//TEMPLATEPROFILER
        return output;

    }
    public static String Hash(Object text, String algorithm) throws IOException
    {
        // The server's default charset is used when no encoding is given.
        return Hash(text, algorithm, RuntimeServiceImpl.getDefaultCharset());

    }

    /**
      * Hashes a value using the CFMX_COMPAT algorithm.
      *
      * @param text The value to hash
      * @return String hashed output
      */
    public static String Hash(Object text) throws IOException
    {

        return Hash(text, "CFMX_COMPAT");

    }

    /**
        * HMac message authentication code
        *
        * @param text The value to authenticate
        * @return String hashed output
        */
       public static String HMac(Object text, Object key) throws IOException
       {

              // Null algorithm and encoding are passed through, so SecurityUtils chooses the
              // defaults.
              return HMac(text, key, null);

       }

       /**
        * HMac message authentication code
        *
        * @param text The value to authenticate
        * @return String hashed output
        */
       public static String HMac(Object text, Object key, String algorithm) throws IOException
       {

              return HMac(text, key, algorithm, null);

       }

       /**
        * HMac message authentication code
        *
        * @param text The value to authenticate
        * @return String hashed output
        */
       public static String HMac(Object text, Object key, String algorithm, String encoding) throws IOException
       {
           RequestMonitorEventProcessor.onFunctionStart("HMac");//TEMPLATEPROFILER
           String output = SecurityUtils.hmac(text, key, algorithm, encoding);
           RequestMonitorEventProcessor.onFunctionEnd("HMac");//TEMPLATEPROFILER
           return output;
       }


    /**
     * Easy call for dynamic variable creation.
     * @param name
     * @param value
     * @return Value assigned to variable
     */
    public final Object SetVariable(String name, Object value)
    {
        // Converted before storing, so the variable and the return value are the same converted
        // object.
        value=_arrayAssign(value);

        try
        {
            ExprClassLoader.set(name, value, this);
        }
        catch(ParseException e)
        {
            // Only a parse failure of the name becomes InvalidVariableNameException. Other errors
            // from set propagate.
            throw new InvalidVariableNameException(name, "SetVariable");
        }

        return value;
    }


    /*
     * CFMX Locale methods
     */

    /**
     * This method returns the current locale used for page formatting and internationalization.
     * The default implementation returns the system locale unless modified by a
     * <code>SetLocale</code> function call.
     * @return The current locale as a String, for exmple, "English (US)".
     */
    public final String GetLocale()
    {
        Locale locale = GetLocaleObj();
        CFLocale cflocale = null;
        // A manager error or a null result falls back to the default CFLocale.
        try {
            cflocale = cfLocaleMgr.getCFLocale(locale);
        } catch (CFLocaleMgrException e) {
            // just get the default if err
        }
        if (cflocale == null)
            cflocale = cfLocaleMgr.getDefaultCFLocale();
        return(cflocale.GetCFLocaleString());
    }

    /**
     * This method returns the display name of the current locale, in that locale.
     * @return The current locale display name.
     */
    public final String GetLocaleDisplayName()
    {
        Locale current = GetLocaleObj();
        // The current locale's name, written in that locale's own language.
        return(current.getDisplayName(current));
    }

    /**
     * This method returns the display name for the supplied locale in the current locale used for page
     * formatting and internationalization.
     * @return The locale display name.
     */
    public final String GetLocaleDisplayName(String locale)
    {
        // No catch here. CFLocaleMgrException must be unchecked, since it is thrown without a
        // throws clause, so an unknown locale name reaches the caller.
        CFLocale cflocale = cfLocaleMgr.getCFLocale(locale);
        return(cflocale.GetJavaLocaleObj().getDisplayName(GetLocaleObj()));
    }

    /**
     * This method returns the display name of the supplied locale in the locale inLocale.
     * @return The display name.
     */
    public final String GetLocaleDisplayName(String locale, String inLocale)
    {
        CFLocale cflocale = cfLocaleMgr.getCFLocale(locale);
        CFLocale display  = cfLocaleMgr.getCFLocale(inLocale);
        return(cflocale.GetJavaLocaleObj().getDisplayName(display.GetJavaLocaleObj()));
    }

    private java.util.Locale GetLocaleObj()
    {
        return cfLocaleMgr.getLocaleObj(pageContext);
    }


    /**
     * This method sets the locale used when formatting locale-specific strings such
     * as dates, times, and currency values for this page request.
     * @param new_locale The locale to use for formatting, for example, "English (US)".
   * @return The current locale value before this function call.
     */

    public final String SetLocale(String new_locale)
    {
        HttpServletResponse response = (HttpServletResponse) pageContext.getResponse();
        // Captured before any change so the previous locale can be returned.
        String oldLocale = GetLocale();
        Locale    newLocale;
        try
        {
            CFLocale cflocale = cfLocaleMgr.getCFLocale(new_locale);
            newLocale = cflocale.GetJavaLocaleObj();
        }
        catch(CFLocaleMgrException e)
        {
            // Wrapped so an unknown locale name aborts before the response is touched.
            throw new RuntimeWrapper(e);
        }

        // keep the character encoding, setting a new locale may change it
        String orig_encoding = response.getCharacterEncoding();
        response.setLocale( newLocale );
        // Language and country joined by a hyphen, e.g. English (US) gives "en-US". A locale with
        // no country gives a trailing hyphen, e.g. "en-".
        response.setHeader("Content-Language",newLocale.getLanguage() + "-" + newLocale.getCountry());

        // If the response was on the default charset, the content type is set again with that
        // charset, e.g. "text/html; charset=" plus the default name. If it was on another charset
        // that the locale change replaced, the original is put back. If it is unchanged, nothing
        // is done.
        if (orig_encoding.equalsIgnoreCase(RuntimeServiceImpl.getDefaultCharset()))
        {
            response.setContentType("text/html; charset=" + RuntimeServiceImpl.getDefaultCharset());
        }
        else
        {
            String locale_encoding = response.getCharacterEncoding();
            // detect someone has set encoding at the JSP file level.
            if (!orig_encoding.equalsIgnoreCase(locale_encoding))
            {
                //otherwise, use what was already around.
                response.setContentType("text/html; charset=" + orig_encoding);
            }
        }

        return oldLocale;
    }


       public static String generate3DesKey(String encoding)
       {

              return Encryptor.generate3DesKey(encoding);
       }

       /**
        * Generates a key for the specified algorithm
        *
        * @return String output
        */
       public final String GenerateSecretKey(String algorithm)
       {
           RequestMonitorEventProcessor.onFunctionStart("GenerateSecretKey");//TEMPLATEPROFILER
           // -1 is passed when no key size is given.
           String output = Encryptor.generateSecretKey(algorithm, -1);
           RequestMonitorEventProcessor.onFunctionEnd("GenerateSecretKey");//TEMPLATEPROFILER
           return output;
       }


       /**
        * Generates a key for the specified algorithm
        *
        * @param keysize Key size
        * @return String output
        */
       public final String GenerateSecretKey(String algorithm, int keysize)
       {
           RequestMonitorEventProcessor.onFunctionStart("GenerateSecretKey");//TEMPLATEPROFILER
           String output = Encryptor.generateSecretKey(algorithm, keysize);
           RequestMonitorEventProcessor.onFunctionEnd("GenerateSecretKey");//TEMPLATEPROFILER
           return output;
       }

  public final String GeneratePBKDFKey(String algorithm, String password, String safeguard, int itercount, int keysize)
{
       RequestMonitorEventProcessor.onFunctionStart("GeneratePBKDFKey");//TEMPLATEPROFILER
  String output = Encryptor.generatePBKDFKey(algorithm, password, safeguard, itercount, keysize);
       RequestMonitorEventProcessor.onFunctionEnd("GeneratePBKDFKey");//TEMPLATEPROFILER
       return output;
}

       /**
        * Encrypts a string using the specified algorithm and key.
        *
        * @return String output
        */
       public String Encrypt(String text, String key, String algorithm, String keyEncoding)
       {

              // No IV and IV spec type 0. The fourth argument is passed on as the encoding type.
              return Encrypt(text, key, algorithm, keyEncoding,null,0);

       }

       /**
        * Encrypts a string using the specified algorithm and key.
        *
        * @return String output
        */
       public static String Encrypt(String text, String key, String algorithm, String keyEncoding,byte[] iv)
       {

              return Encrypt(text, key, algorithm, keyEncoding,iv,0);

       }

       /**
        * Encrypts a string using the specified algorithm and key.
        *
        * @return String output
        */
       public static String Encrypt(String text, String key, String algorithm, String encodingType,byte[] iv,int ivSpecType)
       {
           RequestMonitorEventProcessor.onFunctionStart("Encrypt");//TEMPLATEPROFILER
           String output = Encryptor.encrypt(text, key, algorithm, encodingType, iv,ivSpecType);
           RequestMonitorEventProcessor.onFunctionEnd("Encrypt");//TEMPLATEPROFILER
           return output;
       }

       /**
        * Encrypts a byte array using CFMX_COMPAT and the given key.
        *
        * @return byte array output
        */
       public byte[] EncryptBinary(byte[] bytes, String key)
       {
              return EncryptBinary(bytes, key, "CFMX_COMPAT");

       }

       /**
        * Encrypts a byte array using the specified algorithm and key.
        *
        * @return byte array output
        */
       public byte[] EncryptBinary(byte[] bytes, String key, String algorithm)
       {
              return EncryptBinary(bytes, key, algorithm, null,0);

       }

       /**
        * Encrypts a byte array using the specified algorithm and key.
        *
        * @return byte array output
        */
       public static byte[] EncryptBinary(byte[] bytes, String key, String algorithm, byte[] iv)
       {
           RequestMonitorEventProcessor.onFunctionStart("EncryptBinary");//TEMPLATEPROFILER
           byte[] output = Encryptor.encrypt(bytes, key, algorithm, iv,0);
           RequestMonitorEventProcessor.onFunctionEnd("EncryptBinary");//TEMPLATEPROFILER
           return output;
       }

       /**
        * Encrypts a byte array using the specified algorithm and key.
        *
        * @return byte array output
        */
       public static byte[] EncryptBinary(byte[] bytes, String key, String algorithm, byte[] iv,int ivSpecType)
       {
           RequestMonitorEventProcessor.onFunctionStart("EncryptBinary");//TEMPLATEPROFILER
           byte[] output = Encryptor.encrypt(bytes, key, algorithm, iv,ivSpecType);
           RequestMonitorEventProcessor.onFunctionEnd("EncryptBinary");//TEMPLATEPROFILER
           return output;
       }

       /**
        * Encrypts a string using the specified algorithm and key.
        * Encode to UU by default
        *
        * @return String output
        */
       public String Encrypt(String text, String key, String algorithm)
       {
              // UU is the default text encoding.
              return Encrypt(text, key, algorithm, "UU");


       }

       /**
        * Encrypts a string using the specified key.
        * ENcrypt to CFMX_COMPAT and encode to UU by default
        *
        * @return String output
        */
       public String Encrypt(String text, String key)
       {

              return Encrypt(text, key, "CFMX_COMPAT");

       }

       /**
        * Decrypts a string using the specified algorithm and key.
        *
        * @return String output
        */
       public static String Decrypt(String encryptedText, String key, String algorithm, String keyEncoding)
       {

              return Decrypt(encryptedText, key, algorithm, keyEncoding, null, 0);

       }

       /**
        * Decrypts a string using the specified algorithm and key.
        *
        * @return String output
        */
       public static String Decrypt(String encryptedText, String key, String algorithm, String keyEncoding, byte[] iv)
       {

              return Decrypt(encryptedText, key, algorithm, keyEncoding, iv, 0);

       }

       /**
        * Decrypts a string using the specified algorithm and key.
        *
        * @return String output
        */
       public static String Decrypt(String encryptedText, String key, String algorithm, String encodingType, byte[] iv, int ivSpecType)
       {
           RequestMonitorEventProcessor.onFunctionStart("Decrypt");//TEMPLATEPROFILER
           String output = Encryptor.decrypt(encryptedText, key, algorithm, encodingType, iv, ivSpecType);
           RequestMonitorEventProcessor.onFunctionEnd("Decrypt");//TEMPLATEPROFILER
           return output;
       }

       /**
        * Decrypts a byte array using CFMX_COMPAT and the given key.
        *
        * @return byte array output
        */
       public static byte[] DecryptBinary(byte[] bytes, String key)
       {
              return DecryptBinary(bytes, key, "CFMX_COMPAT");

       }

       /**
        * Decrypts a byte array using the specified algorithm and key.
        *
        * @return byte array output
        */
       public static byte[] DecryptBinary(byte[] bytes, String key, String algo)
       {
              return DecryptBinary(bytes, key, algo, null,0);

       }

       /**
        * Decrypts a byte array using the specified algorithm and key.
        *
        * @return byte array output
        */
       public static byte[] DecryptBinary(byte[] bytes, String key, String algorithm, byte[] iv)
       {
           RequestMonitorEventProcessor.onFunctionStart("DecryptBinary");//TEMPLATEPROFILER
           byte[] output = Encryptor.decrypt(bytes, key, algorithm, iv, 0);
           RequestMonitorEventProcessor.onFunctionEnd("DecryptBinary");//TEMPLATEPROFILER
           return output;
       }

       /**
        * Decrypts a byte array using the specified algorithm and key.
        *
        * @return byte array output
        */
       public static byte[] DecryptBinary(byte[] bytes, String key, String algorithm, byte[] iv,int ivSpecType)
       {
           RequestMonitorEventProcessor.onFunctionStart("DecryptBinary");//TEMPLATEPROFILER
           byte[] output = Encryptor.decrypt(bytes, key, algorithm, iv, ivSpecType);
           RequestMonitorEventProcessor.onFunctionEnd("DecryptBinary");//TEMPLATEPROFILER
           return output;
       }

       /**
        * Decrypts a string using the specified algorithm and key.
        * Default encoding is UU
        *
        * @return String output
        */
       public static String Decrypt(String encryptedText, String key, String algorithm)
       {

              return Decrypt(encryptedText, key, algorithm,"UU");

       }

       /**
        * Decrypts a string using CFMX_COMPAT and the given key.
        * Default encoding is UU
        *
        * @return String output
        */
       public static String Decrypt(String encryptedText, String key)
       {

              return Decrypt(encryptedText, key, "CFMX_COMPAT", "UU");

       }

       /**
         * Takes a binary object (a binary value or ColdFusion string) and converts it to a string representation using encoding.
         */

       public static String BinaryEncode(Object inputbinary, String encoding)
       {

              return Encryptor.binaryEncode(inputbinary, encoding);

       }

       /**
        * Converts a string to a byte array using the given charset.
        *
        * @return Binary representation of the string.
        */
       public final byte[] CharsetDecode(String inputbinary, String charset)
       {
              return _Binary(inputbinary, charset);
       }

       /**
        * Takes a byte array (a binary value) and converts it to a String Representation
        *
        * @param inputbytes byte array
        * @return String representation of a binary value.
           * @throws EncodingException
        */
       public final String CharsetEncode(Object inputbytes, String charencoding)
       {
          // Only a byte[] is accepted. A null input fails this test and then throws
          // NullPointerException from toString().
          if (inputbytes instanceof byte[]) {
            byte[] inputbinary = Cast._Binary(inputbytes);
            try {
              return new String(inputbinary, charencoding);
            } catch (UnsupportedEncodingException uee) {
              // An unknown charset name surfaces as EncodingException carrying that name.
              throw new EncodingException(charencoding);
            }
          } else {
            throw new Encryptor.InvalidInputBinaryException(inputbytes.toString(), "CharsetEncode");
          }
       }

       /**
         * Returns the binary representation of inputbinary, an ASCII value.
         */

       public static byte[] BinaryDecode(String inputbinary, String encoding)
       {

              return Encryptor.binaryDecode(inputbinary, encoding);

       }


    /***
     * Creates an instance of the specified component.
     * @param objStr   component name
     * @return Generated object
     */
    public final Object CreateObject(String objStr)
            throws Throwable
    {

        // Blank or whitespace-only names are rejected. A null name throws NullPointerException.
        if (objStr.trim().length() == 0)
            throw new ObjectTag.InvalidClassException();

        Invokable tp = ComponentProxyFactory.getProxy(objStr, pageContext, importList, null);
        // Do the init() only in case of components
        if (tp != null) {
          // The factory may return null. Only TemplateProxy instances get initProperties.
          if (tp instanceof coldfusion.runtime.TemplateProxy) {
            ((coldfusion.runtime.TemplateProxy) tp).initProperties();
          }
        }
        return tp;
    }

    /**
     * Creates any modern component
     */
    public final Object CreateObject(String type, String comp)
        throws ClassNotFoundException, Throwable
    {
        if (type.equalsIgnoreCase("COMPONENT"))
            return CreateObject(comp);
        else
            return CreateObject(type, comp, null, null);
    }

    public final Object CreateObject(String type, String comp, Object proxy)
        throws ClassNotFoundException, Throwable
    {
        // Only a webservice given a Struct uses it directly as the property map. The struct's keys
        // go to the proxy as they are.
        if (type.equalsIgnoreCase("webservice") && (proxy instanceof Struct)) {
            return createObjectProxy(type, comp, (Struct)proxy);
        }

        // A three-argument call with type "COMPONENT", or with any other type not listed, throws
        // UnknownObjectTypeException. A non-Struct proxy for these types is converted to a String.
        if (type.equalsIgnoreCase("DOTNET") || type.equalsIgnoreCase(".NET")
            || type.equalsIgnoreCase("webservice") || type.equalsIgnoreCase("CORBA")
            || type.equalsIgnoreCase("COM"))
            return CreateObject(type, comp, Cast._String(proxy), null);

        throw new UnknownObjectTypeException(type);
    }

    public final Object CreateObject(String type, String comp, String proxy, String locale)
        throws ClassNotFoundException, Throwable
    {
        // .NET gets a null action, so the local .NET port is used. Every other type gets action
        // "CREATE".
        if (type.equalsIgnoreCase("DOTNET") || type.equalsIgnoreCase(".NET"))
            return CreateObject(type, comp, proxy, locale, null);
        else
            return CreateObject(type, comp, proxy, locale, "CREATE");
    }

    public final Object CreateObject(String type, String comp, String proxy, String locale, String action)
        throws ClassNotFoundException, Throwable
    {
        // The defaults are protocol "tcp" and no HTTPS.
        return CreateObject(type, comp, proxy, locale, action, "tcp", false);
    }
    /**
     * Creates an instance of the specified object. You can invoke methods and
     * access properties from the newly created object.
     * @param type       object type
     * @return Generated object
     */
    public final Object CreateObject(String type, String comp, String proxy, String locale, String action, String proto, boolean https)
        throws ClassNotFoundException, Throwable
    {
        Map props = new HashMap();

        // COMPONENT and unrecognised types send only pageContext and importList to the factory.
        if (!type.equalsIgnoreCase("COMPONENT")) {
            if (type.equalsIgnoreCase("webservice")) {
                props.put("port", proxy);
                props.put("wsdl2javaargs", locale);
            } else if(type.equalsIgnoreCase("DOTNET") || type.equalsIgnoreCase(".NET")) {
                props.put("ASSEMBLY", proxy);
                props.put("server", locale);

                // The port defaults to the local .NET service port. A non-null action overrides
                // it, e.g. action "6090" stores port "6090". A non-numeric action such as "abc"
                // throws InvalidPortException("abc").
                int port = ServiceFactory.getDotNetService().getLocalDotnetPort();
                try {
                    if (action != null)
                        port = Integer.parseInt(action);
                } catch (NumberFormatException nfe) {
                    throw new InvalidPortException(action);
                }

                props.put("port", String.valueOf(port));
                props.put("protocol", proto);
                // Stored as a boxed Boolean, while the other entries are Strings.
                props.put("secure", https);
            } else if(type.equalsIgnoreCase("CORBA")) {
                props.put("context", proxy);
                props.put("protocol", locale);
            } else if(type.equalsIgnoreCase("COM")) {
                props.put("context", proxy);
                props.put("server", locale);
                props.put("action", action);
            }
        }
        return createObjectProxy(type, comp, props);
    }

    /**
     * Creates a proxy for the specified object type and class, passing the
     * page context and import list along with the given properties.
     * @return Generated object
     */
    public final Object createObjectProxy(String type, String comp, Map proxy)
            throws Throwable
    {
        // The class name is checked before the map is touched, so a blank name leaves the map
        // unchanged. A null name throws NullPointerException.
        if (comp.trim().length() == 0)
            throw new ObjectTag.InvalidClassException();

        // The caller's map is changed in place. For a webservice created from a Struct, the user's
        // struct gains these two keys.
        proxy.put("pageContext", pageContext);
        proxy.put("importList", importList);
        // set the .net output dir early
        if(type.equalsIgnoreCase("DOTNET") || type.equalsIgnoreCase(".NET")) {
            DotNetService dotNetService =
                ServiceFactory.getDotNetService();
            String outputDir = dotNetService.getOutputDir();
            // Only the first .NET call finds the output dir unset. The servlet context's compiler
            // output dir plus "dotNetProxy" is stored on the shared service, so later calls skip
            // this block.
            if (outputDir == null) {
                outputDir =
                    (String) pageContext.getServletContext().getAttribute("coldfusion.compiler.outputDir");
                final File outputDirFile = new File(outputDir,"dotNetProxy");
                // Creating the directory is privileged, so it runs under this code's own
                // permissions when a SecurityManager is active. mkdir creates only the last level,
                // so the compiler output dir must already exist. Its result is not checked.
                AccessController.doPrivileged(new PrivilegedAction() {
                    public Object run() {
                        if (!outputDirFile.exists()) {
                            outputDirFile.mkdir();
                        }
                        return null;
                    }
                });

                dotNetService.setOutputDir(outputDirFile.getAbsolutePath());
            }
        }

        return ProxyFactory.getProxy(type, comp, proxy);
    }
    /**
     * Creates a dynamic proxy for a CFC implementing the given interfaces
     */
    public final Object CreateDynamicProxy( Object cfcName, List <String> interfaces )
        throws Throwable
    {
        // The permission check comes before any proxy is built.
        getSecurityService().checkPermission(coldfusion.security.SecurityManager.CREATE_DYNAMICPROXY);

        if ( cfcName instanceof String ) {
            return CFCDynamicProxy.createDynamicProxy((String)cfcName, interfaces,
                                pageContext, importList);
        } else {
             // Any non-String name must be a TemplateProxy, or the cast throws ClassCastException.
             return CFCDynamicProxy.createDynamicProxy((coldfusion.runtime.TemplateProxy)cfcName,
                                interfaces, pageContext, importList);
        }
    }

    public static boolean IsObject(Object obj)
    {
      boolean returnValue;
      // Anything invokable is an object. Otherwise anything not simple, struct, array, UDF, query
      // or XML counts as one, e.g. a plain Java object.
      if ( (obj instanceof Invokable) || (obj instanceof NamedInvokable) )
        {
          returnValue = true;
        }
      else
        {
          returnValue = true;
          if ( IsSimpleValue(obj) == true || IsStruct(obj) == true
               || IsArray(obj) == true || IsCustomFunction(obj) == true
               || QueryFunction.IsQuery(obj) == true || IsXml(obj) == true )
            returnValue = false;
        }
      return (returnValue);
    }

        /**
     * ReleaseComObject
     * <p>
     * Release a Component object (e.g. a COM object)
     * @param obj   variable which is holding the component object
     */
    public final void ReleaseComObject(Object obj) throws Throwable
    {
                // Values that are not ComProxy are ignored without error.
                if (obj instanceof ComProxy)
                        ((ComProxy)obj).release();
    }

    /**
     * Wraps the input in double quotes and doubles every embedded quote, e.g. He said "hi" becomes
     * "He said ""hi""". An empty input gives "".
     */
    public static String DE(String input)
    {
        StringBuffer result = new StringBuffer();
        result.append('"');

        for (int i = 0; i < input.length(); i++)
        {
            char c = input.charAt(i);

            if (c == '"')
            {
                result.append('"');
            }

            result.append(c);
        }

        result.append('"');

        return result.toString();
    }

    /**
     * Duplicates value object
     * <p>
     * Pass through to ObjectDuplicator.duplicate()
     * @see ObjectDuplicator#duplicate
     */
    public static Object Duplicate(Object obj) throws IllegalAccessException
    {
        return ObjectDuplicator.duplicate(obj, null);
    }

    /**
     ** Get a list of the current tagnames for hierarchy, comma delimited
     */
    public final String GetBaseTagList()
    {
        return GetBaseTagList(parent);
    }

    /**
     * Walks from the given tag out to the outermost ancestor, so the innermost name comes first,
     * e.g. "CFLOOP,CFOUTPUT". Tags whose public name is null are skipped.
     */
    public final String GetBaseTagList(Tag caller)
    {
        StringBuffer list = new StringBuffer();
        String nextTagName = null;
        while(caller != null)
        {
    	   if(caller instanceof GenericTag)
            {
                 nextTagName = ((GenericTag)caller).getTagPublicName();
                 if(nextTagName != null) nextTagName = nextTagName.toUpperCase();
            }
    		else
            {
                nextTagName = parent.toString();
            }
    		if(nextTagName != null)
    		{
    			if(list.length() > 0) list.append(',');
    			list.append(nextTagName);
    		}
    		caller = caller.getParent();
        }
    	return list.toString();
    }

    /**
      * Match the input data with some data validation rule supplied in the
      * format of a string.
      *
      * @param type   Basic being string, number, billing/credit card number
      * @param val    Actual data against which it has to be matched.
      * @return true if val passes the validation for type
      */

    final public boolean IsValid(String type, Object val)
    {

        // A null value is false before the type is looked at, so even an unknown type gives false
        // here.
        if (val == null)
            return false;

        String upperType = type.toUpperCase();

        // The two-argument form carries no pattern or bounds, so regex and range validation are
        // rejected here, not treated as failures.
        if ((upperType.equals("REGEX") || upperType.equals("REGULAR_EXPRESSION")))
        {
            throw new InvalidRegexValidationTypeException();
        }
        else if (upperType.equals("RANGE"))
        {
            throw new InvalidRangeValidationTypeException();
        }
        else if (upperType.equals("COMPONENT"))
        {
            return IsInstanceOf(val, "component");
        }
        else if(upperType.equals("URL")){
              String thisvalue =  Cast._String(val).trim();
              if (thisvalue.indexOf('[') != -1 && thisvalue.indexOf(']') != -1){
                type = "urlipv6";
            }
          }
           try
           {
                   // The caller's type string is passed as given, only trimmed; the upper-cased
                   // copy is used only for the checks above.
                   CFTypeValidator validator = CFTypeValidatorFactory.getExtendedValidator(type.trim());
                if(validator == null)
                    throw new IllegalParamTypeException();

                validator.validate(val);
                return true;
           }
           catch (CFTypeValidationException ex)
           {
                // Only a validation failure becomes false. IllegalParamTypeException and other
                // exceptions reach the caller.
                return false;
           }
    }
    /**
     * Match the input data with some data validation rule supplied in the
     * format of a string.
     *
     * @param type   Basic being string, number, billing/credit card number
     * @param val    Actual data against which it has to be matched.
     * @return true if val passes the validation for type
     */

    final public boolean isValid(String type, Object val)
    {
        // Lower-case alias with the same behaviour.
        return IsValid(type, val);
    }

}
