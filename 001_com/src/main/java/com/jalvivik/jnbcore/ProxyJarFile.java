/*
 * Collects generated proxy class definitions in a map keyed by class name and writes each one as a
 * .class entry of a JAR when the object is closed. The constructor opens the JAR stream at once.
 * Callers then call addClass or addInterface for each type; these convert nested names through
 * DotNetArgTypeConverter, append a by-value marker interface when the by-value code asks for one,
 * record the type in DotNetClassRegistry and store the proxy. close must come last: it adds the
 * built-in wrapper and boxed-value proxies, bakes every stored proxy into bytes and closes the
 * stream.
 */
package com.jalvivik.jnbcore;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

/**
 * An auxiliary class used to generate the proxy JAR: an object of this class collects the proxy classes and
 * writes them out, together with the built-in wrapper and boxed-value proxies.
 */
public class ProxyJarFile implements ByValueConstants, MessageKeys {
  /**
   * Opened by the constructor with the manifest as its first content; close writes every class
   * entry through it and then closes it, which also closes the underlying file stream.
   */
  JarOutputStream jos;  // the jar output stream
  /**
   * Maps a class name to its proxy generator, and every value must answer bake() because close
   * casts each value to IJavaProxyClass. A later put under an existing name replaces the earlier
   * proxy, so only one entry per name reaches the JAR.
   */
  private Hashtable classMap = new Hashtable();
  /**
   * Passed to every built-in proxy generator at close, and decides whether the enum wrapper is
   * added at all.
   */
  private boolean m_is50Targeted;
  private boolean m_isEvalLicense;


  // Static view of the class map of the most recently created ProxyJarFile.
  protected static Hashtable staticClassMap = null;

  /**
   * Used as the whole interface list for delegate types; the one-marker case of addMarkerInterface
   * copies it into a new array, so this shared array is not altered.
   */
  private static final String[] delegateInterfaceList = new String[] {"com.jalvivik.jnbcore.DelegateMarker"};

  /**
   * Opens the output file immediately, so a bad path fails here rather than at close; the
   * java.io.IOException is wrapped in the IOException type this constructor declares.
   */
  public ProxyJarFile(String fileName, boolean is50Targeted, boolean isEvalLicense) throws IOException {
    m_is50Targeted = is50Targeted;
    m_isEvalLicense = isEvalLicense;
    // Points the static map at this instance's map, so code reading staticClassMap sees classes as
    // they are added here; constructing another ProxyJarFile redirects it to the new map.
    staticClassMap = classMap;
    JavaProxyClass.resetDefinedMethods();
    try {
      Manifest mf = new java.util.jar.Manifest();
      // The manifest version is set before the stream is created because JarOutputStream writes
      // the manifest as the JAR's first entry in its constructor.
      mf.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
      jos = new JarOutputStream(new FileOutputStream(fileName), mf);
    }
    catch(java.io.IOException theException) {
      throw new IOException(theException);
    }
  }

  /**
   * The built-in proxies are stored before the loop so they are written with the user's types, and
   * they replace any user type stored under the same name, such as "System.BoxedInt". An
   * IOException from any entry skips jos.close and is rethrown wrapped.
   */
  public void close() throws IOException {
    addDotNetWrappers(m_is50Targeted);
    addBoxedValueProxies(m_is50Targeted);
    if (m_isEvalLicense) {
      addEvalLicenseIndicator(m_is50Targeted);
    }
    try {
      ByteArrayOutputStream baos;
      byte[] buf;
      // Hashtable enumeration order is unspecified, so the order of JAR entries does not follow
      // the order of addClass and addInterface calls.
      for(Enumeration e = classMap.keys(); e.hasMoreElements(); ) {
        String className = (String)e.nextElement();
        baos = ((IJavaProxyClass)classMap.get(className)).bake();
        // entryName turns the dotted class name into the path at which a class loader looks for
        // the class.
        jos.putNextEntry(new JarEntry(entryName(className)));
        // write it out
        buf = baos.toByteArray();
        jos.write(buf, 0, buf.length);
      }
      jos.close();
    }
    catch(java.io.IOException e) {
      throw new IOException(e);
    }
  }

  /**
   * Delegate types are handed to addInterface with the delegate marker list in place of the given
   * interfaces, so superClass, interfaces, argTypes and the other class-only arguments are not
   * used for them.
   */
  public JavaProxyClass addClass(String className, String superClass, String[] interfaces,
                                 String[] methodList, String[] argTypes, boolean[] byValueType,
                                 boolean isFinal, boolean isDelegate, int byValueCode,
                                 boolean isStatic, boolean isAbstract, boolean isArray,
                                 String[] superClassChainClassNames, boolean isPublic) {
    if (isDelegate) {
      return addInterface(className, delegateInterfaceList, methodList, byValueType, byValueCode, isStatic, isAbstract, isPublic);
    }

    // Register superClass chain.
    DotNetClassRegistry.setSuperclassChain(DotNetArgTypeConverter.convertNested(className),
                                           DotNetArgTypeConverter.convertNested(argTypes));

    // The converted name is the key in classMap and in DotNetClassRegistry.setPresent, while
    // setByValueCode below receives the unconverted className.
    String finalClassName = DotNetArgTypeConverter.convertNested(className);
    String finalSuperClass = DotNetArgTypeConverter.convertNested(superClass);

    // Example: byValueCode BY_VALUE_PUBLIC_FIELDS with interfaces {"A.I"} gives {"A.I",
    // "com.jalvivik.jnbcore.ByValuePubFieldsMarker"}. An unknown code throws DotNetSideException
    // here, after the superclass chain is registered but before the by-value code or the proxy is
    // recorded.
    String[] finalInterfaces = addMarkerInterface(byValueCode, interfaces);

    // First, update the .Net class register to include this finalClass.
    DotNetClassRegistry.setByValueCode(className, byValueCode);

    JavaProxyClass proxyClass = new JavaProxyClass(finalClassName, finalSuperClass,
                                             DotNetArgTypeConverter.convertNested(finalInterfaces),
                                             DotNetArgTypeConverter.convertNested(methodList, byValueType),
                                             DotNetArgTypeConverter.convertNestedInterfaces(byValueType),
                                             isFinal, false, isStatic, isAbstract,
                                             isArray, superClassChainClassNames, isPublic);
    // The proxy returned to the caller is the same object that is stored here and baked at close.
    classMap.put(finalClassName, proxyClass);
    DotNetClassRegistry.setPresent(finalClassName);

    return proxyClass;
  }

  /**
   * Builds an interface proxy plus a companion Helper class, and both go into classMap, so close
   * writes two entries for each interface. The superclass chain is registered as empty.
   */
  public JavaProxyClass addInterface(String currentInterfaceName, String dotNetInterfaceNames[],
                                     String methodList[], boolean byValueType[], int byValueCode, boolean _final,
                                     boolean _static, boolean _abstract) {
    // Register superClass chain.
    DotNetClassRegistry.setSuperclassChain(DotNetArgTypeConverter.convertNested(currentInterfaceName), new String[0]);

    String finalString = DotNetArgTypeConverter.convertNested(currentInterfaceName);
    // The marker is appended after the supplied names in a new, longer array, so the caller's
    // array is not altered.
    String[] finalInterfaceNames = addMarkerInterface(byValueCode, dotNetInterfaceNames);

    // First, update the .Net class register to include this finalClass.
    DotNetClassRegistry.setByValueCode(currentInterfaceName, byValueCode);

    JavaProxyClass proxyClass = new JavaProxyClass(finalString,
                                             DotNetArgTypeConverter.convertNested(finalInterfaceNames),
                                             DotNetArgTypeConverter.convertNested(methodList, byValueType),
                                             DotNetArgTypeConverter.convertNestedInterfaces(byValueType),
                                             _final, _static, _abstract);
    // Stored under its converted name, and createInterfaceHelperClass derives the helper name from
    // that same converted name.
    classMap.put(finalString, proxyClass);
    DotNetClassRegistry.setPresent(finalString);

    // Create the Helper class for this interface.
    createInterfaceHelperClass(finalString, _final);

    return proxyClass;
  }

  /**
   * Example: "Foo.IBar" gives the helper "Foo.IBarHelper", extending "System.Object" with no
   * interfaces or methods. Unlike the interface, the helper is not recorded in
   * DotNetClassRegistry.
   */
  private void createInterfaceHelperClass(String className, boolean _final) {
    String helperClassName = className + "Helper";

    JavaProxyClass helperClass = new JavaProxyClass(helperClassName, "System.Object", new String[0],
                                             new String[0], new boolean[0], true, true, _final, true, false, null, false);
    classMap.put(helperClassName, helperClass);
  }

  /**
   * Called from close only when the evaluation flag passed to the constructor was true, so the
   * indicator class is written only in that case.
   */
  private void addEvalLicenseIndicator(boolean is50Targeted) {
    EvalLicenseIndicatorGenerator eli = new EvalLicenseIndicatorGenerator(is50Targeted);
    classMap.put("com.jalvivik.jnbcore.EvalLicenseIndicator", eli);
  }

  /**
   * Each wrapper is keyed by the class name it is written under; the enum wrapper is added only
   * when is50Targeted is true.
   */
  private void addDotNetWrappers(boolean is50Targeted) {
    DotNetStringProxyClass dnsp = new DotNetStringProxyClass(is50Targeted);
    classMap.put("System.DotNetString", dnsp);

    DotNetArrayProxyClass dnap = new DotNetArrayProxyClass(is50Targeted);
    classMap.put("System.DotNetArray", dnap);

    if (is50Targeted) {
      DotNetEnumProxyClass dnep = new DotNetEnumProxyClass();
      classMap.put("System.DotNetEnum", dnep);
    }
  }

  /**
   * Adds the generic BoxedValue proxy and one proxy for each listed .NET value type. Each
   * constructor call names the Java-side class, the .NET type it boxes and a third name argument,
   * and each proxy is stored under its Java-side class name.
   */
  private void addBoxedValueProxies(boolean is50Targeted) {
    BoxedValueProxyClass bvp = new BoxedValueProxyClass(is50Targeted);
    classMap.put("System.BoxedValue", bvp);

    // Example: this proxy is stored under "System.BoxedInt" and, at close, written as the entry
    // "System/BoxedInt.class".
    BoxedValueProxyClass bvpInt = new BoxedValueProxyClass("System.BoxedInt",
                                                           "System.Int32",
                                                           "intValue",
                                                           is50Targeted);
    classMap.put("System.BoxedInt", bvpInt);

    BoxedValueProxyClass bvpShort = new BoxedValueProxyClass("System.BoxedShort",
                                                             "System.Int16",
                                                             "shortValue",
                                                             is50Targeted);
    classMap.put("System.BoxedShort", bvpShort);

    BoxedValueProxyClass bvpLong = new BoxedValueProxyClass("System.BoxedLong",
                                                            "System.Int64",
                                                            "longValue",
                                                            is50Targeted);
    classMap.put("System.BoxedLong", bvpLong);

    BoxedValueProxyClass bvpFloat = new BoxedValueProxyClass("System.BoxedFloat",
                                                             "System.Single",
                                                             "floatValue",
                                                             is50Targeted);
    classMap.put("System.BoxedFloat", bvpFloat);

    BoxedValueProxyClass bvpDouble = new BoxedValueProxyClass("System.BoxedDouble",
                                                              "System.Double",
                                                              "doubleValue",
                                                              is50Targeted);
    classMap.put("System.BoxedDouble", bvpDouble);

    BoxedValueProxyClass bvpBoolean = new BoxedValueProxyClass("System.BoxedBoolean",
                                                               "System.Boolean",
                                                               "booleanValue",
                                                               is50Targeted);
    classMap.put("System.BoxedBoolean", bvpBoolean);

    BoxedValueProxyClass bvpSByte = new BoxedValueProxyClass("System.BoxedSByte",
                                                             "System.SByte",
                                                             "sbyteValue",
                                                             is50Targeted);
    classMap.put("System.BoxedSByte", bvpSByte);

    BoxedValueProxyClass bvpChar = new BoxedValueProxyClass("System.BoxedChar",
                                                            "System.Char",
                                                            "charValue",
                                                            is50Targeted);
    classMap.put("System.BoxedChar", bvpChar);

    BoxedValueProxyClass bvpUInt = new BoxedValueProxyClass("System.BoxedUInt",
                                                            "System.UInt32",
                                                            "longValue",
                                                            is50Targeted);
    classMap.put("System.BoxedUInt", bvpUInt);

    BoxedValueProxyClass bvpUShort = new BoxedValueProxyClass("System.BoxedUShort",
                                                              "System.UInt16",
                                                              "intValue",
                                                              is50Targeted);
    classMap.put("System.BoxedUShort", bvpUShort);

    BoxedValueProxyClass bvpULong = new BoxedValueProxyClass("System.BoxedULong",
                                                             "System.UInt64",
                                                             "floatValue",
                                                             is50Targeted);
    classMap.put("System.BoxedULong", bvpULong);

    BoxedValueProxyClass bvpByte = new BoxedValueProxyClass("System.BoxedByte",
                                                            "System.Byte",
                                                            "shortValue",
                                                            is50Targeted);
    classMap.put("System.BoxedByte", bvpByte);
  }

  /**
   * Example: "System.BoxedInt" becomes "System/BoxedInt.class". Only dots are replaced, so every
   * other character of the name is kept as it is.
   */
  private static String entryName(String className) {
    return className.replace('.', '/') + ".class";
  }

  /*
   * Given array of <classNames>, returns array of strings, where each entry
   * consists of the corresponding <className> + "Helper".
   */
  private static String[] makeHelper(String[] classNames) {
    String[] interfaceList = new String[classNames.length];
    for (int i = 0; i < classNames.length; i++) {
      interfaceList[i] = classNames[i] + "Helper";
    }
    return interfaceList;
  }

  private static String[] addMarkerInterface(int byValueCode, String[] dotNetInterfaceNames) {
    /* based on the by-value code, add different byvalue marker interface */
    switch (byValueCode) {
      // BY_REFERENCE returns the very array passed in rather than a copy, so for a by-reference
      // delegate the shared delegateInterfaceList itself reaches JavaProxyClass.
      case BY_REFERENCE:
        break;  // don't add marker interface
      case BY_VALUE_PUBLIC_FIELDS:
        dotNetInterfaceNames = addMarkerInterface(dotNetInterfaceNames, "com.jalvivik.jnbcore.ByValuePubFieldsMarker");
        break;
      case BY_VALUE_JAVA_BEANS:
        dotNetInterfaceNames = addMarkerInterface(dotNetInterfaceNames, "com.jalvivik.jnbcore.ByValueJavaBeansMarker");
        break;
      case BY_VALUE_MAPPED_COLLECTION:
        dotNetInterfaceNames = addMarkerInterface(dotNetInterfaceNames, "com.jalvivik.jnbcore.ByValueMappedCollectionMarker");
        break;
      // Any code other than the four handled constants throws DotNetSideException, with the
      // localized message followed by a space and the numeric code.
      default:
        throw new DotNetSideException(Messages.getString("PROXYJARFILE_ADDMARKERINTERFACE") + " " + byValueCode); //$NON-NLS-1$
    }
    return dotNetInterfaceNames;
  }

  /*
   * Takes an array of String, and adds a String to the end of it.
   */
  static String[] addMarkerInterface(String[] interfaces, String interfaceName) {
    // Copies element by element into an array one slot longer and leaves the input untouched.
    // Example: {"A","B"} plus "M" gives size 2, a three-slot result and "M" at index 2. A null
    // input array throws NullPointerException on length.
    int size = interfaces.length;
    String[] result = new String[size+1];
    for (int i=0; i<size; i++) {
      result[i] = interfaces[i];
    }
    result[size] = interfaceName;
    return result;
  }
} // end ProxyJarFile
