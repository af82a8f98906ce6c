/*
 * Turns the SOAP-encoded DOM of a bridge message back into Java values: primitives and strings,
 * arrays, handles to Java and .NET objects, remote exceptions, callbacks, multi-result tables and
 * by-value objects rebuilt by reflection. The constructor checks the body's first non-text child,
 * and deserialize then walks one argument element through the recursive getSingleArgument, which
 * picks a branch by href, tag name or local name. Elements reached through href are looked up in
 * an id table the caller builds beforehand, keyed by id without the leading '#'. Type strings from
 * xsi:type and SOAP-ENC:arrayType pass through addPackageName and two static lookup tables to
 * become Java classes. Leaf text is parsed by getTextValue and convertToJavaObject, and
 * unwrapArray swaps handles inside arrays for live objects.
 */
package com.jalvivik.jnbcore.formatters.soap;

import com.jalvivik.jnbcore.BoxedValueFactory;
import com.jalvivik.jnbcore.ClassRegistry;
import com.jalvivik.jnbcore.DebugConstants;
import com.jalvivik.jnbcore.DotNetArgTypeConverter;
import com.jalvivik.jnbcore.DotNetMappedClass;
import com.jalvivik.jnbcore.DotNetObjectBase;
import com.jalvivik.jnbcore.DotNetSideException;
import com.jalvivik.jnbcore.DotNetWrapperFactory;
import com.jalvivik.jnbcore.IDotNetSideProxy;
import com.jalvivik.jnbcore.JNBArrayWrapper;
import com.jalvivik.jnbcore.JNBCallback;
import com.jalvivik.jnbcore.JNBDotNetObjID;
import com.jalvivik.jnbcore.JNBDotNetValueObject;
import com.jalvivik.jnbcore.JNBException;
import com.jalvivik.jnbcore.JNBObjID;
import com.jalvivik.jnbcore.JNBValueObject;
import com.jalvivik.jnbcore.JavaSideProperties;
import com.jalvivik.jnbcore.JavaSidePropertiesException;
import com.jalvivik.jnbcore.MappedClass;
import com.jalvivik.jnbcore.MappedClassConstants;
import com.jalvivik.jnbcore.MessageKeys;
import com.jalvivik.jnbcore.Messages;
import com.jalvivik.jnbcore.NullValue;
import com.jalvivik.jnbcore.ObjectRegistry;
import com.jalvivik.jnbcore.java50.EnumInfo;

import java.io.IOException;
import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Hashtable;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import java.util.Base64;


/**
 * The constant interfaces supply names used here without qualification. All conversion tables are
 * static and filled once when the class loads, so an instance holds only the checked response
 * element and its document, and nothing is shared between calls apart from those read-only tables
 * and the security flag.
 */
public class SOAPDeserializer implements SOAPNamespaceConstants, DebugConstants, MessageKeys {
	/**
	 * the DOM element that is the root element of the deserializer (i.e. the
	 * one returned by SOAPBodyElement.getFirstNonTextChild() from the
	 * corresponding SOAPBodyElement.
	 * 
	 */
	private Element responseElement;
	/**
	 * the Document containing responseElement
	 * 
	 */
	private Document document;

	/**
	 * Parameter list used to look up a constructor taking one long on a mapped Date class, so the
	 * Java date path can build the object from milliseconds since the epoch.
	 */
	private static Class[] longParams = { long.class };

	/**
	 * Class object for System.Object, or null when the context class loader cannot find it.
	 * adjustBaseType returns it in place of java.lang.Object for arrays and values that go to the
	 * .NET side.
	 */
	private static Class dotNetObjectClass;

	/**
	 * When true, a SecurityException raised while setting one field of a non-mapped .NET by-value
	 * object aborts the whole deserialization. When false, that field is skipped and the rest are
	 * still set. Written once by the static block below.
	 */
	private static boolean throwSecurityException = false;

	static {
		try {
			// Loaded by name with initialize set to false so no static initialiser runs here. A
			// missing class is ignored and simply leaves the field null.
			dotNetObjectClass = Class.forName("System.Object", false, Thread.currentThread().getContextClassLoader());
		} catch (ClassNotFoundException cnfe) {
		}
		try {
			String throwSEStr;
			// Precedence is the properties file value, then the system property, then a default of
			// "true". Only a case-insensitive "true" turns throwing on; any other text turns it
			// off.
			if (JavaSideProperties.isPropsFileSet()) {
				throwSEStr = JavaSideProperties.getInstance().getProperty("javaSide.throwSecurityException");
				if (throwSEStr == null)
					throwSEStr = System.getProperty("javaSide.throwSecurityException", "true");
				throwSecurityException = throwSEStr == null ? false : throwSEStr.equalsIgnoreCase("true");
			} else {
				// If a properties file is not set, then we fall back
				// to getting the property from the command line only
				throwSEStr = System.getProperty("javaSide.throwSecurityException", "true");
				throwSecurityException = throwSEStr == null ? false : throwSEStr.equalsIgnoreCase("true");
			}
		} catch (JavaSidePropertiesException e) {
			// An error occurred when loading the properties, so we fall
			// back to getting the property from the command line,
			String throwSEStr = System.getProperty("javaSide.throwSecurityException", "true");
			// A failure to load the properties file is not fatal; the command-line property
			// decides instead, again defaulting to "true".
			throwSecurityException = throwSEStr == null ? false : throwSEStr.equalsIgnoreCase("true");
		}
	}

	/**
	 * Class of byte[], returned by convertSoapTypeToJavaClass for the base64 type name.
	 */
	private final static Class byteArrayType;
	/**
	 * Maps type names without a namespace prefix to JVM descriptor strings such as "I" or
	 * "Ljava.lang.String;". convertToJavaComponentType prefixes '[' characters to these
	 * descriptors to load multi-dimensional array classes by name.
	 */
	private static Hashtable arrayComponentConversionTable;
	/**
	 * Maps the same names to Class objects for scalars and for the component of a one-dimensional
	 * array. Lookups are case-sensitive, which is why each type appears under several spellings.
	 */
	private static Hashtable scalarTypeConversionTable;

	static {
		byteArrayType = (new byte[0]).getClass();

		// create conversion tables
		arrayComponentConversionTable = new Hashtable();
		scalarTypeConversionTable = new Hashtable();

		// arrayComponentConversionTable keys
		arrayComponentConversionTable.put("anyType", "Ljava.lang.Object;");
		arrayComponentConversionTable.put("ur-type", "Ljava.lang.Object;");
		arrayComponentConversionTable.put("System.Object", "Ljava.lang.Object;");
		arrayComponentConversionTable.put("JNBObjID", "Lcom.jalvivik.jnbcore.JNBObjID;");
		arrayComponentConversionTable.put("JNBDotNetObjID", "Lcom.jalvivik.jnbcore.JNBDotNetObjID;");
		arrayComponentConversionTable.put("string", "Ljava.lang.String;");
		arrayComponentConversionTable.put("String", "Ljava.lang.String;");
		arrayComponentConversionTable.put("System.String", "Ljava.lang.String;");
		arrayComponentConversionTable.put("Int", "I");
		arrayComponentConversionTable.put("int", "I");
		arrayComponentConversionTable.put("Int32", "I");
		arrayComponentConversionTable.put("System.Int32", "I");
		arrayComponentConversionTable.put("int32", "I");
		arrayComponentConversionTable.put("short", "S");
		arrayComponentConversionTable.put("Short", "S");
		arrayComponentConversionTable.put("Int16", "S");
		arrayComponentConversionTable.put("System.Int16", "S");
		arrayComponentConversionTable.put("int16", "S");
		arrayComponentConversionTable.put("long", "J");
		arrayComponentConversionTable.put("Long", "J");
		arrayComponentConversionTable.put("Int64", "J");
		arrayComponentConversionTable.put("System.Int64", "J");
		arrayComponentConversionTable.put("int64", "J");
		arrayComponentConversionTable.put("float", "F");
		arrayComponentConversionTable.put("Float", "F");
		arrayComponentConversionTable.put("single", "F");
		arrayComponentConversionTable.put("Single", "F");
		arrayComponentConversionTable.put("System.Single", "F");
		arrayComponentConversionTable.put("double", "D");
		arrayComponentConversionTable.put("Double", "D");
		arrayComponentConversionTable.put("System.Double", "D");
		arrayComponentConversionTable.put("uInt16", "C");
		arrayComponentConversionTable.put("UInt16", "C");
		arrayComponentConversionTable.put("System.UInt16", "C");
		arrayComponentConversionTable.put("unsignedShort", "C");
		arrayComponentConversionTable.put("UnsignedShort", "C");
		arrayComponentConversionTable.put("char", "C");
		arrayComponentConversionTable.put("Char", "C");
		arrayComponentConversionTable.put("System.Char", "C");
		arrayComponentConversionTable.put("byte", "B");
		arrayComponentConversionTable.put("Byte", "B");
		arrayComponentConversionTable.put("System.Byte", "B");
		arrayComponentConversionTable.put("UnsignedByte", "B");
		arrayComponentConversionTable.put("unsignedByte", "B");
		arrayComponentConversionTable.put("sbyte", "B");
		arrayComponentConversionTable.put("Sbyte", "B");
		arrayComponentConversionTable.put("System.Sbyte", "B");
		arrayComponentConversionTable.put("System.SByte", "B");
		arrayComponentConversionTable.put("bool", "Z");
		arrayComponentConversionTable.put("Bool", "Z");
		arrayComponentConversionTable.put("Boolean", "Z");
		arrayComponentConversionTable.put("System.Boolean", "Z");
		arrayComponentConversionTable.put("boolean", "Z");
		// unsigned .NET types are mapped to wider signed Java types
		arrayComponentConversionTable.put("UnsignedInt", "J");
		arrayComponentConversionTable.put("unsignedInt", "J");
		arrayComponentConversionTable.put("uInt32", "J");
		arrayComponentConversionTable.put("UInt32", "J");
		arrayComponentConversionTable.put("System.UInt32", "J");
		arrayComponentConversionTable.put("UnsignedLong", "F");
		arrayComponentConversionTable.put("unsignedLong", "F");
		arrayComponentConversionTable.put("uInt64", "F");
		arrayComponentConversionTable.put("UInt64", "F");
		arrayComponentConversionTable.put("System.UInt64", "F");

		// scalarTypeConversionTable keys
		try {
			// Class.forName is used only for JDK and core classes. If any of them is missing, the
			// catch below prints two messages and ends the process, so the tables are never left
			// half-filled.
			scalarTypeConversionTable.put("anyType", Class.forName("java.lang.Object"));
			scalarTypeConversionTable.put("ur-type", Class.forName("java.lang.Object"));
			scalarTypeConversionTable.put("JNBObjID",
					Class.forName("com.jalvivik.jnbcore.JNBObjID"));
			scalarTypeConversionTable.put("JNBDotNetObjID",
					Class.forName("com.jalvivik.jnbcore.JNBDotNetObjID"));
			scalarTypeConversionTable.put("string", Class.forName("java.lang.String"));
			scalarTypeConversionTable.put("String", Class.forName("java.lang.String"));
			scalarTypeConversionTable.put("int", int.class);
			scalarTypeConversionTable.put("Int", int.class);
			scalarTypeConversionTable.put("int32", int.class);
			scalarTypeConversionTable.put("Int32", int.class);
			scalarTypeConversionTable.put("System.Int32", int.class);
			scalarTypeConversionTable.put("short", short.class);
			scalarTypeConversionTable.put("Short", short.class);
			scalarTypeConversionTable.put("int16", short.class);
			scalarTypeConversionTable.put("Int16", short.class);
			scalarTypeConversionTable.put("System.Int16", short.class);
			scalarTypeConversionTable.put("long", long.class);
			scalarTypeConversionTable.put("Long", long.class);
			scalarTypeConversionTable.put("int64", long.class);
			scalarTypeConversionTable.put("Int64", long.class);
			scalarTypeConversionTable.put("System.Int64", long.class);
			scalarTypeConversionTable.put("float", float.class);
			scalarTypeConversionTable.put("Float", float.class);
			scalarTypeConversionTable.put("single", float.class);
			scalarTypeConversionTable.put("Single", float.class);
			scalarTypeConversionTable.put("System.Single", float.class);
			scalarTypeConversionTable.put("double", double.class);
			scalarTypeConversionTable.put("Double", double.class);
			scalarTypeConversionTable.put("System.Double", double.class);
			scalarTypeConversionTable.put("uInt16", char.class);
			scalarTypeConversionTable.put("UInt16", char.class);
			scalarTypeConversionTable.put("System.UInt16", char.class);
			scalarTypeConversionTable.put("unsignedShort", char.class);
			scalarTypeConversionTable.put("UnsignedShort", char.class);
			scalarTypeConversionTable.put("char", char.class);
			scalarTypeConversionTable.put("Char", char.class);
			scalarTypeConversionTable.put("System.Char", char.class);
			scalarTypeConversionTable.put("Byte", byte.class);
			scalarTypeConversionTable.put("System.Byte", byte.class);
			scalarTypeConversionTable.put("byte", byte.class);
			scalarTypeConversionTable.put("UnsignedByte", byte.class);
			scalarTypeConversionTable.put("unsignedByte", byte.class);
			scalarTypeConversionTable.put("sbyte", byte.class);
			scalarTypeConversionTable.put("Sbyte", byte.class);
			scalarTypeConversionTable.put("System.Sbyte", byte.class);
			scalarTypeConversionTable.put("Bool", boolean.class);
			scalarTypeConversionTable.put("bool", boolean.class);
			scalarTypeConversionTable.put("Boolean", boolean.class);
			scalarTypeConversionTable.put("System.Boolean", boolean.class);
			scalarTypeConversionTable.put("boolean", boolean.class);
			// unsigned .NET types are mapped to wider signed Java types
			scalarTypeConversionTable.put("UnsignedInt", long.class);
			scalarTypeConversionTable.put("unsignedInt", long.class);
			scalarTypeConversionTable.put("uInt32", long.class);
			scalarTypeConversionTable.put("UInt32", long.class);
			scalarTypeConversionTable.put("System.UInt32", long.class);
			scalarTypeConversionTable.put("UnsignedLong", float.class);
			scalarTypeConversionTable.put("unsignedLong", float.class);
			scalarTypeConversionTable.put("uInt64", float.class);
			scalarTypeConversionTable.put("UInt64", float.class);
			scalarTypeConversionTable.put("System.UInt64", float.class);
		} catch (ClassNotFoundException cnfe) {
			System.out.println(Messages.getString("SOAPDESERIALIZER_STATIC_1"));
			System.out.println(Messages.getString("SOAPDESERIALIZER_STATIC_2"));
			cnfe.printStackTrace();
			// Terminates the JVM with status 1 while this class is still initialising; there is no
			// fallback path.
			Runtime.getRuntime().exit(1);
		}
	}

	/**
	 * Keeps the document and the body's first non-text child. Fails when the body has no such
	 * child, or when that child's namespace is neither one of the three accepted dispatcher
	 * namespaces nor the SOAP envelope namespace.
	 */
	public SOAPDeserializer(Document doc, SOAPBodyElement body) throws SOAPException {
		document = doc;
		responseElement = body.getFirstNonTextChild();
		if (responseElement == null) {
			throw new SOAPException(Messages.getString("SOAPDESERIALIZER_CONSTRUCTOR_1"));
		}
		String namespaceURI = responseElement.getNamespaceURI();
		if (!namespaceURI
				.equals("http://schemas.microsoft.com/clr/nsassem/com.jalvivik.jnbcore.IJNBDotNetDispatcher/JNBShare")
				&& !namespaceURI
						.equals("http://schemas.microsoft.com/clr/nsassem/com.jalvivik.jnbcore.IJNBDispatcher/JNBShare")
				&& !namespaceURI
						.equals("http://schemas.microsoft.com/clr/nsassem/com.jalvivik.jnbcore.JNBDispatcher/JNBShare")
				&& !namespaceURI.equals("http://schemas.xmlsoap.org/soap/envelope/")) {
			throw new SOAPException(Messages.getString("SOAPDESERIALIZER_CONSTRUCTOR_2"));
		}
	}

	/**
	 * Returns the proxy used as the parent when .NET handles found inside a container are
	 * converted. Only DotNetObjectBase instances have a proxy, so ordinary Java collections and
	 * beans yield null.
	 */
	private static IDotNetSideProxy getMyDotNetSideProxy(Object javaObj) {
		if (javaObj instanceof DotNetObjectBase) {
			return ((DotNetObjectBase) javaObj).getMyDotNetSideProxy();
		} else {
			return null;
		}
	}

	/**
	 * Entry point for one argument element. No expected type is passed, so leaf text without an
	 * xsi:type comes back as a String. Every id that an href can name must already be in idTable,
	 * keyed without its '#'.
	 */
	public Object deserialize(Element firstChild, Hashtable idTable) throws SOAPException {
		return getSingleArgument(firstChild, idTable, null);
	}

	/**
	 * Recursive dispatcher. The order of the branches matters: an href is followed before anything
	 * else, the two array checks come before xsi:null, and any element not matched by tag or local
	 * name falls through to getTextValue. xsdType is the type the caller expects, such as an
	 * array's item type or a field's class name. It only changes how leaf text is parsed.
	 */
	private Object getSingleArgument(Element argElement, Hashtable idTable, String xsdType)
			throws SOAPException {
		if (argElement.hasAttribute("href")) {
			String idStr = argElement.getAttribute("href");
			// Both "#5" and "5" resolve to id "5". An id missing from the table is reported as an
			// error, never as a null.
			if (idStr.charAt(0) == '#') {
				idStr = idStr.substring(1);
			}
			Element target = (Element) idTable.get(idStr);
			if (target != null) {
				// The expected type is passed through unchanged, so a referenced element is parsed
				// exactly as if it were written inline.
				return getSingleArgument(target, idTable, xsdType);
			} else {
				throw new SOAPException(Messages.getString("SOAPDESERIALIZER_GETSINGLEARGUMENT_1"));
			}
		} else if (argElement.getTagName().equals("SOAP-ENC:Array")) {
			// handle byte[], which is encoded as a base64 Binary
			if (argElement.getAttribute("xsi:type").equals("SOAP-ENC:base64")) {
				// A base64-encoded byte array keeps its data in the first child text node and
				// returns a byte[] directly, skipping the item loop below.
				String text = argElement.getChildNodes().item(0).getNodeValue();
				try {
					// The MIME decoder ignores line separators and other characters outside the
					// base64 alphabet, so wrapped encoded text still decodes. Malformed input
					// raises IllegalArgumentException, which is reported as a SOAPException.
					return Base64.getMimeDecoder().decode(text);
				} catch (IllegalArgumentException ioe) {
					throw new SOAPException(Messages.getString("SOAPDESERIALIZER_GETSINGLEARGUMENT_2"));
				}
			}
			// After addPackageName, with the prefix left as is, "xsd:int[3]" gives item type
			// "xsd:int", length 3 and component int.class. "xsd:int[][3]" gives item type
			// "xsd:int[]", length 3 and component int[], so the result is an int[3][] whose items
			// are parsed as arrays themselves.
			String arrayType = argElement.getAttribute("SOAP-ENC:arrayType");
			arrayType = addPackageName(arrayType, argElement);
			String currentXsdType = arrayType.substring(0, arrayType.lastIndexOf('['));
			int arrayLength = getArrayLength(arrayType);
			Class componentType = convertToJavaComponentType(arrayType);
			// A char array becomes an int array when the caller expects xsd:anyType. The numeric
			// item values are then stored as ints instead of being narrowed to char.
			if (componentType == char.class) {
				if (currentXsdType != null) {
					if (xsdType != null && xsdType.equals("xsd:anyType")) {
						componentType = int.class;
					}
				}
			}
			Object result = Array.newInstance(componentType, arrayLength);
			boolean isPrimType = componentType.isPrimitive();
			boolean isEnum = EnumInfo.isEnum(componentType);
			// getElementsByTagName searches all descendants and returns them in document order.
			// Item i is written to index i of the array sized from arrayType.
			NodeList nl = argElement.getElementsByTagName("item");
			int len = nl.getLength();
			for (int i = 0; i < len; i++) {
				// Each item is parsed with the array's item type as its expected type, so text
				// items come back as the matching wrapper objects.
				Object obj = getSingleArgument((Element) nl.item(i), idTable, currentXsdType);
				// special handling for primitive types
				if (componentType == char.class && obj instanceof Integer) {
					char newChar = (char) ((Integer) obj).intValue();
					obj = new Character(newChar);
				}
				// Wrapper values are written into primitive arrays through the typed setter and
				// into reference arrays as the boxed object itself.
				if (obj instanceof Integer) {
					if (isPrimType) {
						Array.setInt(result, i, ((Integer) obj).intValue());
					} else {
						Array.set(result, i, obj);
					}
				} else if (obj instanceof Boolean) {
					if (isPrimType) {
						Array.setBoolean(result, i, ((Boolean) obj).booleanValue());
					} else {
						Array.set(result, i, obj);
					}
				} else if (obj instanceof Short) {
					if (isPrimType) {
						Array.setShort(result, i, ((Short) obj).shortValue());
					} else {
						Array.set(result, i, obj);
					}
				} else if (obj instanceof Long) {
					if (isPrimType) {
						Array.setLong(result, i, ((Long) obj).longValue());
					} else {
						Array.set(result, i, obj);
					}
				} else if (obj instanceof Float) {
					if (isPrimType) {
						Array.setFloat(result, i, ((Float) obj).floatValue());
					} else {
						Array.set(result, i, obj);
					}
				} else if (obj instanceof Double) {
					if (isPrimType) {
						Array.setDouble(result, i, ((Double) obj).doubleValue());
					} else {
						Array.set(result, i, obj);
					}
				} else if (obj instanceof Character) {
					if (isPrimType) {
						Array.setChar(result, i, ((Character) obj).charValue());
					} else {
						Array.set(result, i, obj);
					}
				} else if (obj instanceof Byte) {
					if (isPrimType) {
						Array.setByte(result, i, ((Byte) obj).byteValue());
					} else {
						Array.set(result, i, obj);
					}
				} else {
					// For an enum component type, the item is taken to be the text of the
					// constant's name and is resolved through EnumInfo.
					if (isEnum) {
						Array.set(result, i, EnumInfo.getEnum(componentType.getName(),
								(String) obj));
					} else {
						Array.set(result, i, obj);
					}
				}
			}
			return result;
		} else if (argElement.getLocalName().equals("JNBArrayWrapper")) {
			// A wrapper carries its .NET array type name in m_arrayName. That name becomes the
			// expected type when m_array is parsed, and both are returned together without further
			// conversion.
			NodeList arrayNameNodes = argElement.getElementsByTagName("m_arrayName");
			String arrayName = (String) getTextValue((Element) arrayNameNodes.item(0), idTable,
					null);
			NodeList arrayNodes = argElement.getElementsByTagName("m_array");
			Object array = getSingleArgument((Element) arrayNodes.item(0), idTable, arrayName);
			return new JNBArrayWrapper(arrayName, array);
		} else if (argElement.hasAttribute("xsi:null")) {
			// Only xsi:null="1" means null; any other value of the attribute is rejected.
			if (argElement.getAttribute("xsi:null").equals("1")) {
				return null;
			} else {
				throw new SOAPException(Messages.getString("SOAPDESERIALIZER_GETSINGLEARGUMENT_3")); //$NON-NLS-1$
			}
		} else if (argElement.getLocalName().equals("JNBObjID")) {
			// Java object handle: exactly one javaObjID and one actualClassName descendant are
			// required. The handle is returned as it is; the branches below resolve it through
			// ObjectRegistry where a live object is needed.
			NodeList objIDNodes = argElement.getElementsByTagName("javaObjID");
			if (objIDNodes.getLength() != 1) {
				throw new SOAPException(Messages.getString("SOAPDESERIALIZER_GETSINGLEARGUMENT_4"));
			}
			String objID = (String) getTextValue((Element) objIDNodes.item(0), idTable, null);
			NodeList actualClassNameNodes = argElement
					.getElementsByTagName("actualClassName");
			if (actualClassNameNodes.getLength() != 1) {
				throw new SOAPException(Messages.getString("SOAPDESERIALIZER_GETSINGLEARGUMENT_5"));
			}
			String actualClassName = (String) getTextValue((Element) actualClassNameNodes.item(0),
					idTable, null);
			return new JNBObjID(objID, actualClassName);
		} else if (argElement.getLocalName().equals("JNBDotNetObjID")) {
			// .NET object handle, read the same way from dotNetObjID and actualClassName. Turning
			// it into a Java proxy is left to the code that receives it.
			NodeList objIDNodes = argElement.getElementsByTagName("dotNetObjID");
			if (objIDNodes.getLength() != 1) {
				throw new SOAPException(Messages.getString("SOAPDESERIALIZER_GETSINGLEARGUMENT_4"));
			}
			String objID = (String) getTextValue((Element) objIDNodes.item(0), idTable, null);
			NodeList actualClassNameNodes = argElement
					.getElementsByTagName("actualClassName");
			if (actualClassNameNodes.getLength() != 1) {
				throw new SOAPException(Messages.getString("SOAPDESERIALIZER_GETSINGLEARGUMENT_5"));
			}
			String actualClassName = (String) getTextValue((Element) actualClassNameNodes.item(0),
					idTable, null);
			return new JNBDotNetObjID(objID, actualClassName);
		} else if (argElement.getLocalName().equals("JNBDotNetMultiResult")) {
			// Builds a Hashtable from numbered children key1, valueType1, value1, and so on up to
			// numEntries. Keys are parsed as System.Object. .NET handles become Java proxies, .NET
			// value objects are unwrapped, and arrays are rebuilt with unwrapArray.
			Hashtable result = new Hashtable();
			NodeList numEntriesNodes = argElement.getElementsByTagName("numEntries");
			if (numEntriesNodes.getLength() != 1) {
				throw new SOAPException(Messages.getString("SOAPDESERIALIZER_GETSINGLEARGUMENT_13"));
			}
			int numEntries = Integer.parseInt((String) getTextValue(
					(Element) numEntriesNodes.item(0), idTable, null));
			// Numbering starts at 1, so a numEntries of 0 yields an empty table. Because
			// getElementsByTagName also matches nested elements, each numbered name must occur
			// exactly once anywhere below this element.
			for (int i = 1; i <= numEntries; i++) {
				Object key = null;
				String keyName = "key" + i;
				NodeList keyNodes = argElement.getElementsByTagName(keyName);
				if (keyNodes.getLength() != 1) {
					throw new SOAPException(Messages.getString("SOAPDESERIALIZER_GETSINGLEARGUMENT_23")
							+ " " + i);
				}
				key = getSingleArgument((Element) keyNodes.item(0), idTable,
						"System.Object");
				if (key != null && key instanceof JNBDotNetObjID) {
					// A .NET handle is converted using the handle's own class as the target type
					// and no parent proxy.
					key = DotNetObjectBase.convertObjToJava(key, key.getClass());
				} else {
					if (key != null && key instanceof JNBDotNetValueObject) {
						key = ((JNBDotNetValueObject) key).getObject();
					} else {
						if (key != null
								&& (key instanceof JNBArrayWrapper || key.getClass().isArray())) {
							if (key instanceof JNBArrayWrapper) {
								key = ((JNBArrayWrapper) key).getArray();
							}
							key = unwrapArray(key, key.getClass().getComponentType(), null);
						}
					}
				}
				Object value = null;
				String valueTypeName = "valueType" + i;
				// valueType may be missing if its type is System.Object
				NodeList valueTypeNodes = argElement.getElementsByTagName(valueTypeName);
				String typeName = null;
				// A missing valueType means System.Object; more than one is an error that names
				// the entry number.
				if (valueTypeNodes.getLength() == 0) {
					typeName = "System.Object";
				} else {
					if (valueTypeNodes.getLength() != 1) {
						throw new SOAPException(Messages.getString("SOAPDESERIALIZER_GETSINGLEARGUMENT_21")
								+ " " + i);
					}
					typeName = (String) getTextValue((Element) valueTypeNodes.item(0),
							idTable, null);
				}
				String valueName = "value" + i;
				NodeList valueNodes = argElement.getElementsByTagName(valueName);
				if (valueNodes.getLength() != 1) {
					throw new SOAPException(Messages.getString("SOAPDESERIALIZER_GETSINGLEARGUMENT_22")
							+ " " + i);
				}
				value = getSingleArgument((Element) valueNodes.item(0), idTable, typeName);
				// Values are converted like keys, except that arrays pass through adjustBaseType,
				// so Object components become System.Object.
				if (value != null && value instanceof JNBDotNetObjID) {
					result.put(key, DotNetObjectBase.convertObjToJava(value, value.getClass()));
				} else {
					if (value != null && value instanceof JNBDotNetValueObject) {
						result.put(key, ((JNBDotNetValueObject) value).getObject());
					} else {
						if (value != null
								&& (value.getClass().isArray() || (value instanceof JNBArrayWrapper))) {
							if (value instanceof JNBArrayWrapper) {
								value = ((JNBArrayWrapper) value).getArray();
							}
							result.put(key, unwrapArray(value,
									adjustBaseType(value.getClass().getComponentType()), null));
						} else {
							// Hashtable rejects null values, so a null is stored as the NullValue
							// marker instead.
							if (value == null)
								value = NullValue.nullValue();
							result.put(key, value);
						}
					}
				}
			}
			return result;
		} else if (argElement.getLocalName().equals("JNBException")) {
			// Rebuilds an exception raised on the other side. objID must parse as a long, and
			// innerClassName, Message and innerStackTrace must each appear exactly once.
			NodeList objIDNodes = argElement.getElementsByTagName("objID");
			if (objIDNodes.getLength() != 1) {
				throw new SOAPException(Messages.getString("SOAPDESERIALIZER_GETSINGLEARGUMENT_6"));
			}
			String objIDStr = (String) getTextValue((Element) objIDNodes.item(0), idTable, null);
			long objID = 0;
			try {
				objID = Long.parseLong(objIDStr);
			} catch (NumberFormatException nfe) {
				throw new SOAPException(Messages.getString("SOAPDESERIALIZER_GETSINGLEARGUMENT_7")); //$NON-NLS-1$
			}
			NodeList actualClassNameNodes = argElement
					.getElementsByTagName("innerClassName");
			if (actualClassNameNodes.getLength() != 1) {
				throw new SOAPException(Messages.getString("SOAPDESERIALIZER_GETSINGLEARGUMENT_5"));
			}
			String actualClassName = (String) getTextValue((Element) actualClassNameNodes.item(0),
					idTable, null);
			NodeList messageNodes = argElement.getElementsByTagName("Message");
			if (messageNodes.getLength() != 1) {
				throw new SOAPException(Messages.getString("SOAPDESERIALIZER_GETSINGLEARGUMENT_8"));
			}
			String message = (String) getTextValue((Element) messageNodes.item(0), idTable, null);
			NodeList stackTraceNodes = argElement.getElementsByTagName("innerStackTrace");
			if (stackTraceNodes.getLength() != 1) {
				throw new SOAPException(Messages.getString("SOAPDESERIALIZER_GETSINGLEARGUMENT_9"));
			}
			String stackTrace = (String) getTextValue((Element) stackTraceNodes.item(0), idTable,
					null);
			return new JNBException(message, stackTrace, objID, actualClassName);
		} else if (argElement.getLocalName().equals("JNBValueObject")) {
			// Java by-value object. coreObjectClassName names a class that is loaded through the
			// context class loader without initialisation. Mapped classes (lists, maps, dates,
			// decimals) are rebuilt from their scheme. Other classes are created by their no-arg
			// constructor and then filled field by field.
			NodeList objClassNameNodes = argElement
					.getElementsByTagName("coreObjectClassName");
			if (objClassNameNodes.getLength() != 1) {
				throw new SOAPException(Messages.getString("SOAPDESERIALIZER_GETSINGLEARGUMENT_10"));
			}
			String objClassName = (String) getTextValue((Element) objClassNameNodes.item(0),
					idTable, null);
			Object newObj = null;
			Class objClass = null;
			try {
				objClass = Class.forName(objClassName, false, Thread.currentThread()
						.getContextClassLoader());
			} catch (ClassNotFoundException cnfe) {
				throw new SOAPException(Messages.getString("SOAPDESERIALIZER_GETSINGLEARGUMENT_11") + " "
						+ objClassName);
			}
			if (MappedClass.isMapped(objClass)) {
				// its a mapped class
				NodeList schemeNodes = argElement.getElementsByTagName("scheme");
				if (schemeNodes.getLength() != 1) {
					throw new SOAPException(Messages.getString("SOAPDESERIALIZER_GETSINGLEARGUMENT_12"));
				}
				short scheme = Short.parseShort((String) getTextValue(
						(Element) schemeNodes.item(0), idTable, null));
				NodeList numEntriesNodes = argElement.getElementsByTagName("numEntries");
				if (numEntriesNodes.getLength() != 1) {
					throw new SOAPException(Messages.getString("SOAPDESERIALIZER_GETSINGLEARGUMENT_13"));
				}
				int numEntries = Integer.parseInt((String) getTextValue(
						(Element) numEntriesNodes.item(0), idTable, null));
				try {
					objClass = Class.forName(objClassName, false, Thread.currentThread()
							.getContextClassLoader());
					// A scheme value outside the four cases leaves newObj null, and that null is
					// still wrapped and returned.
					switch (scheme) {
					case MappedClassConstants.MAPPED_ARRAYLIST:
						// The collection comes from the mapped class's public no-arg constructor.
						// Items are added in the order value1 to valueN: Java handles resolve
						// through ObjectRegistry, value objects are unwrapped, and arrays are
						// rebuilt by unwrapArray.
						Collection newList = (Collection) objClass.newInstance();
						for (int i = 1; i <= numEntries; i++) {
							String valueTypeName = "valueType" + i;
							NodeList valueTypeNodes = argElement
									.getElementsByTagName(valueTypeName);
							String typeName = null;
							if (valueTypeNodes.getLength() == 0) {
								// A missing valueType means java.lang.Object on this Java path,
								// where the .NET paths use System.Object.
								typeName = "java.lang.Object";
							} else {
								if (valueTypeNodes.getLength() != 1) {
									throw new SOAPException(Messages.getString("SOAPDESERIALIZER_GETSINGLEARGUMENT_21")
											+ " " + i);
								}
								typeName = (String) getTextValue(
										(Element) valueTypeNodes.item(0), idTable, null);
							}
							String valueName = "value" + i;
							NodeList valueNodes = argElement.getElementsByTagName(valueName);
							if (valueNodes.getLength() != 1) {
								throw new SOAPException(Messages.getString("SOAPDESERIALIZER_GETSINGLEARGUMENT_22")
										+ " " + i);
							}
							Object value = getSingleArgument((Element) valueNodes.item(0),
									idTable, typeName);
							if (value != null && value instanceof JNBObjID) {
								value = ObjectRegistry.getObjectFromID((JNBObjID) value);
								newList.add(value);
							} else {
								if (value != null && value instanceof JNBValueObject) {
									newList.add(((JNBValueObject) value).getObject());
								} else {
									if (value != null
											&& (value instanceof JNBArrayWrapper || value.getClass()
													.isArray())) {
										if (value instanceof JNBArrayWrapper) {
											value = ((JNBArrayWrapper) value).getArray();
										}
										newList.add(unwrapArray(value, value.getClass()
												.getComponentType(), getMyDotNetSideProxy(newList)));
									} else {
										newList.add(value);
									}
								}
							}
						}
						newObj = newList;
						break;
					case MappedClassConstants.MAPPED_HASHTABLE:
						// Keys and values are both parsed as java.lang.Object and resolved the
						// same way as list items. Unlike the multi-result table, null values are
						// put as they are, so the map class must accept them.
						Map newMap = (Map) objClass.newInstance();
						for (int i = 1; i <= numEntries; i++) {
							String keyName = "key" + i;
							NodeList keyNodes = argElement.getElementsByTagName(keyName);
							if (keyNodes.getLength() != 1) {
								throw new SOAPException(Messages.getString("SOAPDESERIALIZER_GETSINGLEARGUMENT_23")
										+ " " + i);
							}
							Object key = getSingleArgument((Element) keyNodes.item(0),
									idTable, "java.lang.Object");
							if (key != null && key instanceof JNBObjID) {
								key = ObjectRegistry.getObjectFromID((JNBObjID) key);
							} else {
								if (key != null && key instanceof JNBValueObject) {
									key = ((JNBValueObject) key).getObject();
								} else {
									if (key != null
											&& (key instanceof JNBArrayWrapper || key.getClass()
													.isArray())) {
										if (key instanceof JNBArrayWrapper) {
											key = ((JNBArrayWrapper) key).getArray();
										}
										key = unwrapArray(key, key.getClass().getComponentType(),
												getMyDotNetSideProxy(newMap));
									}
								}
							}
							String valueName = "value" + i;
							NodeList valueNodes = argElement.getElementsByTagName(valueName);
							if (valueNodes.getLength() != 1) {
								throw new SOAPException(Messages.getString("SOAPDESERIALIZER_GETSINGLEARGUMENT_22")
										+ " " + i);
							}
							Object value = getSingleArgument((Element) valueNodes.item(0),
									idTable, "java.lang.Object");
							if (value != null && value instanceof JNBObjID) {
								value = ObjectRegistry.getObjectFromID((JNBObjID) value);
								newMap.put(key, value);
							} else {
								if (value != null && value instanceof JNBValueObject) {
									newMap.put(key, ((JNBValueObject) value).getObject());
								} else {
									if (value != null
											&& (value instanceof JNBArrayWrapper || value.getClass()
													.isArray())) {
										if (value instanceof JNBArrayWrapper) {
											value = ((JNBArrayWrapper) value).getArray();
										}
										newMap.put(key,
												unwrapArray(value, value.getClass()
														.getComponentType(),
														getMyDotNetSideProxy(newMap)));
									} else {
										newMap.put(key, value);
									}
								}
							}
						}
						newObj = newMap;
						break;
					case MappedClassConstants.MAPPED_DATE:
						// get .NET value
						NodeList dotNetTicksNodes = argElement
								.getElementsByTagName("dotNetTicks");
						if (dotNetTicksNodes.getLength() != 1) {
							throw new SOAPException(Messages.getString("SOAPDESERIALIZER_GETSINGLEARGUMENT_14"));
						}
						// The first child must be the text node holding the .NET tick count; an
						// empty dotNetTicks element fails here.
						Node textNode = ((Element) dotNetTicksNodes.item(0)).getChildNodes()
								.item(0);
						if (textNode == null) {
							throw new SOAPException(Messages.getString("SOAPDESERIALIZER_GETSINGLEARGUMENT_15")); 
						}
						// convert ticks to ms since epoch
						long millisSinceEpoch = (Long.parseLong(textNode.getNodeValue()) - MappedClassConstants.TICKS_CONV_CONSTANT) / MappedClassConstants.TICKS_CONV_FACTOR;
						try {
							// The mapped class must have a public constructor taking one long. The
							// break sits inside the try, so every path either sets newObj or
							// throws.
							Constructor constructor = objClass.getConstructor(longParams);
							newObj = (Date) constructor.newInstance(new Object[] { new Long(
									millisSinceEpoch) });
							break;
						} catch (NoSuchMethodException nsme) {
							throw new SOAPException(
									Messages.getString("SOAPDESERIALIZER_GETSINGLEARGUMENT_16") + " " + objClassName); //$NON-NLS-1$
						} catch (InvocationTargetException ite) {
							throw new SOAPException(Messages.getString("SOAPDESERIALIZER_GETSINGLEARGUMENT_17") + " " //$NON-NLS-1$ //$NON-NLS-2$
									+ objClassName + ": " + ite.getTargetException().getMessage());
						}
					case MappedClassConstants.MAPPED_DECIMAL:
						// get .NET string value
						NodeList decimalStringNodes = argElement
								.getElementsByTagName("decimalString");
						if (decimalStringNodes.getLength() != 1) {
							throw new SOAPException(Messages.getString("SOAPDESERIALIZER_GETSINGLEARGUMENT_18"));
						}
						Node decimalTextNode = ((Element) decimalStringNodes.item(0)).getChildNodes()
								.item(0);
						if (decimalTextNode == null) {
							throw new SOAPException(Messages.getString("SOAPDESERIALIZER_GETSINGLEARGUMENT_19"));
						}
						String javaDecimalStr = decimalTextNode.getNodeValue();
						// Only BigDecimal and BigInteger are accepted, and each parses the text
						// with its String constructor. A fractional value for BigInteger therefore
						// raises NumberFormatException.
						if (objClassName.equals("java.math.BigDecimal")) {
							newObj = new java.math.BigDecimal(javaDecimalStr);
						} else if (objClassName.equals("java.math.BigInteger")) {
							newObj = new java.math.BigInteger(javaDecimalStr);
						} else {
							throw new SOAPException(
									Messages.getString("SOAPDESERIALIZER_GETSINGLEARGUMENT_20") + " " + objClassName); //$NON-NLS-1$
						}
						break;
					}
					// The second argument matches the isJavaBean flag passed for non-mapped
					// objects below; mapped objects always pass false.
					return new JNBValueObject(newObj, false);
				} catch (ClassNotFoundException cnfe) {
					throw new SOAPException(Messages.getString("SOAPDESERIALIZER_GETSINGLEARGUMENT_11") + " "
							+ objClassName);
				} catch (IllegalAccessException iae) {
					throw new SOAPException(Messages.getString("SOAPDESERIALIZER_GETSINGLEARGUMENT_24") + " "
							+ objClassName);
				} catch (InstantiationException ine) {
					throw new SOAPException(Messages.getString("SOAPDESERIALIZER_GETSINGLEARGUMENT_25") + " "
							+ objClassName);
				}
			} else {
				// not a mapped class
				NodeList isJavaBeanNodes = argElement.getElementsByTagName("isJavaBean");
				if (isJavaBeanNodes.getLength() != 1) {
					throw new SOAPException(Messages.getString("SOAPDESERIALIZER_GETSINGLEARGUMENT_26"));
				}
				boolean isJavaBean = false;
				if (((String) getTextValue((Element) isJavaBeanNodes.item(0), idTable, null))
						.equalsIgnoreCase("true")) {
					isJavaBean = true;
				}
				NodeList numFieldNodes = argElement.getElementsByTagName("numFields");
				if (numFieldNodes.getLength() != 1) {
					throw new SOAPException(Messages.getString("SOAPDESERIALIZER_GETSINGLEARGUMENT_27"));
				}
				short numFields = Short.parseShort((String) getTextValue(
						(Element) numFieldNodes.item(0), idTable, null));
				try {
					objClass = Class.forName(objClassName, false, Thread.currentThread()
							.getContextClassLoader());
					// The declared no-arg constructor is made accessible when needed, so private
					// and package-private constructors also work. A class without one fails with
					// NoSuchMethodException.
					Constructor constructor = objClass.getDeclaredConstructor();
					if (!constructor.isAccessible()) {
						constructor.setAccessible(true);
					}
					newObj = constructor.newInstance();
					if (isJavaBean) {
						for (int i = 1; i <= numFields; i++) {
							// A missing getter or setter, or a setter that throws, skips only this
							// field; the loop goes on with the rest.
							try {
								String nameName = "name" + i;
								NodeList nameElementNodes = argElement
										.getElementsByTagName(nameName);
								if (nameElementNodes.getLength() != 1) {
									throw new SOAPException(Messages.getString("SOAPDESERIALIZER_GETSINGLEARGUMENT_28")
											+ " " + i);
								}
								String fieldName = (String) getTextValue(
										(Element) nameElementNodes.item(0), idTable, null);
								// The getter's return type chooses the setter overload and the
								// expected type of the value. For example, name "Count" with int
								// getCount() uses setCount(int) and parses the value text as an
								// int.
								Method getter = objClass.getMethod("get" + fieldName,
										(Class[]) null);
								if (getter == null) {
									throw new SOAPException(Messages.getString("SOAPDESERIALIZER_GETSINGLEARGUMENT_30")
											+ " " + fieldName);
								}
								Class fieldClass = getter.getReturnType();
								Method setter = objClass.getMethod("set" + fieldName, new Class[] { fieldClass });
								String valueName = "value" + i;
								NodeList valueNodes = argElement.getElementsByTagName(valueName);
								if (valueNodes.getLength() != 1) {
									throw new SOAPException(Messages.getString("SOAPDESERIALIZER_GETSINGLEARGUMENT_29")
											+ " " + i);
								}
								Object field = getSingleArgument((Element) valueNodes.item(0),
										idTable, fieldClass.getName());
								// Handles resolve through ObjectRegistry and value objects are
								// unwrapped. Array-typed fields go through unwrapArray with the
								// new object's proxy, which is null unless the object derives from
								// DotNetObjectBase.
								if (field instanceof JNBObjID) {
									Object obj = ObjectRegistry.getObjectFromID((JNBObjID) field);
									setter.invoke(newObj, new Object[] { obj });
								} else if (field instanceof JNBValueObject) {
									Object obj = ((JNBValueObject) field).getObject();
									setter.invoke(newObj, new Object[] { obj });
								} else if (fieldClass.isArray()) {
									Object obj = unwrapArray(field, fieldClass.getComponentType(),
											getMyDotNetSideProxy(newObj));
									setter.invoke(newObj, new Object[] { obj });
								} else {
									// special handling for char type
									if (fieldClass == char.class && field != null
											&& field.getClass() == java.lang.Integer.class) {
										char newChar = (char) ((Integer) field).intValue();
										field = new Character(newChar);
									}
									setter.invoke(newObj, new Object[] { field });
								}
							} catch (NoSuchMethodException nsme) {
							} catch (InvocationTargetException ite) {
							}
						}
					} else {
						for (int i = 1; i <= numFields; i++) {
							try {
								String nameName = "name" + i;
								NodeList nameElementNodes = argElement
										.getElementsByTagName(nameName);
								if (nameElementNodes.getLength() != 1) {
									throw new SOAPException(Messages.getString("SOAPDESERIALIZER_GETSINGLEARGUMENT_28") + i);
								}
								// getField finds only public fields, inherited ones included. A
								// missing or inaccessible field is skipped without error.
								Field f = objClass.getField((String) getTextValue(
										(Element) nameElementNodes.item(0), idTable, null));
								Class fieldClass = f.getType();
								String valueName = "value" + i;
								NodeList valueNodes = argElement.getElementsByTagName(valueName);
								if (valueNodes.getLength() != 1) {
									throw new SOAPException(Messages.getString("SOAPDESERIALIZER_GETSINGLEARGUMENT_29")
											+ " " + i);
								}
								Object field = getSingleArgument((Element) valueNodes.item(0),
										idTable, fieldClass.getName());
								if (field instanceof JNBObjID) {
									f.set(newObj, ObjectRegistry.getObjectFromID((JNBObjID) field));
								} else if (field instanceof JNBValueObject) {
									f.set(newObj, ((JNBValueObject) field).getObject());
								} else if (fieldClass.isArray()) {
									f.set(
											newObj,
											unwrapArray(field, fieldClass.getComponentType(),
													getMyDotNetSideProxy(newObj)));
								} else {
									// special handling for char type
									if (fieldClass == char.class && field != null
											&& field.getClass() == java.lang.Integer.class) {
										char newChar = (char) ((Integer) field).intValue();
										field = new Character(newChar);
									}
									f.set(newObj, field);
								}
							} catch (NoSuchFieldException nsfe) {
							} catch (IllegalAccessException iae) {
							}
						}
					}
					return new JNBValueObject(newObj, isJavaBean);
				} catch (ClassNotFoundException cnfe) {
					throw new SOAPException(Messages.getString("SOAPDESERIALIZER_GETSINGLEARGUMENT_11") + " "
							+ objClassName);
				} catch (IllegalAccessException iae) {
					throw new SOAPException(Messages.getString("SOAPDESERIALIZER_GETSINGLEARGUMENT_24") + " "
							+ objClassName);
				} catch (InstantiationException ine) {
					throw new SOAPException(Messages.getString("SOAPDESERIALIZER_GETSINGLEARGUMENT_25") + " "
							+ objClassName);
				} catch (NoSuchMethodException nsme) {
					throw new SOAPException(Messages.getString("SOAPDESERIALIZER_GETSINGLEARGUMENT_16") + " "
							+ objClassName);
				} catch (InvocationTargetException ite) {
					throw new SOAPException(Messages.getString("SOAPDESERIALIZER_GETSINGLEARGUMENT_17") + " "
							+ objClassName + ": " + ite.getTargetException().getMessage());
				} catch (SecurityException se) {
					throw new SOAPException(
							"SecurityException: Please see http://www.vendor.example/jn/kb/?p=275 for information on handling this exception");
				}
			}
		} else if (argElement.getLocalName().equals("JNBDotNetValueObject")) {
			// .NET by-value object, laid out like JNBValueObject. Here the class name is checked
			// against DotNetMappedClass, and the loaded class must pass isByValueClass or the call
			// fails before anything is created.
			NodeList objClassNameNodes = argElement
					.getElementsByTagName("coreObjectClassName");
			if (objClassNameNodes.getLength() != 1) {
				throw new SOAPException(Messages.getString("SOAPDESERIALIZER_GETSINGLEARGUMENT_10"));
			}
			String objClassName = (String) getTextValue((Element) objClassNameNodes.item(0),
					idTable, null);
			if (DotNetMappedClass.isMapped(objClassName)) {
				// its a mapped class
				NodeList schemeNodes = argElement.getElementsByTagName("scheme");
				if (schemeNodes.getLength() != 1) {
					throw new SOAPException(Messages.getString("SOAPDESERIALIZER_GETSINGLEARGUMENT_12"));
				}
				short scheme = Short.parseShort((String) getTextValue(
						(Element) schemeNodes.item(0), idTable, null));
				NodeList numEntriesNodes = argElement.getElementsByTagName("numEntries");
				if (numEntriesNodes.getLength() != 1) {
					throw new SOAPException(Messages.getString("SOAPDESERIALIZER_GETSINGLEARGUMENT_13"));
				}
				int numEntries = Integer.parseInt((String) getTextValue(
						(Element) numEntriesNodes.item(0), idTable, null));
				try {
					Class objClass = Class.forName(objClassName, false, Thread.currentThread()
							.getContextClassLoader());
					if (!DotNetObjectBase.isByValueClass(objClass)) {
						throw new SOAPException(Messages.getString("BINARYFORMATTER_GETVALUE_5")
								+ objClass.getName() + "  " + Messages.getString("BINARYFORMATTER_GETVALUE_6")
								+ "  " + Messages.getString("BINARYFORMATTER_GETVALUE_7"));
					}
					Object javaDotNetValueObject = null;
					// Each mapped scheme creates the proxy with its public no-arg constructor and
					// stores a plain Java value in its public NativeImpl field: an ArrayList, a
					// Hashtable, a Date or a BigDecimal.
					switch (scheme) {
					case MappedClassConstants.MAPPED_ARRAYLIST:
						javaDotNetValueObject = objClass.newInstance();
						// Items are converted as in the multi-result table, but .NET handles use
						// the proxy of the object being built as their parent, and arrays go
						// through adjustBaseType.
						Collection newList = new ArrayList();
						for (int i = 1; i <= numEntries; i++) {
							String valueTypeName = "valueType" + i;
							NodeList valueTypeNodes = argElement
									.getElementsByTagName(valueTypeName);
							String typeName = null;
							if (valueTypeNodes.getLength() == 0) {
								typeName = "System.Object";
							} else {
								if (valueTypeNodes.getLength() != 1) {
									throw new SOAPException(Messages.getString("SOAPDESERIALIZER_GETSINGLEARGUMENT_21")
											+ " " + i);
								}
								typeName = (String) getTextValue(
										(Element) valueTypeNodes.item(0), idTable, null);
							}
							String valueName = "value" + i;
							NodeList valueNodes = argElement.getElementsByTagName(valueName);
							if (valueNodes.getLength() != 1) {
								throw new SOAPException(Messages.getString("SOAPDESERIALIZER_GETSINGLEARGUMENT_22")
										+ " " + i);
							}
							Object value = getSingleArgument((Element) valueNodes.item(0),
									idTable, typeName);
							if (value != null && value instanceof JNBDotNetObjID) {
								Object realValue = DotNetObjectBase.convertObjToJava(value,
										value.getClass(),
										getMyDotNetSideProxy(javaDotNetValueObject));
								newList.add(realValue);
							} else {
								if (value != null && value instanceof JNBDotNetValueObject) {
									newList.add(((JNBDotNetValueObject) value).getObject());
								} else {
									if (value != null
											&& (value.getClass().isArray() || value instanceof JNBArrayWrapper)) {
										if (value instanceof JNBArrayWrapper) {
											value = ((JNBArrayWrapper) value).getArray();
										}
										newList.add(unwrapArray(value, adjustBaseType(value
												.getClass().getComponentType()),
												getMyDotNetSideProxy(javaDotNetValueObject)));
									} else {
										newList.add(value);
									}
								}
							}
						}
						try {
							// The proxy class must have a public NativeImpl field; if it is
							// missing, a SOAPException is raised.
							Field field = objClass.getField("NativeImpl");
							field.set(javaDotNetValueObject, newList);
						} catch (NoSuchFieldException nsfe) {
							throw new SOAPException("NoSuchFieldException: " + nsfe.getMessage()); //$NON-NLS-1$
						}
						break;
					case MappedClassConstants.MAPPED_HASHTABLE:
						javaDotNetValueObject = objClass.newInstance();
						Hashtable newMap = new Hashtable();
						for (int i = 1; i <= numEntries; i++) {
							String keyName = "key" + i;
							NodeList keyNodes = argElement.getElementsByTagName(keyName);
							if (keyNodes.getLength() != 1) {
								throw new SOAPException(Messages.getString("SOAPDESERIALIZER_GETSINGLEARGUMENT_23")
										+ " " + i);
							}
							Object key = getSingleArgument((Element) keyNodes.item(0),
									idTable, "System.Object");
							if (key != null && key instanceof JNBDotNetObjID) {
								key = DotNetObjectBase.convertObjToJava(key, key.getClass(),
										getMyDotNetSideProxy(javaDotNetValueObject));
							} else {
								if (key != null && key instanceof JNBDotNetValueObject) {
									key = ((JNBDotNetValueObject) key).getObject();
								} else {
									if (key != null
											&& (key instanceof JNBArrayWrapper || key.getClass()
													.isArray())) {
										if (key instanceof JNBArrayWrapper) {
											key = ((JNBArrayWrapper) key).getArray();
										}
										key = unwrapArray(key, key.getClass().getComponentType(),
												getMyDotNetSideProxy(javaDotNetValueObject));
									}
								}
							}
							String valueTypeName = "valueType" + i;
							NodeList valueTypeNodes = argElement
									.getElementsByTagName(valueTypeName);
							String typeName = null;
							if (valueTypeNodes.getLength() == 0) {
								typeName = "System.Object";
							} else {
								if (valueTypeNodes.getLength() != 1) {
									throw new SOAPException(Messages.getString("SOAPDESERIALIZER_GETSINGLEARGUMENT_21")
											+ " " + i);
								}
								typeName = (String) getTextValue(
										(Element) valueTypeNodes.item(0), idTable, null);
							}
							String valueName = "value" + i;
							NodeList valueNodes = argElement.getElementsByTagName(valueName);
							if (valueNodes.getLength() != 1) {
								throw new SOAPException(Messages.getString("SOAPDESERIALIZER_GETSINGLEARGUMENT_22")
										+ " " + i);
							}
							Object value = getSingleArgument((Element) valueNodes.item(0),
									idTable, typeName);
							if (value != null && value instanceof JNBDotNetObjID) {
								value = DotNetObjectBase.convertObjToJava(value, value.getClass(),
										getMyDotNetSideProxy(javaDotNetValueObject));
								newMap.put(key, value);
							} else {
								if (value != null && value instanceof JNBDotNetValueObject) {
									newMap.put(key, ((JNBDotNetValueObject) value).getObject());
								} else {
									if (value != null
											&& (value.getClass().isArray() || value instanceof JNBArrayWrapper)) {
										if (value instanceof JNBArrayWrapper) {
											value = ((JNBArrayWrapper) value).getArray();
										}
										newMap.put(
												key,
												unwrapArray(value, adjustBaseType(value.getClass()
														.getComponentType()),
														getMyDotNetSideProxy(javaDotNetValueObject)));
									} else {
										// Hashtable cannot hold null, so the NullValue marker
										// stands in for null values here as well.
										if (value == null)
											value = NullValue.nullValue();
										newMap.put(key, value);
									}
								}
							}
						}
						try {
							Field field = objClass.getField("NativeImpl");
							field.set(javaDotNetValueObject, newMap);
						} catch (NoSuchFieldException nsfe) {
							throw new SOAPException("NoSuchFieldException: " + nsfe.getMessage()); //$NON-NLS-1$
						}
						break;
					case MappedClassConstants.MAPPED_DATE:
						javaDotNetValueObject = objClass.newInstance();
						// get .NET value
						NodeList dotNetTicksNodes = argElement
								.getElementsByTagName("dotNetTicks");
						if (dotNetTicksNodes.getLength() != 1) {
							throw new SOAPException(Messages.getString("SOAPDESERIALIZER_GETSINGLEARGUMENT_14"));
						}
						Node textNode = ((Element) dotNetTicksNodes.item(0)).getChildNodes()
								.item(0);
						if (textNode == null) {
							throw new SOAPException(Messages.getString("SOAPDESERIALIZER_GETSINGLEARGUMENT_15"));
						}
						// convert ticks to ms since epoch
						long millisSinceEpoch = (Long.parseLong(textNode.getNodeValue()) - MappedClassConstants.TICKS_CONV_CONSTANT) / MappedClassConstants.TICKS_CONV_FACTOR;
						// A plain java.util.Date is built from the milliseconds and stored in
						// NativeImpl; the proxy class itself is not used as the date type.
						Date newDate = new Date(millisSinceEpoch);
						try {
							Field field = objClass.getField("NativeImpl");
							field.set(javaDotNetValueObject, newDate);
						} catch (NoSuchFieldException nsfe) {
							throw new SOAPException("NoSuchFieldException: " + nsfe.getMessage()); //$NON-NLS-1$
						}
						break;
					case MappedClassConstants.MAPPED_DECIMAL:
						javaDotNetValueObject = objClass.newInstance();
						// get .NET string value
						NodeList decimalStringNodes = argElement
								.getElementsByTagName("decimalString");
						if (decimalStringNodes.getLength() != 1) {
							throw new SOAPException(Messages.getString("SOAPDESERIALIZER_GETSINGLEARGUMENT_18"));
						}
						Node decimalTextNode = ((Element) decimalStringNodes.item(0)).getChildNodes()
								.item(0);
						if (decimalTextNode == null) {
							throw new SOAPException(Messages.getString("SOAPDESERIALIZER_GETSINGLEARGUMENT_19"));
						}
						String javaDecimalStr = decimalTextNode.getNodeValue();
						// Every .NET decimal becomes a BigDecimal, whatever the proxy class is.
						java.math.BigDecimal bigDecimal = new java.math.BigDecimal(
								javaDecimalStr);
						try {
							Field field = objClass.getField("NativeImpl");
							field.set(javaDotNetValueObject, bigDecimal);
						} catch (NoSuchFieldException nsfe) {
							throw new SOAPException("NoSuchFieldException: " + nsfe.getMessage()); //$NON-NLS-1$
						}
						break;
					}
					return new JNBDotNetValueObject(javaDotNetValueObject);
				} catch (ClassNotFoundException cnfe) {
					throw new SOAPException(Messages.getString("SOAPDESERIALIZER_GETSINGLEARGUMENT_11") + objClassName);
				} catch (IllegalAccessException iae) {
					throw new SOAPException(Messages.getString("SOAPDESERIALIZER_GETSINGLEARGUMENT_24") + objClassName);
				} catch (InstantiationException ine) {
					throw new SOAPException(Messages.getString("SOAPDESERIALIZER_GETSINGLEARGUMENT_25") + objClassName);
				}
			} else {
				// not a mapped class
				NodeList numFieldNodes = argElement.getElementsByTagName("numFields");
				if (numFieldNodes.getLength() != 1) {
					throw new SOAPException(Messages.getString("SOAPDESERIALIZER_GETSINGLEARGUMENT_27"));
				}
				short numFields = Short.parseShort((String) getTextValue(
						(Element) numFieldNodes.item(0), idTable, null));
				try {
					Class objClass = Class.forName(objClassName, false, Thread.currentThread()
							.getContextClassLoader());
					if (!DotNetObjectBase.isByValueClass(objClass)) {
						throw new SOAPException(Messages.getString("BINARYFORMATTER_GETVALUE_5")
								+ objClass.getName() + "  " + Messages.getString("BINARYFORMATTER_GETVALUE_6")
								+ "  " + Messages.getString("BINARYFORMATTER_GETVALUE_7"));
					}
					// Non-mapped .NET proxies are created through the declared no-arg constructor.
					// Each field nameN is then set through a pair of Get_ and Set_ accessors.
					Constructor constructor = objClass.getDeclaredConstructor();
					if (!constructor.isAccessible()) {
						constructor.setAccessible(true);
					}
					Object javaDotNetValueObject = constructor.newInstance();
					for (int i = 1; i <= numFields; i++) {
						try {
							String nameName = "name" + i;
							NodeList nameElementNodes = argElement
									.getElementsByTagName(nameName);
							if (nameElementNodes.getLength() != 1) {
								throw new SOAPException(Messages.getString("SOAPDESERIALIZER_GETSINGLEARGUMENT_28")
										+ " " + i);
							}
							String fieldName = (String) getTextValue(
									(Element) nameElementNodes.item(0), idTable, null);
							// Walks up from objClass until a class declares Get_<name>. The Set_
							// method is then looked up on that same class, taking the getter's
							// return type. Example: name "Width" with double Get_Width() requires
							// Set_Width(double) declared in the same class.
							Class currentClass = objClass;
							Method getter = null;
							// search the class hierarchy for the getter
							while (currentClass != null) {
								try {
									getter = currentClass.getDeclaredMethod("Get_" + fieldName, (Class[]) null);
									break;
								} catch (NoSuchMethodException nsme) {
									currentClass = currentClass.getSuperclass();
								}
							}
							// Reaching the top of the hierarchy without a getter skips this field
							// through the NoSuchMethodException handler below.
							if (currentClass == null) {
								throw new NoSuchMethodException();
							}
							Class fieldClass = getter.getReturnType();
							Method setter = currentClass.getDeclaredMethod("Set_" + fieldName,
									new Class[] { fieldClass });
							if (!setter.isAccessible())
								setter.setAccessible(true);
							String valueName = "value" + i;
							NodeList valueNodes = argElement.getElementsByTagName(valueName);
							if (valueNodes.getLength() != 1) {
								throw new SOAPException(Messages.getString("SOAPDESERIALIZER_GETSINGLEARGUMENT_29")
										+ " " + i);
							}
							Object field = getSingleArgument((Element) valueNodes.item(0),
									idTable, fieldClass.getName());
							// .NET handles are converted with the field's declared type as the
							// target and this object's proxy as the parent, unlike the container
							// paths, which pass the handle's own class.
							if (field instanceof JNBDotNetObjID) {
								// case where value is a .NET objID
								Object obj = DotNetObjectBase.convertObjToJava(field, fieldClass,
										getMyDotNetSideProxy(javaDotNetValueObject));
								setter.invoke(javaDotNetValueObject, new Object[] { obj });
							} else if (field instanceof JNBValueObject) {
								Object obj = ((JNBValueObject) field).getObject();
								setter.invoke(javaDotNetValueObject, new Object[] { obj });
							} else if (fieldClass.isArray()) {
								Object obj = unwrapArray(field, fieldClass.getComponentType(),
										getMyDotNetSideProxy(javaDotNetValueObject));
								setter.invoke(javaDotNetValueObject, new Object[] { obj });
							} else {
								setter.invoke(javaDotNetValueObject, new Object[] { field });
							}
						} catch (NoSuchMethodException nsme) {
						} catch (InvocationTargetException ite) {
						} catch (SecurityException se) {
							// A per-field SecurityException aborts only when
							// throwSecurityException is set. Otherwise the field keeps its default
							// value and the loop continues.
							if (throwSecurityException)
								throw new SOAPException(
										"SecurityException: Please see http://www.vendor.example/jn/kb/?p=275 for information on handling this exception");
						}
					}
					return new JNBDotNetValueObject(javaDotNetValueObject);
				} catch (ClassNotFoundException cnfe) {
					throw new SOAPException(Messages.getString("SOAPDESERIALIZER_GETSINGLEARGUMENT_11") + " "
							+ objClassName);
				} catch (IllegalAccessException iae) {
					throw new SOAPException(Messages.getString("SOAPDESERIALIZER_GETSINGLEARGUMENT_24") + " "
							+ objClassName);
				} catch (InstantiationException ine) {
					throw new SOAPException(Messages.getString("SOAPDESERIALIZER_GETSINGLEARGUMENT_25") + " "
							+ objClassName);
				} catch (NoSuchMethodException nsme) {
					throw new SOAPException(Messages.getString("SOAPDESERIALIZER_GETSINGLEARGUMENT_16") + " "
							+ objClassName);
				} catch (InvocationTargetException ite) {
					throw new SOAPException(Messages.getString("SOAPDESERIALIZER_GETSINGLEARGUMENT_17") + " "
							+ objClassName + ": " + ite.getTargetException().getMessage());
				} catch (SecurityException se) {
					throw new SOAPException(
							"SecurityException: Please see http://www.vendor.example/jn/kb/?p=275 for information on handling this exception");
				}
			}
		} else if (argElement.getLocalName().equals("JNBCallback")) {
			// Callback descriptor: isSync, callbackID and actualClassName must each appear once.
			// interfaces is parsed as an array element and cast to String[]. isSync is true only
			// for a case-insensitive "true", and a non-numeric callbackID raises
			// NumberFormatException.
			NodeList syncNodes = argElement.getElementsByTagName("isSync");
			if (syncNodes.getLength() != 1) {
				throw new SOAPException(Messages.getString("SOAPDESERIALIZER_GETSINGLEARGUMENT_4"));
			}
			String isSyncStr = (String) getTextValue((Element) syncNodes.item(0), idTable, null);
			NodeList callbackIDNodes = argElement.getElementsByTagName("callbackID");
			if (callbackIDNodes.getLength() != 1) {
				throw new SOAPException(Messages.getString("SOAPDESERIALIZER_GETSINGLEARGUMENT_4"));
			}
			String callbackIDStr = (String) getTextValue((Element) callbackIDNodes.item(0),
					idTable, null);
			NodeList classNameNodes = argElement.getElementsByTagName("actualClassName");
			if (classNameNodes.getLength() != 1) {
				throw new SOAPException(Messages.getString("SOAPDESERIALIZER_GETSINGLEARGUMENT_5"));
			}
			String className = (String) getTextValue((Element) classNameNodes.item(0), idTable,
					null);
			NodeList interfaceNodes = argElement.getElementsByTagName("interfaces");
			String[] interfaces = null;
			if (syncNodes.getLength() != 1) {
				throw new SOAPException(Messages.getString("SOAPDESERIALIZER_GETSINGLEARGUMENT_4"));
			} else {
				interfaces = (String[]) getSingleArgument((Element) interfaceNodes.item(0),
						idTable, null);
			}
			return new JNBCallback(Boolean.valueOf(isSyncStr), Long.parseLong(callbackIDStr),
					interfaces, className);
		} else {
			// Any other element is a leaf value, parsed from its text with the caller's expected
			// type.
			return getTextValue(argElement, idTable, xsdType);
		}
	}

	/**
	 * Resolves an element's xsi:type to an enum class through the context class loader. Returns
	 * null when there is no xsi:type, when the class cannot be loaded, or when it is not an enum.
	 */
	private Class getEnumType(Element el) {
		if (el.hasAttribute("xsi:type")) {
			String xsiType = el.getAttribute("xsi:type");
			if (xsiType == null) {
				return null;
			}
			// parse out type string (for example "types:Color"
			int colonIdx = xsiType.indexOf(':');
			if (colonIdx != -1) {
				// truncate to remove xmlns info
				xsiType = xsiType.substring(colonIdx + 1, xsiType.length() - 1);
			}
			try {
				Class enumClass = Class.forName(xsiType, false, Thread.currentThread()
						.getContextClassLoader());
				if (!EnumInfo.isEnum(enumClass)) {
					return null;
				}
				return enumClass;
			} catch (ClassNotFoundException cnfe) {
				return null;
			}
		} else {
			return null;
		}
	}

	/**
	 * Reads the count between the last '[' and the last ']', so "xsd:int[][4]" gives 4. Missing or
	 * misordered brackets, or non-numeric text such as "[*]", raise SOAPException.
	 */
	private int getArrayLength(String arrStr) throws SOAPException {
		// check validity of string
		int openCt = arrStr.lastIndexOf('[');
		int closeCt = arrStr.lastIndexOf(']');
		if (openCt == -1 || closeCt == -1 || openCt > closeCt) {
			throw new SOAPException(Messages.getString("SOAPDESERIALIZER_GETARRAYLENGTH_1") + "");
		}
		try {
			return Integer.parseInt(arrStr.substring(arrStr.lastIndexOf('[') + 1, arrStr
					.lastIndexOf(']')));
		} catch (Exception e) {
			throw new SOAPException(Messages.getString("SOAPDESERIALIZER_GETARRAYLENGTH_1") + "");
		}
	}

	/**
	 * Counts every '[' in the type and remembers the first one. A single bracket group means a
	 * one-dimensional array, so the text before it is looked up as a scalar class. With more
	 * groups, the extra dimensions become leading '[' characters on a descriptor: "xsd:int[][4]"
	 * has two groups, gives descriptor "[I" and so component class int[].
	 */
	private Class convertToJavaComponentType(String xmlType) throws SOAPException {
		int numDims = 0;
		int lastIdx = -1;
		int len = xmlType.length();
		for (int i = len - 1; i >= 0; i--) {
			if (xmlType.charAt(i) == '[') {
				numDims++;
				lastIdx = i;
			}
		}
		numDims--;
		int typeEndIdx;
		// With no bracket at all, the whole string is treated as the type name.
		if (numDims == -1) {
			typeEndIdx = xmlType.length();
		} else {
			typeEndIdx = lastIdx;
		}
		Class result;
		if (numDims > 0) {
			String type = xmlType.substring(0, typeEndIdx);
			type = convertSoapTypeToJavaStr(type);
			if (type == null) {
				throw new SOAPException(Messages.getString("SOAPDESERIALIZER_CONVERTTOJAVACOMPONENT_1") + " "
						+ xmlType);
			} else {
				String dims = "";
				for (int i = 0; i < numDims; i++) {
					dims += '[';
				}
				type = dims + type;
				try {
					// Array classes are resolved by descriptor through ClassRegistry, using this
					// class's own loader rather than the context loader.
					result = ClassRegistry.getClass(type, getClass().getClassLoader());
				} catch (ClassNotFoundException e) {
					throw new SOAPException(Messages.getString("SOAPDESERIALIZER_CONVERTTOJAVACOMPONENT_2") + " "
							+ xmlType);
				}
			}
		} else {
			result = convertSoapTypeToJavaClass(xmlType.substring(0, typeEndIdx));
		}
		return result;
	}

	/**
	 * Follows href references, then requires exactly one text child. An element with no children
	 * yields an empty string, and any other content is an error. The text is converted by the
	 * xsi:type when that maps to a class, otherwise by the caller's xsdType, and is returned
	 * unparsed when neither is known.
	 */
	private Object getTextValue(Element el, Hashtable idTable, String xsdType)
			throws SOAPException {
		if (el.hasAttribute("href")) {
			// hnum refers to the xmlID number for the DOM element we are
			// looking
			// for
			String hnum = el.getAttribute("href");
			if (hnum.charAt(0) == '#') {
				hnum = hnum.substring(1);
			}
			Element e = (Element) idTable.get(hnum);
			return getTextValue(e, idTable, xsdType);
		}
		NodeList childNodes = el.getChildNodes();
		Node childNode = childNodes.item(0);
		if (childNodes.getLength() != 1 || childNode.getNodeType() != Node.TEXT_NODE) {
			if (childNodes.getLength() == 0) {
				// found an empty element, return an empty string
				return "";
			} else {
				throw new SOAPException(Messages.getString("SOAPDESERIALIZER_GETTEXTVALUE_1") //$NON-NLS-1$
						+ ". Please contact support@vendor.example"); //$NON-NLS-1$
			}
		}
		Class javaDataType = null;
		String xsiType = el.getAttribute("xsi:type");
		if (xsiType != null) {
			// have an xsi:type
			xsiType = addPackageName(xsiType, el);
			// get associated Java class
			javaDataType = convertSoapTypeToJavaClass(xsiType);
			if (javaDataType != null) {
				// test to see if it's a custom type
				int colonLoc = xsiType.indexOf(':');
				// When the xsi:type has a prefix that this element itself declares, the Java class
				// is registered against that namespace URI. Declarations on ancestor elements are
				// not consulted.
				if (colonLoc != -1) {
					String namespace = xsiType.substring(0, colonLoc);
					String namespaceURI = el.getAttribute("xmlns:" + namespace);
					if (namespaceURI != null) {
						// custom namespace
						SOAPTypeNamespaceRegistry.register(javaDataType, namespaceURI);
					}
				}
				// A resolved xsi:type overrides the caller's hint, and the Java class name becomes
				// the type that convertToJavaObject tests. For example, xsi:type "unsignedInt"
				// maps to long.class, so the name "long" produces a Long.
				xsdType = javaDataType.getName();
			}
		}
		if (xsdType == null) {
			return childNode.getNodeValue();
		} else {
			return convertToJavaObject(xsdType, childNode.getNodeValue(), javaDataType);
		}
	}

	/**
	 * Builds a new array of componentType from a parsed array or a JNBArrayWrapper, converting
	 * each entry on the way. Java handles resolve through ObjectRegistry, .NET handles become
	 * proxies under the given parent, and value objects are unwrapped. A null input is returned
	 * unchanged.
	 */
	private static Object unwrapArray(Object arrayObj, Class componentType,
			IDotNetSideProxy parentsDotNetSideProxy) {
		if (arrayObj == null) {
			return arrayObj;
		}
		// Strings, enums and nested arrays are wrapped as .NET objects only when the target
		// component is exactly System.Object.
		boolean isObjectArray = componentType.getName().equals("System.Object");
		if (arrayObj instanceof JNBArrayWrapper) {
			arrayObj = ((JNBArrayWrapper) arrayObj).getArray();
		}
		int numEntries = Array.getLength(arrayObj);
		Object newArray = Array.newInstance(componentType, numEntries);
		for (int i = 0; i < numEntries; i++) {
			Object entryObj = Array.get(arrayObj, i);
			Object result;
			if (entryObj instanceof JNBObjID) {
				result = ObjectRegistry.getObjectFromID((JNBObjID) entryObj);
			} else if (entryObj instanceof JNBDotNetObjID) {
				result = DotNetObjectBase
						.convertObjToJava(entryObj, componentType, parentsDotNetSideProxy);
			} else if (entryObj instanceof JNBValueObject) {
				result = ((JNBValueObject) entryObj).getObject();
			} else if (entryObj instanceof JNBDotNetValueObject) {
				result = ((JNBDotNetValueObject) entryObj).getObject();
			} else if (entryObj instanceof String && isObjectArray) {
				result = DotNetWrapperFactory.makeDotNetString((String) entryObj);
			} else if (entryObj != null && EnumInfo.isEnum(entryObj.getClass()) && isObjectArray) {
				result = DotNetWrapperFactory.makeDotNetEnum(entryObj);
			} else if (componentType.isArray()) {
				// Nested arrays recurse one level down with the inner component type. When stored
				// into a System.Object slot, the result is wrapped as a .NET array.
				result = unwrapArray(entryObj, componentType.getComponentType(),
						parentsDotNetSideProxy);
				if (isObjectArray) {
					result = DotNetWrapperFactory.makeDotNetArray(result);
				}
			} else if (BoxedValueFactory.isBoxable(entryObj)
					&& DotNetObjectBase.class.isAssignableFrom(componentType)) {
				result = BoxedValueFactory.box(entryObj);
			} else {
				result = entryObj;
			}
			Array.set(newArray, i, result);
		}
		return newArray;
	}

	/**
	 * Rewrites Java Object component types to their System.Object counterparts for values bound
	 * for the .NET side. For example, a component type named "[[Ljava.lang.Object;" is reloaded as
	 * "[[LSystem.Object;", and Object.class itself becomes dotNetObjectClass. All other types are
	 * returned unchanged.
	 */
	private static Class adjustBaseType(Class componentType) {
		if (componentType.isArray()) {
			String typeName = componentType.getName();
			if (typeName.endsWith("Ljava.lang.Object;")) {
				int idx = typeName.lastIndexOf("Ljava.lang.Object;");
				typeName = typeName.substring(0, idx) + "LSystem.Object;";
				try {
					return Class.forName(typeName, false, Thread.currentThread()
							.getContextClassLoader());
				} catch (ClassNotFoundException cnfe) {
					// Any array of Object requires the System.Object array class to be loadable; a
					// missing class surfaces as a DotNetSideException.
					throw new DotNetSideException("ClassNotFoundException: System.Object", cnfe);
				}
			} else {
				return componentType;
			}
		} else if (componentType == Object.class) {
			return dotNetObjectClass;
		} else {
			return componentType;
		}
	}

	/**
	 * Returns a JVM descriptor for a type name. The prefix is stripped, and table names give their
	 * descriptor directly, so "xsd:int" gives "I". Any other name becomes "L" + its
	 * DotNetArgTypeConverter.convertNested form + ";". It never returns null.
	 */
	private String convertSoapTypeToJavaStr(String soapType) {
		// take everything after the colon, if there is one
		int colonIndex = soapType.indexOf(':');
		if (colonIndex != -1) {
			soapType = soapType.substring(colonIndex + 1);
		}
		String javaStr = (String) arrayComponentConversionTable.get(soapType);
		if (javaStr != null) {
			return javaStr;
		} else {
			return "L" + DotNetArgTypeConverter.convertNested(soapType) + ';';
		}
	}

	/**
	 * Returns the Class for a type name after stripping the prefix. Table names give their class,
	 * and "base64" gives byte[]. Other names are converted with convertNested and loaded through
	 * the context class loader, with null returned when no such class exists.
	 */
	private Class convertSoapTypeToJavaClass(String soapType) {
		// take everything after the colon, if there is one
		int colonIndex = soapType.indexOf(':');
		if (colonIndex != -1) {
			soapType = soapType.substring(colonIndex + 1);
		}
		Class javaClass = (Class) scalarTypeConversionTable.get(soapType);
		if (javaClass != null) {
			return javaClass;
		} else {
			// if the xsi:type has a value of base64, then it maps to a byte array
			if (soapType.equals("base64")) {
				return byteArrayType;
			}
			try {
				javaClass = Class.forName(DotNetArgTypeConverter.convertNested(soapType), false,
						Thread.currentThread().getContextClassLoader());
			} catch (ClassNotFoundException e) {
				// it may not be a class, so return null and don't worry
				javaClass = null;
			}
			return javaClass;
		}
	}

	/**
	 * Replaces a namespace prefix with the package derived from the prefix's xmlns declaration on
	 * this element. The name is returned unchanged when it has no prefix or the declaration is
	 * missing or empty. The CLR namespace URI prefix, with or without a leading quote, is
	 * stripped, and the last '/' segment is dropped.
	 */
	private static String addPackageName(String soapType, Element e) {
		int nsIndex = soapType.indexOf(":");
		if (nsIndex == -1) {
			return soapType;
		}
		String namespace = soapType.substring(0, nsIndex);
		String attrName = "xmlns:" + namespace;
		String fullNamespace = e.getAttribute(attrName);
		if (fullNamespace == null || fullNamespace.equals("")) {
			return soapType;
		}
		String postNamespace;
		// strip the CLR namespace URI prefix
		if (fullNamespace.startsWith("\"http://schemas.microsoft.com/clr/nsassem/")) {
			postNamespace = fullNamespace.substring(
					"\"http://schemas.microsoft.com/clr/nsassem/".length() - 1,
					fullNamespace.length());
		} else if (fullNamespace.startsWith("http://schemas.microsoft.com/clr/nsassem/")) {
			postNamespace = fullNamespace.substring(
					"http://schemas.microsoft.com/clr/nsassem/".length(), fullNamespace.length());
		} else if (fullNamespace.startsWith("\"http://schemas.microsoft.com/clr/ns/")) {
			postNamespace = fullNamespace.substring(
					"\"http://schemas.microsoft.com/clr/ns/".length() - 1, fullNamespace.length());
		} else {
			postNamespace = fullNamespace.substring("http://schemas.microsoft.com/clr/ns/".length(),
					fullNamespace.length());
		}
		// drop anything after the last slash (e.g. an assembly name)
		int lastSlashIndex = postNamespace.lastIndexOf("/");
		if (lastSlashIndex != -1) {
			postNamespace = postNamespace.substring(0, lastSlashIndex);
		}
		// replace / with . so that it looks like a Java package name
		String packageName = postNamespace.replace('/', '.');
		// Example: prefix "t" declared as the CLR assembly URI followed by
		// "Shapes.Drawing/ShapesLib", with type "t:Color". Stripping the prefix leaves
		// "Shapes.Drawing/ShapesLib", dropping the last segment leaves "Shapes.Drawing", and the
		// result is "Shapes.Drawing.Color".
		return packageName + "." + soapType.substring(nsIndex + 1);
	}

	/**
	 * Chooses the parse by the suffix of xsdType, checking in the order shown. Because of that
	 * order, "unsignedShort" is caught by the char branch before the short branch. Names such as
	 * "java.lang.String" match no suffix and fall to the last branch.
	 */
	private static Object convertToJavaObject(String xsdType, String text, Class javaDataType) {
		if (xsdType.endsWith("Boolean") || xsdType.endsWith("boolean")) {
			return Boolean.valueOf(text);
		} else if (xsdType.endsWith("Byte") || xsdType.endsWith("byte")) {
			return Byte.valueOf(text);
		} else if (xsdType.endsWith("Char") || xsdType.endsWith("char")
				|| xsdType.endsWith("unsignedShort") || xsdType.endsWith("UInt16")) {
			// Char-like types try an integer first. "65" gives Integer 65, which callers narrow to
			// a char. "A" fails to parse and gives Character 'A'; only the first character is
			// kept.
			try {
				// see if it's an int first
				int i = Integer.parseInt(text);
				return new Integer(i);
			} catch (NumberFormatException e) {
				// it's a 16-bit char, get char value directly
				char c = text.charAt(0);
				return new Character(c);
			}
		} else if (xsdType.endsWith("short") || xsdType.endsWith("Short")) {
			return Short.valueOf(text);
		} else if (xsdType.endsWith("int") || xsdType.endsWith("Int")) {
			return Integer.valueOf(text);
		} else if (xsdType.endsWith("long") || xsdType.endsWith("Long")) {
			return Long.valueOf(text);
		} else if (xsdType.endsWith("float") || xsdType.endsWith("Float")) {
			return Float.valueOf(text);
		} else if (xsdType.endsWith("double") || xsdType.endsWith("Double")) {
			return Double.valueOf(text);
		} else {
			// Any remaining name is a class name or an unknown type. An enum class yields the
			// constant named by the text; anything else stays a String.
			if (javaDataType != null && EnumInfo.isEnum(javaDataType)) {
				return EnumInfo.getEnum(xsdType, text);
			}
			// default is String encoding
			return text;
		}
	}
}
