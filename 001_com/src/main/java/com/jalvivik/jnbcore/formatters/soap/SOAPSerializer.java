/*
 * Turns Java values into SOAP-encoded XML elements inside a DOM Document, for exchange with a .NET
 * peer. A caller builds a SOAPSerializer over a document and its body, then calls serialize with a
 * target element and a MutableInteger counter. getClassID picks a case: scalars become typed text
 * inside the target, while object ids, value objects, arrays and some enums become separate
 * elements appended to body and linked from the target by an href "#ref-N" with a matching id
 * "ref-N". Collections, maps, fields and array items recurse back into serialize with the same
 * counter, so reference numbers within one call tree come from that single counter.
 * getArrayComponentType and convertToSoapClass build the SOAP-ENC:arrayType name for arrays.
 */
package com.jalvivik.jnbcore.formatters.soap;

import com.jalvivik.jnbcore.BoxedValueFactory;
import com.jalvivik.jnbcore.ClassRegistry;
import com.jalvivik.jnbcore.DotNetArgTypeConverter;
import com.jalvivik.jnbcore.DotNetMappedClass;
import com.jalvivik.jnbcore.DotNetObjectBase;
import com.jalvivik.jnbcore.DotNetWrapper;
import com.jalvivik.jnbcore.JNBArrayWrapper;
import com.jalvivik.jnbcore.JNBDotNetCallback;
import com.jalvivik.jnbcore.JNBDotNetObjID;
import com.jalvivik.jnbcore.JNBDotNetValueObject;
import com.jalvivik.jnbcore.JNBObjID;
import com.jalvivik.jnbcore.JNBValueObject;
import com.jalvivik.jnbcore.JNBVoidResult;
import com.jalvivik.jnbcore.MappedClass;
import com.jalvivik.jnbcore.MappedClassConstants;
import com.jalvivik.jnbcore.MessageKeys;
import com.jalvivik.jnbcore.Messages;
import com.jalvivik.jnbcore.NullValue;
import com.jalvivik.jnbcore.ObjectRegistry;
import com.jalvivik.jnbcore.java50.BigDecimalHelper;
import com.jalvivik.jnbcore.java50.EnumInfo;

import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Text;

/**
 * Encapsulates the process of serializing an Object to SOAP.
 *
 */
public final class SOAPSerializer implements SOAPNamespaceConstants, MessageKeys {
    // the target SOAP document and the body that receives referenced elements
    Document doc;
    /**
     * Every referenced element (object ids, value objects, arrays, callbacks and enums) is
     * appended here rather than under the element that points to it. For that reason body must
     * belong to doc and be non-null before serialize is called.
     */
    Element body;

    // maps core classes (and a few boxed .NET type names) to class IDs
    private static Hashtable classIDMap = new Hashtable();

    // this represents the case when the object is null
    private static final int NULL_ID = -1;

    // this represents the case where the object serialized is an array
    // (int[], for example)
    private static final int ARRAY_ID = -2;

    // this represents the case where the object serialized is not a
    // core object and is not an array (enums included).
    private static final int OTHER_ID = -3;

    // IDs for core classes
    private static final Class JNBVOIDRESULT_CLASS = JNBVoidResult.class;
    /**
     * The IDs 0 to 18 are the labels of the switch in serialize. Each must stay distinct from the
     * others and from the negative NULL_ID, ARRAY_ID and OTHER_ID, because getClassID returns one
     * int that selects exactly one case.
     */
    private static final int JNBVOIDRESULT_ID = 0;

    private static final Class JNBOBJID_CLASS = JNBObjID.class;
    private static final int JNBOBJID_ID = 1;

    private static final Class INTEGER_CLASS = Integer.class;
    private static final int INTEGER_ID = 2;

    private static final Class SHORT_CLASS = Short.class;
    private static final int SHORT_ID = 3;

    private static final Class LONG_CLASS = Long.class;
    private static final int LONG_ID = 4;

    private static final Class FLOAT_CLASS = Float.class;
    private static final int FLOAT_ID = 5;

    private static final Class DOUBLE_CLASS = Double.class;
    private static final int DOUBLE_ID = 6;

    private static final Class CHAR_CLASS = Character.class;
    private static final int CHAR_ID = 7;

    private static final Class BYTE_CLASS = Byte.class;
    private static final int BYTE_ID = 8;

    private static final Class BOOL_CLASS = Boolean.class;
    private static final int BOOL_ID = 9;

    private static final Class STRING_CLASS = String.class;
    private static final int STRING_ID = 10;

    private static final Class JNBVALUEOBJ_CLASS = JNBValueObject.class;
    private static final int JNBVALUEOBJ_ID = 11;

    private static final Class JNBDOTNETOBJID_CLASS = JNBDotNetObjID.class;
    private static final int JNBDOTNETOBJID_ID = 12;

    private static final Class JNBDOTNETCALLBACK_CLASS = JNBDotNetCallback.class;
    private static final int JNBDOTNETCALLBACK_ID = 13;

    private static final Class JNBDOTNETVALUEOBJ_CLASS = JNBDotNetValueObject.class;
    private static final int JNBDOTNETVALUEOBJ_ID = 14;

    /**
     * The four boxed unsigned IDs have no Java class here. classIDMap keys them by type-name
     * string, so getClassID reaches them only through its second, name-based lookup.
     */
    private static final int BOXEDUINT_ID = 15;
    private static final int BOXEDUSHORT_ID = 16;
    private static final int BOXEDULONG_ID = 17;
    private static final int BOXEDUBYTE_ID = 18;

    static {
        // Class keys and String keys share one Hashtable. A Class never equals a String, so the
        // two kinds of key cannot shadow each other, and getClassID tries the Class key first.
        classIDMap.put(JNBVOIDRESULT_CLASS, new Integer(JNBVOIDRESULT_ID));
        classIDMap.put(JNBOBJID_CLASS, new Integer(JNBOBJID_ID));
        classIDMap.put(INTEGER_CLASS, new Integer(INTEGER_ID));
        classIDMap.put(SHORT_CLASS, new Integer(SHORT_ID));
        classIDMap.put(LONG_CLASS, new Integer(LONG_ID));
        classIDMap.put(FLOAT_CLASS, new Integer(FLOAT_ID));
        classIDMap.put(DOUBLE_CLASS, new Integer(DOUBLE_ID));
        classIDMap.put(CHAR_CLASS, new Integer(CHAR_ID));
        classIDMap.put(BYTE_CLASS, new Integer(BYTE_ID));
        classIDMap.put(BOOL_CLASS, new Integer(BOOL_ID));
        classIDMap.put(STRING_CLASS, new Integer(STRING_ID));
        classIDMap.put(JNBVALUEOBJ_CLASS, new Integer(JNBVALUEOBJ_ID));
        classIDMap.put(JNBDOTNETOBJID_CLASS, new Integer(JNBDOTNETOBJID_ID));
        classIDMap.put(JNBDOTNETCALLBACK_CLASS, new Integer(JNBDOTNETCALLBACK_ID));
        classIDMap.put(JNBDOTNETVALUEOBJ_CLASS, new Integer(JNBDOTNETVALUEOBJ_ID));
        // Any object whose class getName() equals one of these strings is treated as a boxed
        // unsigned value. Its text then comes from BoxedValueFactory.unbox rather than from the
        // object itself.
        classIDMap.put("System.BoxedUInt", new Integer(BOXEDUINT_ID));
        classIDMap.put("System.BoxedUShort", new Integer(BOXEDUSHORT_ID));
        classIDMap.put("System.BoxedULong", new Integer(BOXEDULONG_ID));
        classIDMap.put("System.BoxedByte", new Integer(BOXEDUBYTE_ID));
    }

    /**
     * Stores the target document and body without checks. All nodes created later come from doc,
     * and all referenced elements go to body, so both must be set and body must belong to doc.
     */
    public SOAPSerializer(Document doc, Element body) {
        this.doc = doc;
        this.body = body;
    }

    /**
     * The primitive overloads write only the decimal text into e, with no xsi:type attribute, and
     * they ignore refCounter. For example, 42 becomes the text node "42".
     */
    public void serialize(int objValue, Element e, MutableInteger refCounter) {
        e.appendChild(doc.createTextNode(String.valueOf(objValue)));
    }

    public void serialize(short objValue, Element e, MutableInteger refCounter) {
        e.appendChild(doc.createTextNode(String.valueOf(objValue)));
    }

    public void serialize(long objValue, Element e, MutableInteger refCounter) {
        e.appendChild(doc.createTextNode(String.valueOf(objValue)));
    }

    /**
     * String.valueOf on a float gives Java's shortest round-trip form: 1.5f becomes "1.5" and
     * 1e10f becomes "1.0E10".
     */
    public void serialize(float objValue, Element e, MutableInteger refCounter) {
        e.appendChild(doc.createTextNode(String.valueOf(objValue)));
    }

    /**
     * NaN and the infinities come out as "NaN", "Infinity" and "-Infinity", the Java spellings.
     */
    public void serialize(double objValue, Element e, MutableInteger refCounter) {
        e.appendChild(doc.createTextNode(String.valueOf(objValue)));
    }

    /**
     * The mask widens the char to an int, so its code number is written rather than the character
     * itself; 'A' gives "65".
     */
    public void serialize(char objValue, Element e, MutableInteger refCounter) {
        e.appendChild(doc.createTextNode(String.valueOf(objValue & 0xffff)));
    }

    public void serialize(byte objValue, Element e, MutableInteger refCounter) {
        e.appendChild(doc.createTextNode(String.valueOf(objValue)));
    }

    /**
     * The text is either "true" or "false".
     */
    public void serialize(boolean objValue, Element e, MutableInteger refCounter) {
        e.appendChild(doc.createTextNode(String.valueOf(objValue)));
    }

    /**
     * Arrays reached through this overload always get a JNBArrayWrapper element, because
     * doArrayHref is false. This covers nested arrays, collection items and field values, all of
     * which recurse through here.
     */
    public void serialize(Object obj, Element parent, MutableInteger refCounter) throws SOAPException {
        serialize(obj, parent, refCounter, false);
    }

    // serialize an Object into a SOAP Element
    // parent: the Element that receives the serialized value.
    public void serialize(Object obj, Element parent, MutableInteger refCounter, boolean doArrayHref) throws SOAPException {

        // STEP 1, DETERMINE THE CLASS OF THE OBJECT
        boolean isArrayWrapper = false;
        String arrayTypeStr = null;
        // A JNBArrayWrapper is unwrapped before classification, so the inner array takes the
        // ARRAY_ID path. The wrapper's own type string is kept for m_arrayName, where it replaces
        // the runtime class name.
        if (obj != null && (obj instanceof JNBArrayWrapper)) {
            JNBArrayWrapper wrapper = (JNBArrayWrapper) obj;
            obj = wrapper.getArray();
            isArrayWrapper = true;
            arrayTypeStr = wrapper.getArrayTypeStr();
        }
        // getClassID sees the possibly unwrapped obj, so a wrapper holding a null array takes the
        // NULL_ID path.
        int classID = getClassID(obj);

        // Decide how to serialize this object based on it's class ID
        switch(classID) {
            case NULL_ID:
                // Null is not written as content. The parent gets xsi:null="1" and no children,
                // whether the value came from a field, a collection item, a map key or a map
                // value.
                parent.setAttributeNS("http://www.w3.org/2001/XMLSchema-instance", "xsi:null", "1");
                break;

            // small set of core reference types (like JNBObjID)
            case JNBVOIDRESULT_ID :
                // A void result leaves the parent element empty and without attributes.
                break;

            case JNBOBJID_ID:
                // serialize using magic IDREF tricks:
                // <value xsi:type="a1:JNBObjID" href="#idRef3" />
                // <a1:JNBObjID id="idRef3">
                // [...]
                // </a1:JNBObjID>

                // first write out href portion
                int refCount = refCounter.getAndIncrement();
                // The parent carries only the href, and the object's data lives in the body
                // element whose id matches. A counter value of 3 gives href "#ref-3" and id
                // "ref-3". Both attributes use the single refCount read above, which keeps the two
                // sides equal.
                parent.setAttribute("href", "#ref-" + refCount);

                // now write out element for the Obj
                Element objIDElement = doc.createElementNS("http://schemas.microsoft.com/clr/nsassem/com.jalvivik.jnbcore/JNBShare", "a1:JNBObjID");
                // The element goes to body, not under parent. It therefore follows every element
                // that body already holds and precedes any element appended later.
                objIDElement.setAttribute("id", "ref-" + refCount);
                body.appendChild(objIDElement);

                // write value
                Element valueElement = doc.createElement("javaObjID");
                objIDElement.appendChild(valueElement);
                // The numeric id comes from getObjID and is written in decimal with
                // String.valueOf.
                valueElement.appendChild(doc.createTextNode(String.valueOf(((JNBObjID) obj).getObjID())));

                // write class name
                Element classNameElement = doc.createElement("actualClassName");
                objIDElement.appendChild(classNameElement);

                String className = ((JNBObjID) obj).getClassName();
                // A null class name is written as the literal text "null", so actualClassName
                // always has a text child.
                if (className == null) {
                    className = "null";
                }

                classNameElement.appendChild(doc.createTextNode(className));

                break;

            // This case uses the same href/id layout as JNBObjID, but with an a1:JNBDotNetObjID
            // element and a dotNetObjID child. The counter is shared, so these numbers interleave
            // with every other reference in the document.
            case JNBDOTNETOBJID_ID:
                // see above (JNBOBJID_ID)

                // first write out href portion
                refCount = refCounter.getAndIncrement();
                parent.setAttribute("href", "#ref-" + refCount);

                // now write out element for the Obj
                objIDElement = doc.createElementNS("http://schemas.microsoft.com/clr/nsassem/com.jalvivik.jnbcore/JNBShare", "a1:JNBDotNetObjID");
                objIDElement.setAttribute("id", "ref-" + refCount);
                body.appendChild(objIDElement);

                // write value
                valueElement = doc.createElement("dotNetObjID");
                objIDElement.appendChild(valueElement);
                valueElement.appendChild(doc.createTextNode(String.valueOf(((JNBDotNetObjID) obj).getObjID())));

                // write class name
                classNameElement = doc.createElement("actualClassName");
                objIDElement.appendChild(classNameElement);

                className = ((JNBDotNetObjID) obj).getClassName();
                if (className == null) {
                    className = "null";
                }

                classNameElement.appendChild(doc.createTextNode(className));
                break;

            case JNBDOTNETCALLBACK_ID:
                // serialize using IDREF trick
                refCount = refCounter.getAndIncrement();
                // The callback element gets four children in fixed order: callbackID,
                // theInterface, theClassName and isSync. Each is the String.valueOf text of the
                // matching field, read directly rather than through getters.
                parent.setAttribute("href", "#ref-" + refCount);

                // now write out element for the Obj
                Element dotNetCallbackElement = doc.createElementNS("http://schemas.microsoft.com/clr/nsassem/com.jalvivik.jnbcore/JNBShare", "a1:JNBDotNetCallback");
                dotNetCallbackElement.setAttribute("id", "ref-" + refCount);
                body.appendChild(dotNetCallbackElement);

                Element idElement = doc.createElement("callbackID");
                dotNetCallbackElement.appendChild(idElement);
                idElement.appendChild(doc.createTextNode(String.valueOf(((JNBDotNetCallback) obj).callbackID)));

                Element interfaceElement = doc.createElement("theInterface");
                dotNetCallbackElement.appendChild(interfaceElement);
                interfaceElement.appendChild(doc.createTextNode(String.valueOf(((JNBDotNetCallback) obj).theInterface)));

                Element classElement = doc.createElement("theClassName");
                dotNetCallbackElement.appendChild(classElement);
                classElement.appendChild(doc.createTextNode(String.valueOf(((JNBDotNetCallback) obj).theClassName)));
                Element isSyncElement = doc.createElement("isSync");
                dotNetCallbackElement.appendChild(isSyncElement);
                isSyncElement.appendChild(doc.createTextNode(String.valueOf(((JNBDotNetCallback) obj).isSync)));
                break;

            // small set of reference mapped types
            case JNBVALUEOBJ_ID:
                // serialize using IDREF trick:
                JNBValueObject jvo = (JNBValueObject)obj;
                // A value object is written as an a1:JNBValueObject element in body. Its first
                // child, coreObjectClassName, holds the Java class name of the wrapped object, and
                // that same name selects the mapping scheme below.
                refCount = refCounter.getAndIncrement();
                parent.setAttribute("href", "#ref-" + refCount);
                Element jvoElement = doc.createElementNS("http://schemas.microsoft.com/clr/nsassem/com.jalvivik.jnbcore/JNBShare", "a1:JNBValueObject");
                jvoElement.setAttribute("id", "ref-" + refCount);
                body.appendChild(jvoElement);

                // write out class name of core object
                Element coreObjClassNameElement = doc.createElement("coreObjectClassName");
                jvoElement.appendChild(coreObjClassNameElement);
                // getObject() must return non-null here, because its class is read directly.
                String javaClassName = jvo.getObject().getClass().getName();
                coreObjClassNameElement.appendChild(doc.createTextNode(javaClassName));

                // serialize core object value
                // check if this class is a maped class
                if (MappedClass.isMapped(jvo.getObject().getClass())) {
                    // determine type of mapping
                    short scheme = MappedClass.getMappingScheme(javaClassName);
                    // write out reference to type of specific mapping scheme (list, map, etc.)
                    Element schemeElement = doc.createElement("scheme");
                    // The scheme element comes before the scheme-specific children, which differ
                    // per case. Lists get numEntries plus valueN, maps get numEntries plus
                    // keyN/valueN pairs, dates get numEntries plus dotNetTicks, and decimals get
                    // numEntries plus decimalString.
                    jvoElement.appendChild(schemeElement);
                    schemeElement.appendChild(doc.createTextNode(String.valueOf(scheme)));
                    // An unknown scheme number throws SOAPException after coreObjectClassName and
                    // scheme have been appended. The partly filled element stays in body.
                    switch(scheme) {
                        case MappedClassConstants.MAPPED_ARRAYLIST: // list
                            Collection<?> coll = (Collection<?>)jvo.getObject();
                            // numEntries is taken from size() before iterating. The loop then
                            // writes one valueN per iterated item, numbered from 1, so three items
                            // give value1, value2 and value3.
                            int numThings = coll.size();

                            // set number of items in collection
                            Element numThingsElement = doc.createElement("numEntries");
                            jvoElement.appendChild(numThingsElement);
                            numThingsElement.appendChild(doc.createTextNode(String.valueOf(numThings)));

                            Iterator<?> iter = coll.iterator();
                            for(int i=1;iter.hasNext();i++) {
                                // create an element to store next element of the coll
                                Element collItemElement = doc.createElement("value"+i);
                                jvoElement.appendChild(collItemElement);
                                Object collItem = iter.next();
                                // A null item gets no valueTypeN element and is serialized as
                                // xsi:null. An item whose class is not primitive is first passed
                                // to ObjectRegistry.registerObject(item, true), and the object
                                // that call returns is what gets serialized.
                                if (collItem == null || collItem.getClass().isPrimitive()) {
                                    if (collItem != null) {
                                        Element typeElement = doc.createElement("valueType" + i);
                                        jvoElement.appendChild(typeElement);
                                        typeElement.appendChild(doc.createTextNode(obj.getClass().getName()));
                                    }
                                } else {
                                    // Registration happens before the recursive call. The item is
                                    // therefore written in whatever form the registry hands back,
                                    // and getClassID classifies that returned object.
                                    collItem = ObjectRegistry.registerObject(collItem, true);
                                }
                                // now recursively serialize this object
                                serialize(collItem, collItemElement, refCounter);
                            }
                            break;
                        case MappedClassConstants.MAPPED_HASHTABLE: // map
                            // Entries are written in the order that the map's own entrySet
                            // iterator yields them.
                            Map<?,?> map = (Map<?,?>) jvo.getObject();

                            // set number of entries
                            int numEntries = map.size();
                            // The map case reuses numThingsElement and iter, which are declared in
                            // the list case. Java allows this because all case labels share one
                            // block scope. Removing or bracing the list case would therefore stop
                            // this case from compiling.
                            numThingsElement = doc.createElement("numEntries");
                            jvoElement.appendChild(numThingsElement);
                            numThingsElement.appendChild(doc.createTextNode(String.valueOf(numEntries)));

                            // write out each entry now
                            Set<?> entries = map.entrySet();
                            iter = entries.iterator();

                            // Each entry i yields keyI, an optional keyTypeI, valueI and an
                            // optional valueTypeI, in that order. Entry 2's children therefore all
                            // follow entry 1's children.
                            for(int i=1; iter.hasNext(); i++) {
                                Map.Entry<?,?> entry = (Map.Entry<?,?>)iter.next();
                                Object key = entry.getKey();
                                Object value = entry.getValue();
                                // create elements to represent key-vallue pair
                                Element keyElement = doc.createElement("key"+i);
                                jvoElement.appendChild(keyElement);
                                // Keys follow the same rule as list items: a null key is written
                                // as xsi:null inside keyN, and other keys are registered before
                                // serializing.
                                if (key == null || key.getClass().isPrimitive()) {
                                    if (key != null) {
                                        Element typeElement = doc.createElement("keyType" + i);
                                        jvoElement.appendChild(typeElement);
                                        typeElement.appendChild(doc.createTextNode(obj.getClass().getName()));
                                    }
                                } else {
                                    // have to make this a JNBObjID
                                    // register the object
                                    key = ObjectRegistry.registerObject(key, true);
                                }
                                // The key is fully serialized before the value element is created,
                                // including any referenced elements it appends to body. A key's
                                // reference numbers are therefore drawn before its value's.
                                serialize(key, keyElement, refCounter);
                                Element itemValueElement = doc.createElement("value"+i);
                                jvoElement.appendChild(itemValueElement);
                                if (value == null || value.getClass().isPrimitive()) {
                                    if (value != null) {
                                        Element typeElement = doc.createElement("valueType" + i);
                                        jvoElement.appendChild(typeElement);
                                        typeElement.appendChild(doc.createTextNode(obj.getClass().getName()));
                                    }
                                } else {
                                    // have to make this a JNBObjID
                                    value = ObjectRegistry.registerObject(value, true);
                                }
                                serialize(value, itemValueElement, refCounter);
                            }

                            break;
                        // A Date is sent as a tick count: ticks = TICKS_CONV_CONSTANT + millis *
                        // TICKS_CONV_FACTOR, with millis from getTime(). The arithmetic is done in
                        // long, which wraps silently if the product overflows.
                        case MappedClassConstants.MAPPED_DATE: { // date
                            Date theTime = (Date)jvo.getObject();
                            long millis = theTime.getTime();
                            // .NET ticks: 100ns units since 0001-01-01
                            long ticks = MappedClassConstants.TICKS_CONV_CONSTANT + millis*MappedClassConstants.TICKS_CONV_FACTOR;
                            numThings = 1; // for consistency
    
                            // set number of items in collection
                            numThingsElement = doc.createElement("numEntries");
                            jvoElement.appendChild(numThingsElement);
                            numThingsElement.appendChild(doc.createTextNode(String.valueOf(numThings)));
    
                            Element ticksElement = doc.createElement("dotNetTicks");
                            jvoElement.appendChild(ticksElement);
                            ticksElement.appendChild(doc.createTextNode(String.valueOf(ticks)));
                            break;
                        }
                        case MappedClassConstants.MAPPED_DECIMAL: { // decimal
                            Object theDecimal = jvo.getObject();
                            numThings = 1; // for consistency
                            
                            // The decimal is written with its own toString(), so a BigDecimal can
                            // come out in exponent form, such as "1E+3". The .NET branch below
                            // routes BigDecimal through BigDecimalHelper instead.
                            String sVal = theDecimal.toString();
    
                            // set number of items in collection
                            numThingsElement = doc.createElement("numEntries");
                            jvoElement.appendChild(numThingsElement);
                            numThingsElement.appendChild(doc.createTextNode(String.valueOf(numThings)));
    
                            Element bigNumElement = doc.createElement("decimalString");
                            jvoElement.appendChild(bigNumElement);
                            bigNumElement.appendChild(doc.createTextNode(sVal));
                            break;
                        }
                        default:
                            // problem
                            throw new SOAPException("invalid mapped collection type");
                    }
                } else {
                    // not a mapped type, take the reflection route.
    
                    // define is-java-bean element
                    Element isJavaBeanElement = doc.createElement("isJavaBean");
                    // Value objects that are not mapped carry isJavaBean, numFields and
                    // nameN/valueN pairs. The flag is the literal text "true" or "false", taken
                    // from jvo.isJavaBean().
                    jvoElement.appendChild(isJavaBeanElement);
                    Text isJavaBeanText = null;
                    if (jvo.isJavaBean()) {
                        isJavaBeanText = doc.createTextNode("true");
                    } else {
                        isJavaBeanText = doc.createTextNode("false");
                    }
                    isJavaBeanElement.appendChild(isJavaBeanText);
    
                    // define num-fields element
                    HashMap<?,?> fields = jvo.getFields(true);
                    // numFields is fields.size(), and the loop writes one name/value pair per
                    // entry. The count and the pairs agree only while the map is not changed
                    // during the loop.
                    Element numFieldsElement = doc.createElement("numFields");
                    jvoElement.appendChild(numFieldsElement);
                    numFieldsElement.appendChild(doc.createTextNode(String.valueOf(fields.size())));
    
                    Set<?> fieldNames = fields.entrySet();
                    Iterator<?> iter = fieldNames.iterator();
                    for(int i=1; iter.hasNext(); i++) {
                        Map.Entry<?,?> fieldNameVal = (Map.Entry<?,?>)iter.next();
                        // Field keys are cast to String, so getFields must return String keys; any
                        // other key type makes the cast throw ClassCastException.
                        String fieldName = (String)fieldNameVal.getKey();
                        Object fieldValue = fieldNameVal.getValue();
    
                        // name element
                        Element nameElement = doc.createElement("name" + i);
                        jvoElement.appendChild(nameElement);
                        nameElement.appendChild(doc.createTextNode(fieldName));
    
                        // value element
                        Element itemValueElement = doc.createElement("value" + i);
                        jvoElement.appendChild(itemValueElement);
                        // now recursively serialize this object
                        // (it will serialize to a SOAP element)
                        serialize(fieldValue, itemValueElement, refCounter);
                    }
                }
                break;
            
            // small set of reference mapped types
            case JNBDOTNETVALUEOBJ_ID:
                // serialize using IDREF trick:
                JNBDotNetValueObject rovo = (JNBDotNetValueObject)obj;
                // This case uses the same href/id layout as JNBValueObject, but writes an
                // a1:JNBDotNetValueObject element. The mapping test goes through
                // DotNetMappedClass, using the wrapped object's class name.
                refCount = refCounter.getAndIncrement();
                parent.setAttribute("href", "#ref-" + refCount);
                Element rovoElement = doc.createElementNS("http://schemas.microsoft.com/clr/nsassem/com.jalvivik.jnbcore/JNBShare", "a1:JNBDotNetValueObject");
                rovoElement.setAttribute("id", "ref-" + refCount);
                body.appendChild(rovoElement);

                // write out class name of core object
                Element dotNetCoreObjectClassNameElement = doc.createElement("coreObjectClassName");
                rovoElement.appendChild(dotNetCoreObjectClassNameElement);
                String dotNetClassName = rovo.getObject().getClass().getName();
                dotNetCoreObjectClassNameElement.appendChild(doc.createTextNode(dotNetClassName));

                // serialize core object value
                if (DotNetMappedClass.isMapped(dotNetClassName)) {
                    // handle DotNet mapped object
                    short scheme = DotNetMappedClass.getMappingScheme(dotNetClassName);
                    Element schemeElement = doc.createElement("scheme");
                    rovoElement.appendChild(schemeElement);
                    schemeElement.appendChild(doc.createTextNode(String.valueOf(scheme)));
                    // A mapped .NET object exposes its Java data through a field named NativeImpl,
                    // which is read by reflection. If that field is missing or cannot be read, the
                    // catches below turn the reflection error into a SOAPException that carries
                    // the original message.
                    try {
                        switch (scheme) {
                            case MappedClassConstants.MAPPED_ARRAYLIST: // list
                                Object dotNetObj = rovo.getObject();
                                // the wrapped native collection
                                Collection<?> coll = (Collection<?>) dotNetObj.getClass().getField("NativeImpl").get(dotNetObj);
                                int numThings = coll.size();
        
                                // set number of items in collection
                                Element numThingsElement = doc.createElement("numEntries");
                                rovoElement.appendChild(numThingsElement);
                                numThingsElement.appendChild(doc.createTextNode(String.valueOf(numThings)));
        
                                Iterator<?> iter = coll.iterator();
                                for(int i=1;iter.hasNext();i++) {
                                    // create an element to store next element of the coll
                                    Element collItemElement = doc.createElement("value"+i);
                                    rovoElement.appendChild(collItemElement);
                                    Object collItem = iter.next();
                                    Class collItemClass = null;
                                    if (collItem != null)
                                        collItemClass = collItem.getClass();
                                    // Unlike the Java list case, a Character item is treated like
                                    // a primitive here. It gets valueTypeN "char" and is
                                    // serialized as it is, so the CHAR_ID case writes its numeric
                                    // code. Other non-null items are replaced by the result of
                                    // DotNetObjectBase.convertArgFromJava before recursion.
                                    if (collItem == null || collItemClass.isPrimitive() || collItemClass==Character.class) {
                                        if (collItem != null) {
                                            Element typeElement = doc.createElement("valueType" + i);
                                            rovoElement.appendChild(typeElement);
                                            String collItemClassname = null;
                                            if(collItemClass==Character.class) {
                                            	collItemClassname = "char";
                                            } else {
                                            	collItemClassname = collItemClass.getName();
                                            }
                                            typeElement.appendChild(doc.createTextNode(collItemClassname));
                                        }
                                    } else {
                                        // convert dotNetObj to JavaObj
                                        Object javaObj = DotNetObjectBase.convertArgFromJava(collItem.getClass().getName(), collItem);
                                        collItem = javaObj;
                                    }
                                    // now recursively serialize this object
                                    serialize(collItem, collItemElement, refCounter);
                                }
                                break;
                            case MappedClassConstants.MAPPED_HASHTABLE: // map
                                dotNetObj = rovo.getObject();
                                Map<?, ?> dotNetMap = (Map<?, ?>) dotNetObj.getClass().getField("NativeImpl").get(dotNetObj);
        
                                int numEntries = dotNetMap.size();
        
                                // set number of entries
                                numThingsElement = doc.createElement("numEntries");
                                rovoElement.appendChild(numThingsElement);
                                numThingsElement.appendChild(doc.createTextNode(String.valueOf(numEntries)));
        
                                // write out each entry now
                                Set<?> entries = dotNetMap.entrySet();
                                iter = entries.iterator();
        
                                for (int i = 1; iter.hasNext(); i++) {
                                    Map.Entry<?,?> entry = (Map.Entry<?, ?>) iter.next();
                                    Object key = entry.getKey();
        
                                    // create elements to represent key-vallue pair
                                    Element keyElement = doc.createElement("key" + i);
                                    rovoElement.appendChild(keyElement);
                                    // Keys do not get the Character rule that values use. A key
                                    // whose class is not primitive is converted through
                                    // convertArgFromJava, even when it is a Character.
                                    if (key == null || key.getClass().isPrimitive()) {
                                        if (key != null) {
                                            Element typeElement = doc.createElement("keyType" + i);
                                            rovoElement.appendChild(typeElement);
                                            typeElement.appendChild(doc.createTextNode(obj.getClass().getName()));
                                        }
                                    } else {
                                        // convert the key via the .NET argument conversion
                                        Object javaObj = DotNetObjectBase.convertArgFromJava(key.getClass().getName(), key);
                                        key = javaObj;
                                    }
                                    serialize(key, keyElement, refCounter);
                                    Object value = entry.getValue();
                                    // valueClass is read before the NullValue check, so value must
                                    // be non-null at this point. A NullValue is then replaced by
                                    // null, which takes the xsi:null path and gets no valueTypeN.
                                    Class valueClass = value.getClass();
                                    if (value instanceof NullValue)
                                        value = null;
        
                                    Element itemValueElement = doc.createElement("value" + i);
                                    rovoElement.appendChild(itemValueElement);
                                    if (value == null || valueClass.isPrimitive() || valueClass==Character.class) {
                                        if (value != null) {
                                            Element typeElement = doc.createElement("valueType" + i);
                                            rovoElement.appendChild(typeElement);
                                            String collItemClassname = null;
                                            if(valueClass==Character.class) {
                                            	collItemClassname = "char";
                                            } else {
                                            	collItemClassname = valueClass.getName();
                                            }
                                            typeElement.appendChild(doc.createTextNode(collItemClassname));
                                        }
                                    } else {
                                        // convert the value via the .NET argument conversion
                                        Object javaObj = DotNetObjectBase.convertArgFromJava(value.getClass().getName(), value);
                                        value = javaObj;
                                    }
                                    serialize(value, itemValueElement, refCounter);
        
                                }
                                break;
                            case MappedClassConstants.MAPPED_DATE: // date
                                dotNetObj = rovo.getObject();
                                // first get the field
                                Object nativeImpl = dotNetObj.getClass().getField("NativeImpl").get(dotNetObj);
                                Date theTime = (Date) nativeImpl;
                                long millis = theTime.getTime();
                                // .NET ticks: 100ns units since 0001-01-01
                                long ticks = MappedClassConstants.TICKS_CONV_CONSTANT + millis*MappedClassConstants.TICKS_CONV_FACTOR;
                                numThings = 1; // for consistency
                                // set number of items in collection
                                numThingsElement = doc.createElement("numEntries");
                                rovoElement.appendChild(numThingsElement);
                                numThingsElement.appendChild(doc.createTextNode(String.valueOf(numThings)));
        
                                Element ticksElement = doc.createElement("dotNetTicks");
                                rovoElement.appendChild(ticksElement);
                                ticksElement.appendChild(doc.createTextNode(String.valueOf(ticks)));
                                break;
                            case MappedClassConstants.MAPPED_DECIMAL: // decimal
                                numThings = 1; // for consistency
                                
                                dotNetObj = rovo.getObject();
                                // A BigDecimal NativeImpl is formatted by
                                // BigDecimalHelper.toString. Any other value is formatted by its
                                // own toString.
                                Object nativeObject = dotNetObj.getClass().getField("NativeImpl").get(dotNetObj);
                                String sVal;
                                if (nativeObject instanceof BigDecimal) {
                                	sVal = BigDecimalHelper.toString(nativeObject);
                                } else {
                                    sVal = nativeObject.toString();
                                }
                                // set number of items in collection
                                numThingsElement = doc.createElement("numEntries");
                                rovoElement.appendChild(numThingsElement);
                                numThingsElement.appendChild(doc.createTextNode(String.valueOf(numThings)));
        
                                Element bigNumElement = doc.createElement("decimalString");
                                rovoElement.appendChild(bigNumElement);
                                bigNumElement.appendChild(doc.createTextNode(sVal));
                                break;
                            default:
                                // problem
                                throw new SOAPException(Messages.getString("SOAPSERIALIZER_SERIALIZE_1"));
                        }
                    } catch (NoSuchFieldException e) {
                        throw new SOAPException("NoSuchFieldException: " 
                            + e.getMessage());
                    } catch (IllegalAccessException e) {
                        throw new SOAPException("IllegalAccessException: " 
                            + e.getMessage());
                    }
                } else {
                    // not a mapped type, take the reflection route.
    
                    // define num-fields element
                    HashMap fields = rovo.getFields();
                    // The .NET reflection route writes numFields and nameN/valueN pairs. Unlike
                    // the Java route, it writes no isJavaBean element, and it calls getFields()
                    // without an argument.
                    Element numFieldsElement = doc.createElement("numFields");
                    rovoElement.appendChild(numFieldsElement);
                    numFieldsElement.appendChild(doc.createTextNode(String.valueOf(fields.size())));
    
                    Set fieldNames = fields.entrySet();
                    Iterator iter = fieldNames.iterator();
                    for(int i=1; iter.hasNext(); i++) {
                        Map.Entry fieldNameVal = (Map.Entry)iter.next();
                        String fieldName = (String)fieldNameVal.getKey();
                        Object fieldValue = fieldNameVal.getValue();
    
                        // name element
                        Element nameElement = doc.createElement("name" + i);
                        rovoElement.appendChild(nameElement);
                        nameElement.appendChild(doc.createTextNode(fieldName));
    
                        // value element
                        Element itemValueElement = doc.createElement("value" + i);
                        rovoElement.appendChild(itemValueElement);
                        // now recursively serialize this object
                        // (it will serialize to a SOAP element)
                        serialize(fieldValue, itemValueElement, refCounter);
                    }
                }
                break;

            // Boxed unsigned values are unboxed by BoxedValueFactory. Their toString text is
            // written under the matching unsigned XML Schema type, set on the parent itself.
            case BOXEDUINT_ID:
                parent.setAttributeNS("http://www.w3.org/2001/XMLSchema-instance", "xsi:type", "xsd:unsignedInt");
                parent.appendChild(doc.createTextNode(BoxedValueFactory.unbox(obj).toString()));
                break;

            case BOXEDUSHORT_ID:
                parent.setAttributeNS("http://www.w3.org/2001/XMLSchema-instance", "xsi:type", "xsd:unsignedShort");
                parent.appendChild(doc.createTextNode(BoxedValueFactory.unbox(obj).toString()));
                break;

            case BOXEDULONG_ID:
                parent.setAttributeNS("http://www.w3.org/2001/XMLSchema-instance", "xsi:type", "xsd:unsignedLong");
                Object dotNetObject = BoxedValueFactory.unbox(obj);
                // strip off anything after the period in the string value
                String stringVal = dotNetObject.toString();
                // Only the text before the first period is kept, so "42.0" becomes "42". The
                // unboxed text must contain a period, because otherwise indexOf returns -1 and
                // substring(0, -1) throws StringIndexOutOfBoundsException.
                stringVal = stringVal.substring(0, stringVal.indexOf("."));
                parent.appendChild(doc.createTextNode(stringVal));
                break;

            case BOXEDUBYTE_ID:
                parent.setAttributeNS("http://www.w3.org/2001/XMLSchema-instance", "xsi:type", "xsd:unsignedByte");
                parent.appendChild(doc.createTextNode(BoxedValueFactory.unbox(obj).toString()));
                break;

            // other boxed primitive types
            case INTEGER_ID:
                // Boxed Java primitives set xsi:type on the parent and add their toString() text
                // as its child. No body element or reference number is used.
                parent.setAttributeNS("http://www.w3.org/2001/XMLSchema-instance", "xsi:type", "xsd:int");
                parent.appendChild(doc.createTextNode(obj.toString()));
                break;

            case SHORT_ID:
                parent.setAttributeNS("http://www.w3.org/2001/XMLSchema-instance", "xsi:type", "xsd:short");
                parent.appendChild(doc.createTextNode(obj.toString()));
                break;

            case LONG_ID:
                // Long values are written in full decimal, so Long.MAX_VALUE becomes
                // "9223372036854775807".
                parent.setAttributeNS("http://www.w3.org/2001/XMLSchema-instance", "xsi:type", "xsd:long");
                parent.appendChild(doc.createTextNode(obj.toString()));
                break;

            case FLOAT_ID:
                parent.setAttributeNS("http://www.w3.org/2001/XMLSchema-instance", "xsi:type", "xsd:float");
                parent.appendChild(doc.createTextNode(obj.toString()));
                break;

            case DOUBLE_ID:
                parent.setAttributeNS("http://www.w3.org/2001/XMLSchema-instance", "xsi:type", "xsd:double");
                parent.appendChild(doc.createTextNode(obj.toString()));
                break;

            case CHAR_ID:
                // output as an unsigned short
                Character charObj = (Character)obj;
                // As in the primitive char overload, the code number is sent instead of the
                // character, so 'é' is written as "233" under xsd:unsignedShort.
                char theChar = charObj.charValue();

                // mask off sign bit and convert to string
                String pureValStr = String.valueOf(theChar & 0xffff);
                Text t = doc.createTextNode(pureValStr);

                parent.setAttributeNS("http://www.w3.org/2001/XMLSchema-instance", "xsi:type", "xsd:unsignedShort");
                parent.appendChild(t);

                break;

            case BYTE_ID:
                // Byte uses the signed xsd:byte, so (byte)0xFF is written as "-1".
                parent.setAttributeNS("http://www.w3.org/2001/XMLSchema-instance", "xsi:type", "xsd:byte");
                parent.appendChild(doc.createTextNode(obj.toString()));
                break;

            case BOOL_ID:
                // Boolean.toString gives "true" or "false", and both are valid xsd:boolean text.
                parent.setAttributeNS("http://www.w3.org/2001/XMLSchema-instance", "xsi:type", "xsd:boolean");
                parent.appendChild(doc.createTextNode(obj.toString()));
                break;

            case STRING_ID:
                // The string becomes a text node, and the DOM escapes markup characters when the
                // document is output. A null String never reaches this case, because it takes the
                // NULL_ID path.
                parent.setAttributeNS("http://www.w3.org/2001/XMLSchema-instance", "xsi:type", "SOAP-ENC:string");
                parent.appendChild(doc.createTextNode((String)obj));
                break;

            case ARRAY_ID:
                // first create the wrapper tag, if necessary (if its not an href element)
                Element arrayWrapper = null;
                // With doArrayHref false, the parent points to an a1:JNBArrayWrapper element,
                // whose m_array child in turn points to the SOAP-ENC:Array. With doArrayHref true,
                // the parent points straight at the array and no wrapper is written.
                if (!doArrayHref) {
                    // use a "share reference" to store the actual array
                    // somewhere else and point to it
                    int wrapperRefCount = refCounter.getAndIncrement();
                    // The wrapper takes its number before the array does. With the counter at 5,
                    // the wrapper becomes ref-5 and the array ref-6.
                    parent.setAttribute("href", "#ref-" + wrapperRefCount);

                    // now write out element for the Obj
                    Element wrapperElement = doc.createElementNS("http://schemas.microsoft.com/clr/nsassem/com.jalvivik.jnbcore/JNBShare", 
                        "a1:JNBArrayWrapper");
                    wrapperElement.setAttribute("id", "ref-" + wrapperRefCount);
                    body.appendChild(wrapperElement);

                    // add some data to help reconstruct array on other machine
                    Element arrayNameElement = doc.createElement("m_arrayName");
                    wrapperElement.appendChild(arrayNameElement);

                    Text arrayNameElementNode = null;
                    // m_arrayName holds the .NET equivalent of the JNBArrayWrapper's explicit type
                    // string when the array came from such a wrapper. Otherwise it holds the
                    // equivalent of the runtime array class name, such as "[I".
                    if(isArrayWrapper) {
                        // the wrapper supplies the array type string explicitly
                        arrayNameElementNode = doc.createTextNode(DotNetArgTypeConverter.convertToDotNetEquivType(arrayTypeStr));
                    } else {
                        arrayNameElementNode = doc.createTextNode(DotNetArgTypeConverter.convertToDotNetEquivType(obj.getClass().getName()));
                    }
                    arrayNameElement.appendChild(arrayNameElementNode);

                    // m_array has no content of its own. It only receives the href to the array
                    // element, which is set further down.
                    arrayWrapper = doc.createElement("m_array");
                    wrapperElement.appendChild(arrayWrapper);
                }

                // create array element
                Element arrayElement = doc.createElementNS("http://schemas.xmlsoap.org/soap/encoding/", "SOAP-ENC:Array");

                // dim is the first dimension only. For an int[2][3] it is 2, and each item is
                // itself an int[3] that is serialized, wrapper included, through the
                // three-argument overload.
                int dim = Array.getLength(obj);
                // arrayClassName is computed before any item is serialized and does not depend on
                // the items' values.
                String arrayClassName = getArrayComponentType(obj);
                // Enum components get an "a4:" prefix from convertToSoapClass. Without a
                // registered namespace, the name is rewritten to a JNBDotNetEnum type. With one,
                // xmlns:a4 is declared on the array element so that the a4 prefix resolves.
                if (arrayClassName.startsWith("a4:")) {
                    // an enum is the array component type
                    String ns = SOAPTypeNamespaceRegistry.lookup(obj.getClass().getComponentType());
                    if (ns == null || ns.equals("")) {
                        // append the JNBDotNetEnum identifier to indicate that we'll
                        // deserialize this as a JNBDotNetEnum, despite the fact that it is
                        // an array of enums.
                        int fakeNamespaceMarkerIndex = arrayClassName.indexOf("a4:");
                        // Because of the startsWith test, the "a4:" marker is at index 0, so pre
                        // is always empty. For "a4:X[]", post is "[]" and the result is
                        // "a1:JNBDotNetEnum[]"; for "a4:X" with no bracket, the result is
                        // "a1:JNBDotNetEnum".
                        int indexMarkerIndex = arrayClassName.indexOf("[");
                        String pre; 
                        if(fakeNamespaceMarkerIndex>0) {
                        	pre = arrayClassName.substring(0, fakeNamespaceMarkerIndex-1);
                        } else {
                        	pre = "";
                        }
                        String post;
                        if(indexMarkerIndex>0) {
                        	post = arrayClassName.substring(indexMarkerIndex);
                        } else {
                        	post = "";
                        }
                        arrayClassName = pre + "a1:JNBDotNetEnum" + post;
                    } else {
                        // the enum class prefix has been registered: declare the
                        // namespace on the array itself and leave the class name alone.
                        arrayElement.setAttribute("xmlns:a4", ns);
                    }
                }

                // The array's own number is taken after the wrapper's and before any item is
                // serialized. References written by the items therefore get later numbers than the
                // array.
                int arrayRefCount = refCounter.getAndIncrement();
                if(!doArrayHref) {
                    arrayWrapper.setAttribute("href", "#ref-" + arrayRefCount);
                } else {
                    // add href to parent
                    parent.setAttribute("href", "#ref-" + arrayRefCount);
                }
                

                // attach the array element
                body.appendChild(arrayElement);
                // The array element is already in body before its items are written. Any elements
                // the items append to body therefore land after it.
                arrayElement.setAttribute("id", "ref-" + arrayRefCount);

                // Each array entry becomes an "item" child. Array.get boxes primitives, so an
                // int[] entry arrives as an Integer and is written through INTEGER_ID, with
                // xsi:type xsd:int on the item rather than through the primitive overloads.
                for (int i = 0; i < dim; i++) {
                    Element elem = doc.createElement("item");
                    arrayElement.appendChild(elem);
                    serialize(Array.get(obj, i), elem, refCounter);
                }

                // nested arrays are typed as xsd:anyType
                if (arrayClassName.endsWith("[]"))
                    arrayClassName = "xsd:anyType";
                // arrayType is the component name followed by the first-dimension length, such as
                // "xsd:int[4]" for an int[4]. An int[2][3] has the component name "xsd:int[]",
                // which the endsWith test above turns into "xsd:anyType[2]".
                arrayElement.setAttributeNS("http://schemas.xmlsoap.org/soap/encoding/", 
                    "SOAP-ENC:arrayType", arrayClassName + '[' + dim + ']');
                break;
            // Any object without a core ID is first handed to ObjectRegistry.registerObject. The
            // enum branches inspect the returned object. Every other result is serialized again
            // through the switch, so its form depends on what the registry returned.
            case OTHER_ID: {
                // register the object; enums come back as themselves, others as references
                Object registered = ObjectRegistry.registerObject(obj, true);
                // An enum whose class has a registered namespace is written inline. The parent
                // gets xsi:type "a4:" plus the .NET class name and an xmlns:a4 declaration, and
                // the constant name from EnumInfo.name becomes its text; no reference number is
                // used.
                if (registered != null && EnumInfo.isEnum(registered.getClass())) {
                    String enumNs = SOAPTypeNamespaceRegistry.lookup(registered.getClass());
                    if (enumNs != null && !enumNs.equals("")) {
                        // namespace registered: write the enum inline by name
                        parent.setAttributeNS("http://www.w3.org/2001/XMLSchema-instance", "xsi:type",
                            "a4:" + DotNetArgTypeConverter.convertToDotNet(registered.getClass().getName()));
                        parent.setAttribute("xmlns:a4", enumNs);
                        parent.appendChild(doc.createTextNode(EnumInfo.name(registered)));
                        break;
                    }
                    // no namespace registered: write a JNBDotNetEnum reference
                    refCount = refCounter.getAndIncrement();
                    // Without a namespace, the enum becomes an a1:JNBDotNetEnum element in body,
                    // linked from the parent by href. Its enumClassName child holds the Java class
                    // name from getName().
                    parent.setAttribute("href", "#ref-" + refCount);
                    Element enumElement = doc.createElementNS("http://schemas.microsoft.com/clr/nsassem/com.jalvivik.jnbcore/JNBShare",
                        "a1:JNBDotNetEnum");
                    enumElement.setAttribute("id", "ref-" + refCount);
                    body.appendChild(enumElement);
                    Element enumClassNameElement = doc.createElement("enumClassName");
                    enumElement.appendChild(enumClassNameElement);
                    enumClassNameElement.appendChild(doc.createTextNode(registered.getClass().getName()));
                    Element enumValueElement = doc.createElement("enumValue");
                    enumElement.appendChild(enumValueElement);
                    // enumValue holds the constant name, as the inline form above writes it with
                    // EnumInfo.name.
                    enumValueElement.appendChild(doc.createTextNode(EnumInfo.name(registered)));
                    break;
                }
                // A result that is not an enum is serialized into the same parent with the same
                // counter, and getClassID chooses its case.
                serialize(registered, parent, refCounter);
                break;
            }
            default:
            	if(obj instanceof DotNetWrapper) {
            		DotNetWrapper dnw = (DotNetWrapper)obj;
            		serialize(dnw.getWrappedValue(), parent, refCounter);
            	} else {
                    // unsupported object
                    throw new SOAPException(Messages.getString("SOAPSERIALIZER_SERIALIZE_2"));
            	}
        } // end switch
    }

    // given a java array, determine the SOAP type name of its components.
    // the short rule here is all primitive types map easily;
    // String maps to xsd:string, Object maps to xsd:anyType,
    // by-value classes map to a2:com.jalvivik.jnbcore.JNBValueObject,
    // enums map to a4:<.NET name>, and other objects map to a1:JNBObjID.
    private String getArrayComponentType(Object obj) throws SOAPException {
        // Works on the JVM array class name. For int[][], getName() is "[[I", which becomes "[I"
        // once the first bracket is dropped. The last '[' is at 0, so index is 1 and the element
        // name is "I"; that maps to "xsd:int" and gets one "[]" back, giving "xsd:int[]".
        String fullName = obj.getClass().getName();

        // +1 eliminates the Java array marker, [
        fullName = fullName.substring(1);
        Class cl = obj.getClass();

        Class componentType = cl.getComponentType();
        // componentType is walked down to the innermost non-array class, so the enum test checks
        // the element class even for nested arrays. For a Color[][], it tests Color.
        while(componentType.isArray()) {
            componentType = componentType.getComponentType();
        }
        // required for arrays of Objects
        int index = fullName.lastIndexOf('[') + 1;
        // remove brackets 
        String javaTypeName = fullName.substring(index);
        // For String[], the name after the first bracket is dropped is "Ljava.lang.String;". index
        // is 0, so the result is "xsd:string" with no brackets added.
        javaTypeName = convertToSoapClass(javaTypeName, ClassRegistry.isByValueClass(cl), EnumInfo.isEnum(componentType));

        // toss brackets back on the element type
        for (int i = 0; i < index; i++) {
            // index equals the number of extra dimensions, so one "[]" is appended per nested
            // level.
            javaTypeName += "[]";
        }

        return javaTypeName;
    }

    /**
     * Analyzes a Java array element type name (i.e. int, float, etc.)
     * and determines whether the class can be automatically mapped to
     * a SOAP/Data Encoding class (boolean, float, etc.). If not,
     * returns a1:JNBObjID.
     *
     * @return The SOAP/Data Encoding class type, like "xsd:boolean"
     * @param javaName The Java class name (i.e. int, float, etc.)
     * @param isMappedClass whether the class is passed by value
     * @param useFullEnumName whether the class is an enum
     */
    private String convertToSoapClass(String javaName, boolean isMappedClass, boolean useFullEnumName) throws SOAPException {
        // map basic data types to boolean, int, etc.
        // when in doubt map objects to a1:JNBObjID
        char firstChar = javaName.charAt(0);
        switch(firstChar) {
            case 'Z':
                return "xsd:boolean";
            case 'I':
                return "xsd:int";
            case 'D':
                return "xsd:double";
            case 'F':
                return "xsd:float";
            case 'J':
                return "xsd:long";
            case 'S':
                return "xsd:short";
            case 'B':
                return "xsd:byte";
            // Primitive char maps to xsd:unsignedShort, matching how each char value is written as
            // its code number. Character objects map to a2:Char instead, further down.
            case 'C':
                // unsigned short here
                return "xsd:unsignedShort";
            case 'L':
                // discover which special core object or this is
                if (javaName.equals("Ljava.lang.String;"))
                    return "xsd:string";
                if (javaName.equals("Ljava.lang.Integer;"))
                    return "xsd:int";
                if (javaName.equals("Ljava.lang.Short;"))
                    return "xsd:short";
                if (javaName.equals("Ljava.lang.Long;"))
                    return "xsd:long";
                if (javaName.equals("Ljava.lang.Float;"))
                    return "xsd:float";
                if (javaName.equals("Ljava.lang.Double;"))
                    return "xsd:double";
                if (javaName.equals("Ljava.lang.Character;"))
                    return "a2:Char";
                if (javaName.equals("Ljava.lang.Byte;"))
                    return "xsd:byte";
                if (javaName.equals("Ljava.lang.Boolean;"))
                    return "xsd:boolean";
                if (javaName.equals("Ljava.lang.Object;"))
                    return "xsd:anyType";
                // Order matters here. The named core types are matched first, then by-value
                // classes, then enums, and only then JNBDotNetObjID. A class that is both by-value
                // and an enum therefore reports the value-object type, and every remaining object
                // falls back to a1:JNBObjID.
                if (isMappedClass)
                	return "a2:com.jalvivik.jnbcore.JNBValueObject";
                if(useFullEnumName) {
                	// strip the leading L and trailing ;
                	String enumClassName = javaName.substring(1, javaName.length()-1);
                	return "a4:"+DotNetArgTypeConverter.convertToDotNet(enumClassName);
                }
                if (javaName.equals("Lcom.jalvivik.jnbcore.JNBDotNetObjID;"))
                    return "a1:JNBDotNetObjID";
                return "a1:JNBObjID";
        }
        throw new SOAPException(Messages.getString("SOAPSERIALIZER_CONVERTTOSOAPCLASS_1"));
    }

    // get the core class ID (or a negative ID for null, arrays and
    // anything that is not a core class). Looks up the class first,
    // then its name.
    private int getClassID(Object obj) {
        // Null and arrays are decided before any map lookup, so no array class needs a key. Only
        // the exact runtime class is looked up, because Hashtable uses equals on Class. A subclass
        // of a core class such as JNBObjID therefore misses the class lookup and reaches OTHER_ID,
        // unless its name is a key.
        if (obj == null)
            return NULL_ID;
        Class theClass = obj.getClass();
        if (theClass.isArray())
            return ARRAY_ID;
        Object classIDobj = classIDMap.get(theClass);
        if (classIDobj == null) { // if not found, try name
            // The name lookup is what reaches the four boxed unsigned IDs, which are keyed by
            // string. A class that misses both lookups is reported as OTHER_ID.
            classIDobj = classIDMap.get(theClass.getName());
            if (classIDobj == null)
                // assume it's OTHER
                return OTHER_ID;
        }
        return ((Integer)classIDobj).intValue();
    }
}
