/*
 * Forwards Java-side operations on .NET objects and types to a .NET side, one request per
 * operation. These operations are construction, release, static and virtual calls, field and
 * property access, and event hookup. Each public method packs its arguments into a CallInfo map
 * under fixed key names and hands it to the private call method. call serializes the map with the
 * formatter chosen by the constructor, sends it over a newly created transport, reads and
 * deserializes the reply, and throws the reply if it is a Throwable. The constructor picks the
 * mode: the protocol string selects SOAP over HTTP, binary over TCP, or binary over shared memory,
 * and a shared-memory setup flagged in SharedMemRequestHandler overrides that string. Typed
 * helpers such as intCall accept replies that arrive either as text or as the boxed type, and turn
 * them into the boxed primitive that the public method then unwraps.
 */
package com.jalvivik.jnbcore;

import com.jalvivik.jnbcore.clientTransports.ClientTransport;
import com.jalvivik.jnbcore.clientTransports.ClientTransportException;
import com.jalvivik.jnbcore.clientTransports.HttpClientTransport;
import com.jalvivik.jnbcore.clientTransports.SharedMemClientTransport;
import com.jalvivik.jnbcore.clientTransports.TcpClientTransport;
import com.jalvivik.jnbcore.formatters.Formatter;
import com.jalvivik.jnbcore.formatters.binary.BinaryFormatter;
import com.jalvivik.jnbcore.formatters.soap.SOAPFormatter;
import com.jalvivik.jnbcore.server.sharedmem.SharedMemRequestHandler;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.Hashtable;

/**
 * This implementation of the <code>IDotNetSideProxy</code> interface
 * forwards calls from Java to .NET.
 **/
public class DotNetSideProxy implements IDotNetSideProxy, MessageKeys {


    /**
     * Returns the name passed to the constructor. call never reads it, so it has no effect on how
     * requests are routed.
     */
    public String getName() {
        return name;
    }

    /**
     * Host and port are read only in call, when a transport is opened. In shared-memory mode the
     * open step is skipped, so these values then have no effect on requests.
     */
    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }


    //
    //privates
    //
    private Formatter formatter = null;
    /**
     * A constructor that returns normally sets exactly one of these mode flags. call tests them in
     * the order HTTP, TCP, shared memory to pick a transport class. The formatter assigned next to
     * each flag writes the request and also reads the reply, so the two stay paired for the life
     * of the proxy.
     */
    private boolean isBinaryServer = false;
    private boolean isHttpServer = false;
    private boolean isSharedMem = false;
    /**
     * Package-private and assigned only in the constructor; the getters above expose them
     * unchanged.
     */
    String host = null;
    int port = 0;
    String name = null;

    //
    //constructors
    //

    public DotNetSideProxy(String protocol, String host, int port, String name) throws DotNetSideException {
        super();
        // Stored before any branching, so the getters report them even when the shared-memory
        // override below returns early.
        this.host = host;
        this.port = port;
        this.name = name;
        try {
            // A shared-memory setup signalled through SharedMemRequestHandler overrides the
            // protocol argument entirely, even a null or unknown one. If that class cannot be
            // loaded, the NoClassDefFoundError is swallowed and selection falls through to the
            // protocol string. The constructor can therefore still complete for the other
            // protocols when that class is absent.
            if (SharedMemRequestHandler.dotNetIsMaster && SharedMemRequestHandler.javaEntry != null) {
                formatter = new BinaryFormatter();
                isSharedMem = true;
                return;
            }
        } catch (java.lang.NoClassDefFoundError ncdfe) {}
        // Without the override a protocol is required. A null value is rejected here with
        // DotNetSideException before the string comparisons below are reached.
        if (protocol == null)
            throw new DotNetSideException(Messages.getString("DOTNETSIDEPROXY_CONSTRUCTOR_2"));
        // "http" and "tcp" are matched case-sensitively. "HTTP" or "Tcp" therefore fall through to
        // the final else and raise DotNetSideException; only the shared-memory name is lower-cased
        // before comparing.
        if (protocol.equals("http")) {
            formatter = new SOAPFormatter();
            isHttpServer = true;
        }
        else if (protocol.equals("tcp")) {
            // TCP uses the binary formatter. Whether its stream is compressed is decided later, in
            // call, on the first request this proxy makes.
            formatter = new BinaryFormatter();
            isBinaryServer = true;
        }
        else if (protocol.toLowerCase().equals("sharedmem")) {
            // Reached for "sharedmem" in any letter case, for example "SharedMem". It ends in the
            // same mode the override above selects, but here the caller asked for it through the
            // protocol argument.
            formatter = new BinaryFormatter();
            isSharedMem = true;
        }
        else
            throw new DotNetSideException(Messages.getString("DOTNETSIDEPROXY_CONSTRUCTOR"));
    }

    //
    //protocol-specific proxy methods
    //
    public void poll() throws Throwable {
        // Sends a request that carries only the four dispatcher keys every CallInfo gets, with
        // "poll" as the method name. The reply value is dropped, but a Throwable reply is still
        // thrown.
        call(new CallInfo("poll"));
    }

    /**
     * There is nothing to release here. call opens and closes its own transport for every request,
     * so the proxy holds no connection between calls.
     */
    public void close() {}

    public void synchronizedCall(long targetID, String methodName, String[] signature, Object[] args) {}


    //
    //all other methods
    //

    public JNBDotNetObjID construct(String className, String[] signature, Object[] args) throws Throwable {
        // Stores "className", "signature" and "args" next to the dispatcher keys. The reply is
        // cast to JNBDotNetObjID, so a non-null reply of any other type ends in
        // ClassCastException, while null passes through unchanged.
        CallInfo callInfo = new CallInfo("construct", className, signature, args);
        return (JNBDotNetObjID) call(callInfo);
    }

    public void release(long targetID) throws Throwable {
        // The target ID is boxed into a Long under "objID". The reply is read so that a Throwable
        // from the .NET side is rethrown, but its value is discarded.
        CallInfo callInfo = new CallInfo("release", targetID);
        call(callInfo);
    }

    public Object getValue(long targetID, boolean getOnly) throws Throwable {
        // getOnly travels under the key "isJavaBean". The deserialized reply is returned as is,
        // without any conversion.
        CallInfo callInfo = new CallInfo("getValue", targetID, getOnly);
        return call(callInfo);
    }

    public Object[] getValueArray(long[] targetIDs, boolean getOnly) throws Throwable {
        // Sends every ID in one long array under "objIDs", so a single round trip covers all of
        // them. The reply is cast to Object[].
        CallInfo callInfo = new CallInfo("getValueArray", targetIDs, getOnly);
        return (Object[]) call(callInfo);
    }

    public void voidStaticCall(String className, String methodName2CallOn, String[] signature, Object[] args) throws Throwable {
        // Static calls share one request shape: "className", "methodName", "signature" and "args".
        // "methodName" holds the .NET method to run and is separate from the dispatcher name
        // stored under "targetMethodName". Between the typed variants below, only the dispatcher
        // name and the helper that reads the reply differ.
        CallInfo callInfo = new CallInfo("voidStaticCall", className, methodName2CallOn, signature, args);
        call(callInfo);
    }

    public int intStaticCall(String className, String methodName2CallOn, String[] signature, Object[] args) throws Throwable {
        CallInfo callInfo = new CallInfo("intStaticCall", className, methodName2CallOn, signature, args);
        // intCall accepts either an Integer or its decimal text, so "42" becomes 42. A null reply
        // reaches intValue here and throws NullPointerException.
        return intCall(callInfo).intValue();
    }

    public short shortStaticCall(String className, String methodName2CallOn, String[] signature, Object[] args) throws Throwable {
        CallInfo callInfo = new CallInfo("shortStaticCall", className, methodName2CallOn, signature, args);
        // Goes through shortCall. A text reply outside -32768..32767, such as "40000", therefore
        // fails with NumberFormatException.
        return shortCall(callInfo).shortValue();
    }

    public long longStaticCall(String className, String methodName2CallOn, String[] signature, Object[] args) throws Throwable {
        CallInfo callInfo = new CallInfo("longStaticCall", className, methodName2CallOn, signature, args);
        // longCall parses text across the full 64-bit range, for example "9223372036854775807". An
        // Integer reply is not widened and fails longCall's cast instead.
        return longCall(callInfo).longValue();
    }

    public float floatStaticCall(String className, String methodName2CallOn, String[] signature, Object[] args) throws Throwable {
        CallInfo callInfo = new CallInfo("floatStaticCall", className, methodName2CallOn, signature, args);
        // floatCall parses text with Float's rules, so "1.5", "1e3" and "NaN" are all accepted.
        return floatCall(callInfo).floatValue();
    }

    public double doubleStaticCall(String className, String methodName2CallOn, String[] signature, Object[] args) throws Throwable {
        CallInfo callInfo = new CallInfo("doubleStaticCall", className, methodName2CallOn, signature, args);
        return doubleCall(callInfo).doubleValue();
    }

    public char charStaticCall(String className, String methodName2CallOn, String[] signature, Object[] args) throws Throwable {
        CallInfo callInfo = new CallInfo("charStaticCall", className, methodName2CallOn, signature, args);
        // charCall accepts a Character, a numeric code given as String, Short or Integer, or a
        // plain string. That helper sets the order in which these are tried.
        return charCall(callInfo).charValue();
    }

    public byte byteStaticCall(String className, String methodName2CallOn, String[] signature, Object[] args) throws Throwable {
        CallInfo callInfo = new CallInfo("byteStaticCall", className, methodName2CallOn, signature, args);
        return byteCall(callInfo).byteValue();
    }

    public boolean booleanStaticCall(String className, String methodName2CallOn, String[] signature, Object[] args) throws Throwable {
        CallInfo callInfo = new CallInfo("booleanStaticCall", className, methodName2CallOn, signature, args);
        // boolCall never throws on bad text; any string other than "true" in some letter case
        // simply yields false.
        return boolCall(callInfo).booleanValue();
    }

    public Object objectStaticCall(String className, String methodName2CallOn, String[] signature, Object[] args) throws Throwable {
        // The reply is returned uncast, so primitives arrive boxed and objects arrive in whatever
        // form the formatter produced.
        CallInfo callInfo = new CallInfo("objectStaticCall", className, methodName2CallOn, signature, args);
        return call(callInfo);
    }
    
    public Hashtable refOutStaticCall(String className, String methodName2CallOn, String[] signature, Object[] args) throws Throwable {
        // Uses the same request shape as the other static calls; only the cast of the reply to
        // Hashtable differs.
        CallInfo callInfo = new CallInfo("refOutStaticCall", className, methodName2CallOn, signature, args);
        return (Hashtable) call(callInfo);
    }



    public void voidVirtualCall(long targetID, String methodName2CallOn, String[] signature, Object[] args) throws Throwable {
        // Instance calls mirror the static ones, but they address the target by its ID. The ID is
        // boxed as a Long under "objID" in place of "className".
        CallInfo callInfo = new CallInfo("voidVirtualCall", targetID, methodName2CallOn, signature, args);
        call(callInfo);
    }

    public int intVirtualCall(long targetID, String methodName2CallOn, String[] signature, Object[] args) throws Throwable {
        CallInfo callInfo = new CallInfo("intVirtualCall", targetID, methodName2CallOn, signature, args);
        return intCall(callInfo).intValue();
    }

    public short shortVirtualCall(long targetID, String methodName2CallOn, String[] signature, Object[] args) throws Throwable {
        CallInfo callInfo = new CallInfo("shortVirtualCall", targetID, methodName2CallOn, signature, args);
        return shortCall(callInfo).shortValue();
    }

    public long longVirtualCall(long targetID, String methodName2CallOn, String[] signature, Object[] args) throws Throwable {
        CallInfo callInfo = new CallInfo("longVirtualCall", targetID, methodName2CallOn, signature, args);
        return longCall(callInfo).longValue();
    }

    public float floatVirtualCall(long targetID, String methodName2CallOn, String[] signature, Object[] args) throws Throwable {
        CallInfo callInfo = new CallInfo("floatVirtualCall", targetID, methodName2CallOn, signature, args);
        return floatCall(callInfo).floatValue();
    }

    public double doubleVirtualCall(long targetID, String methodName2CallOn, String[] signature, Object[] args) throws Throwable {
        CallInfo callInfo = new CallInfo("doubleVirtualCall", targetID, methodName2CallOn, signature, args);
        return doubleCall(callInfo).doubleValue();
    }

    public char charVirtualCall(long targetID, String methodName2CallOn, String[] signature, Object[] args) throws Throwable {
        CallInfo callInfo = new CallInfo("charVirtualCall", targetID, methodName2CallOn, signature, args);
        return charCall(callInfo).charValue();
    }

    public byte byteVirtualCall(long targetID, String methodName2CallOn, String[] signature, Object[] args) throws Throwable {
        CallInfo callInfo = new CallInfo("byteVirtualCall", targetID, methodName2CallOn, signature, args);
        return byteCall(callInfo).byteValue();
    }

    public boolean booleanVirtualCall(long targetID, String methodName2CallOn, String[] signature, Object[] args) throws Throwable {
        CallInfo callInfo = new CallInfo("booleanVirtualCall", targetID, methodName2CallOn, signature, args);
        return boolCall(callInfo).booleanValue();
    }

    public Object objectVirtualCall(long targetID, String methodName2CallOn, String[] signature, Object[] args) throws Throwable {
        CallInfo callInfo = new CallInfo("objectVirtualCall", targetID, methodName2CallOn, signature, args);
        // Returned uncast, exactly like objectStaticCall; only the addressing key differs.
        return call(callInfo);
    }
    
    public Hashtable refOutVirtualCall(long targetID, String methodName2CallOn, String[] signature, Object[] args) throws Throwable {
        CallInfo callInfo = new CallInfo("refOutVirtualCall", targetID, methodName2CallOn, signature, args);
        // The reply is cast to Hashtable, so a non-null reply of another type throws
        // ClassCastException.
        return (Hashtable) call(callInfo);
    }



    public int getIntInstanceField(long targetID, String fieldName) throws Throwable {
        // Instance field reads send only "objID" and "fieldName", with no signature for primitive
        // fields. The typed helper converts a text reply, so "7" becomes 7 for an int field.
        CallInfo callInfo = new CallInfo("getIntInstanceField", targetID, fieldName);
        return intCall(callInfo).intValue();
    }

    public short getShortInstanceField(long targetID, String fieldName) throws Throwable {
        CallInfo callInfo = new CallInfo("getShortInstanceField", targetID, fieldName);
        return shortCall(callInfo).shortValue();
    }

    public long getLongInstanceField(long targetID, String fieldName) throws Throwable {
        CallInfo callInfo = new CallInfo("getLongInstanceField", targetID, fieldName);
        return longCall(callInfo).longValue();
    }

    public float getFloatInstanceField(long targetID, String fieldName) throws Throwable {
        CallInfo callInfo = new CallInfo("getFloatInstanceField", targetID, fieldName);
        return floatCall(callInfo).floatValue();
    }

    public double getDoubleInstanceField(long targetID, String fieldName) throws Throwable {
        CallInfo callInfo = new CallInfo("getDoubleInstanceField", targetID, fieldName);
        return doubleCall(callInfo).doubleValue();
    }

    public char getCharInstanceField(long targetID, String fieldName) throws Throwable {
        CallInfo callInfo = new CallInfo("getCharInstanceField", targetID, fieldName);
        return charCall(callInfo).charValue();
    }

    public byte getByteInstanceField(long targetID, String fieldName) throws Throwable {
        CallInfo callInfo = new CallInfo("getByteInstanceField", targetID, fieldName);
        return byteCall(callInfo).byteValue();
    }

    public boolean getBooleanInstanceField(long targetID, String fieldName) throws Throwable {
        CallInfo callInfo = new CallInfo("getBooleanInstanceField", targetID, fieldName);
        return boolCall(callInfo).booleanValue();
    }

    public Object getObjectInstanceField(long targetID, String fieldName, String signature) throws Throwable {
        // Only the object variant adds a "signature" key, and here it holds a single String rather
        // than an array.
        CallInfo callInfo = new CallInfo("getObjectInstanceField", targetID, fieldName, signature);
        return call(callInfo);
    }

    public void setIntInstanceField(long targetID, String fieldName, String signature, int val) throws Throwable {
        // Setters box the primitive so that every value travels under the single "val" key, beside
        // "objID", "fieldName" and "signature". The reply is read only so that a Throwable can be
        // thrown.
        CallInfo callInfo = new CallInfo("setIntInstanceField", targetID, fieldName, signature, new Integer(val));
        call(callInfo);
    }

    public void setShortInstanceField(long targetID, String fieldName, String signature, short val) throws Throwable {
        CallInfo callInfo = new CallInfo("setShortInstanceField", targetID, fieldName, signature, new Short(val));
        call(callInfo);
    }

    public void setLongInstanceField(long targetID, String fieldName, String signature, long val) throws Throwable {
        CallInfo callInfo = new CallInfo("setLongInstanceField", targetID, fieldName, signature, new Long(val));
        call(callInfo);
    }

    public void setFloatInstanceField(long targetID, String fieldName, String signature, float val) throws Throwable {
        CallInfo callInfo = new CallInfo("setFloatInstanceField", targetID, fieldName, signature, new Float(val));
        call(callInfo);
    }

    public void setDoubleInstanceField(long targetID, String fieldName, String signature, double val) throws Throwable {
        CallInfo callInfo = new CallInfo("setDoubleInstanceField", targetID, fieldName, signature, new Double(val));
        call(callInfo);
    }

    public void setCharInstanceField(long targetID, String fieldName, String signature, char val) throws Throwable {
        // A char goes out boxed as a Character; how it is encoded is left to the formatter.
        CallInfo callInfo = new CallInfo("setCharInstanceField", targetID, fieldName, signature, new Character(val));
        call(callInfo);
    }

    public void setByteInstanceField(long targetID, String fieldName, String signature, byte val) throws Throwable {
        CallInfo callInfo = new CallInfo("setByteInstanceField", targetID, fieldName, signature, new Byte(val));
        call(callInfo);
    }

    public void setBooleanInstanceField(long targetID, String fieldName, String signature, boolean val) throws Throwable {
        CallInfo callInfo = new CallInfo("setBooleanInstanceField", targetID, fieldName, signature, new Boolean(val));
        call(callInfo);
    }

    public void setObjectInstanceField(long targetID, String fieldName, String signature, Object val) throws Throwable {
        // The object is stored under "val" exactly as given, including null, so no boxing step is
        // needed.
        CallInfo callInfo = new CallInfo("setObjectInstanceField", targetID, fieldName, signature, val);
        call(callInfo);
    }



    public int getIntStaticField(String className, String fieldName, Object[] genericParams) throws Throwable {
        // Static field reads add "genericParams" to "className" and "fieldName". The array is
        // stored as given, including null.
        CallInfo callInfo = new CallInfo("getIntStaticField", className, fieldName, genericParams);
        return intCall(callInfo).intValue();
    }

    public short getShortStaticField(String className, String fieldName, Object[] genericParams) throws Throwable {
        CallInfo callInfo = new CallInfo("getShortStaticField", className, fieldName, genericParams);
        return shortCall(callInfo).shortValue();
    }

    public long getLongStaticField(String className, String fieldName, Object[] genericParams) throws Throwable {
        CallInfo callInfo = new CallInfo("getLongStaticField", className, fieldName, genericParams);
        return longCall(callInfo).longValue();
    }

    public float getFloatStaticField(String className, String fieldName, Object[] genericParams) throws Throwable {
        CallInfo callInfo = new CallInfo("getFloatStaticField", className, fieldName, genericParams);
        return floatCall(callInfo).floatValue();
    }

    public double getDoubleStaticField(String className, String fieldName, Object[] genericParams) throws Throwable {
        CallInfo callInfo = new CallInfo("getDoubleStaticField", className, fieldName, genericParams);
        return doubleCall(callInfo).doubleValue();
    }

    public char getCharStaticField(String className, String fieldName, Object[] genericParams) throws Throwable {
        CallInfo callInfo = new CallInfo("getCharStaticField", className, fieldName, genericParams);
        return charCall(callInfo).charValue();
    }

    public byte getByteStaticField(String className, String fieldName, Object[] genericParams) throws Throwable {
        CallInfo callInfo = new CallInfo("getByteStaticField", className, fieldName, genericParams);
        return byteCall(callInfo).byteValue();
    }

    public boolean getBooleanStaticField(String className, String fieldName, Object[] genericParams) throws Throwable {
        CallInfo callInfo = new CallInfo("getBooleanStaticField", className, fieldName, genericParams);
        return boolCall(callInfo).booleanValue();
    }

    public Object getObjectStaticField(String className, String fieldName, Object[] genericParams, String signature) throws Throwable {
        // The argument order differs from the other static-field reads because genericParams comes
        // before signature. That order selects the five-argument CallInfo constructor that stores
        // both values.
        CallInfo callInfo = new CallInfo("getObjectStaticField", className, fieldName, genericParams, signature);
        return call(callInfo);
    }

    public void setIntStaticField(String className, String fieldName, String signature, int val, Object[] genericParams) throws Throwable {
        // Static field setters pass six arguments, which selects the CallInfo constructor that
        // stores "val" and "genericParams" together. Note that the order in which this method
        // takes its parameters differs from the order it passes them on.
        CallInfo callInfo = new CallInfo("setIntStaticField", className, fieldName, signature, new Integer(val), genericParams);
        call(callInfo);
    }

    public void setShortStaticField(String className, String fieldName, String signature, short val, Object[] genericParams) throws Throwable {
        CallInfo callInfo = new CallInfo("setShortStaticField", className, fieldName, signature, new Short(val), genericParams);
        call(callInfo);
    }

    public void setLongStaticField(String className, String fieldName, String signature, long val, Object[] genericParams) throws Throwable {
        CallInfo callInfo = new CallInfo("setLongStaticField", className, fieldName, signature, new Long(val), genericParams);
        call(callInfo);
    }

    public void setFloatStaticField(String className, String fieldName, String signature, float val, Object[] genericParams) throws Throwable {
        CallInfo callInfo = new CallInfo("setFloatStaticField", className, fieldName, signature, new Float(val), genericParams);
        call(callInfo);
    }

    public void setDoubleStaticField(String className, String fieldName, String signature, double val, Object[] genericParams) throws Throwable {
        CallInfo callInfo = new CallInfo("setDoubleStaticField", className, fieldName, signature, new Double(val), genericParams);
        call(callInfo);
    }

    public void setCharStaticField(String className, String fieldName, String signature, char val, Object[] genericParams) throws Throwable {
        CallInfo callInfo = new CallInfo("setCharStaticField", className, fieldName, signature, new Character(val), genericParams);
        call(callInfo);
    }

    public void setByteStaticField(String className, String fieldName, String signature, byte val, Object[] genericParams) throws Throwable {
        CallInfo callInfo = new CallInfo("setByteStaticField", className, fieldName, signature, new Byte(val), genericParams);
        call(callInfo);
    }

    public void setBooleanStaticField(String className, String fieldName, String signature, boolean val, Object[] genericParams) throws Throwable {
        CallInfo callInfo = new CallInfo("setBooleanStaticField", className, fieldName, signature, new Boolean(val), genericParams);
        call(callInfo);
    }

    public void setObjectStaticField(String className, String fieldName, String signature, Object val, Object[] genericParams) throws Throwable {
        CallInfo callInfo = new CallInfo("setObjectStaticField", className, fieldName, signature, val, genericParams);
        call(callInfo);
    }



    public int getIntInstanceProperty(long targetID, String propertyName, String[] signature, Object[] indexes) throws Throwable {
        // Passing true only selects this CallInfo overload; the flag itself is not stored. Without
        // it, the same arguments would match the instance-call constructor and would be stored
        // under "methodName" and "args" instead of "propertyName" and "indexes".
        CallInfo callInfo = new CallInfo("getIntInstanceProperty", true, targetID, propertyName, signature, indexes);
        return intCall(callInfo).intValue();
    }

    public short getShortInstanceProperty(long targetID, String propertyName, String[] signature, Object[] indexes) throws Throwable {
        CallInfo callInfo = new CallInfo("getShortInstanceProperty", true, targetID, propertyName, signature, indexes);
        return shortCall(callInfo).shortValue();
    }

    public long getLongInstanceProperty(long targetID, String propertyName, String[] signature, Object[] indexes) throws Throwable {
        CallInfo callInfo = new CallInfo("getLongInstanceProperty", true, targetID, propertyName, signature, indexes);
        return longCall(callInfo).longValue();
    }

    public float getFloatInstanceProperty(long targetID, String propertyName, String[] signature, Object[] indexes) throws Throwable {
        CallInfo callInfo = new CallInfo("getFloatInstanceProperty", true, targetID, propertyName, signature, indexes);
        return floatCall(callInfo).floatValue();
    }

    public double getDoubleInstanceProperty(long targetID, String propertyName, String[] signature, Object[] indexes) throws Throwable {
        CallInfo callInfo = new CallInfo("getDoubleInstanceProperty", true, targetID, propertyName, signature, indexes);
        return doubleCall(callInfo).doubleValue();
    }

    public char getCharInstanceProperty(long targetID, String propertyName, String[] signature, Object[] indexes) throws Throwable {
        CallInfo callInfo = new CallInfo("getCharInstanceProperty", true, targetID, propertyName, signature, indexes);
        return charCall(callInfo).charValue();
    }

    public byte getByteInstanceProperty(long targetID, String propertyName, String[] signature, Object[] indexes) throws Throwable {
        CallInfo callInfo = new CallInfo("getByteInstanceProperty", true, targetID, propertyName, signature, indexes);
        return byteCall(callInfo).byteValue();
    }

    public boolean getBooleanInstanceProperty(long targetID, String propertyName, String[] signature, Object[] indexes) throws Throwable {
        CallInfo callInfo = new CallInfo("getBooleanInstanceProperty", true, targetID, propertyName, signature, indexes);
        return boolCall(callInfo).booleanValue();
    }

    public Object getObjectInstanceProperty(long targetID, String propertyName, String signature, String[] indexSignature, Object[] indexes) throws Throwable {
        // The object variant sends two things: a single-String "signature" for the property, and
        // an "indexSignature" array that sits alongside "indexes".
        CallInfo callInfo = new CallInfo("getObjectInstanceProperty", true, targetID, propertyName, signature, indexSignature, indexes);
        return call(callInfo);
    }

    public void setIntInstanceProperty(long targetID, String propertyName, String signature, int val, String[] indexSignature, Object[] indexes) throws Throwable {
        // Property setters carry the boxed value under "val", together with "indexSignature" and
        // "indexes". Null arrays are stored as given.
        CallInfo callInfo = new CallInfo("setIntInstanceProperty", targetID, propertyName, signature, new Integer(val), indexSignature, indexes);
        call(callInfo);
    }

    public void setShortInstanceProperty(long targetID, String propertyName, String signature, short val, String[] indexSignature, Object[] indexes) throws Throwable {
        CallInfo callInfo = new CallInfo("setShortInstanceProperty", targetID, propertyName, signature, new Short(val), indexSignature, indexes);
        call(callInfo);
    }

    public void setLongInstanceProperty(long targetID, String propertyName, String signature, long val, String[] indexSignature, Object[] indexes) throws Throwable {
        CallInfo callInfo = new CallInfo("setLongInstanceProperty", targetID, propertyName, signature, new Long(val), indexSignature, indexes);
        call(callInfo);
    }

    public void setFloatInstanceProperty(long targetID, String propertyName, String signature, float val, String[] indexSignature, Object[] indexes) throws Throwable {
        CallInfo callInfo = new CallInfo("setFloatInstanceProperty", targetID, propertyName, signature, new Float(val), indexSignature, indexes);
        call(callInfo);
    }

    public void setDoubleInstanceProperty(long targetID, String propertyName, String signature, double val, String[] indexSignature, Object[] indexes) throws Throwable {
        CallInfo callInfo = new CallInfo("setDoubleInstanceProperty", targetID, propertyName, signature, new Double(val), indexSignature, indexes);
        call(callInfo);
    }

    public void setCharInstanceProperty(long targetID, String propertyName, String signature, char val, String[] indexSignature, Object[] indexes) throws Throwable {
        CallInfo callInfo = new CallInfo("setCharInstanceProperty", targetID, propertyName, signature, new Character(val), indexSignature, indexes);
        call(callInfo);
    }

    public void setByteInstanceProperty(long targetID, String propertyName, String signature, byte val, String[] indexSignature, Object[] indexes) throws Throwable {
        CallInfo callInfo = new CallInfo("setByteInstanceProperty", targetID, propertyName, signature, new Byte(val), indexSignature, indexes);
        call(callInfo);
    }

    public void setBooleanInstanceProperty(long targetID, String propertyName, String signature, boolean val, String[] indexSignature, Object[] indexes) throws Throwable {
        CallInfo callInfo = new CallInfo("setBooleanInstanceProperty", targetID, propertyName, signature, new Boolean(val), indexSignature, indexes);
        call(callInfo);
    }

    public void setObjectInstanceProperty(long targetID, String propertyName, String signature, Object val, String[] indexSignature, Object[] indexes) throws Throwable {
        CallInfo callInfo = new CallInfo("setObjectInstanceProperty", targetID, propertyName, signature, val, indexSignature, indexes);
        call(callInfo);
    }



    public int getIntStaticProperty(String className, String propertyName, String[] signature, Object[] indexes) throws Throwable {
        // Static property getters also pass true, here so that they are kept apart from the
        // static-call constructor. Without it, the arguments would be stored under "methodName"
        // and "args". "className" takes the place of "objID".
        CallInfo callInfo = new CallInfo("getIntStaticProperty", true, className, propertyName, signature, indexes);
        return intCall(callInfo).intValue();
    }

    public short getShortStaticProperty(String className, String propertyName, String[] signature, Object[] indexes) throws Throwable {
        CallInfo callInfo = new CallInfo("getShortStaticProperty", true, className, propertyName, signature, indexes);
        return shortCall(callInfo).shortValue();
    }

    public long getLongStaticProperty(String className, String propertyName, String[] signature, Object[] indexes) throws Throwable {
        CallInfo callInfo = new CallInfo("getLongStaticProperty", true, className, propertyName, signature, indexes);
        return longCall(callInfo).longValue();
    }

    public float getFloatStaticProperty(String className, String propertyName, String[] signature, Object[] indexes) throws Throwable {
        CallInfo callInfo = new CallInfo("getFloatStaticProperty", true, className, propertyName, signature, indexes);
        return floatCall(callInfo).floatValue();
    }

    public double getDoubleStaticProperty(String className, String propertyName, String[] signature, Object[] indexes) throws Throwable {
        CallInfo callInfo = new CallInfo("getDoubleStaticProperty", true, className, propertyName, signature, indexes);
        return doubleCall(callInfo).doubleValue();
    }

    public char getCharStaticProperty(String className, String propertyName, String[] signature, Object[] indexes) throws Throwable {
        CallInfo callInfo = new CallInfo("getCharStaticProperty", true, className, propertyName, signature, indexes);
        return charCall(callInfo).charValue();
    }

    public byte getByteStaticProperty(String className, String propertyName, String[] signature, Object[] indexes) throws Throwable {
        CallInfo callInfo = new CallInfo("getByteStaticProperty", true, className, propertyName, signature, indexes);
        return byteCall(callInfo).byteValue();
    }

    public boolean getBooleanStaticProperty(String className, String propertyName, String[] signature, Object[] indexes) throws Throwable {
        CallInfo callInfo = new CallInfo("getBooleanStaticProperty", true, className, propertyName, signature, indexes);
        return boolCall(callInfo).booleanValue();
    }

    public Object getObjectStaticProperty(String className, String propertyName, String signature, String[] indexSignature, Object[] indexes) throws Throwable {
        // Unlike the other static property getters, this one passes no boolean. Its String
        // signature together with the indexSignature array selects the six-argument constructor
        // that stores "indexSignature".
        CallInfo callInfo = new CallInfo("getObjectStaticProperty", className, propertyName, signature, indexSignature, indexes);
        return call(callInfo);
    }

    public void setIntStaticProperty(String className, String propertyName, String signature, int val, String[] indexSignature, Object[] indexes) throws Throwable {
        // Seven arguments led by a String className select the static property setter constructor.
        // That constructor stores "className" where the instance setters store "objID".
        CallInfo callInfo = new CallInfo("setIntStaticProperty", className, propertyName, signature, new Integer(val), indexSignature, indexes);
        call(callInfo);
    }

    public void setShortStaticProperty(String className, String propertyName, String signature, short val, String[] indexSignature, Object[] indexes) throws Throwable {
        CallInfo callInfo = new CallInfo("setShortStaticProperty", className, propertyName, signature, new Short(val), indexSignature, indexes);
        call(callInfo);
    }

    public void setLongStaticProperty(String className, String propertyName, String signature, long val, String[] indexSignature, Object[] indexes) throws Throwable {
        CallInfo callInfo = new CallInfo("setLongStaticProperty", className, propertyName, signature, new Long(val), indexSignature, indexes);
        call(callInfo);
    }

    public void setFloatStaticProperty(String className, String propertyName, String signature, float val, String[] indexSignature, Object[] indexes) throws Throwable {
        CallInfo callInfo = new CallInfo("setFloatStaticProperty", className, propertyName, signature, new Float(val), indexSignature, indexes);
        call(callInfo);
    }

    public void setDoubleStaticProperty(String className, String propertyName, String signature, double val, String[] indexSignature, Object[] indexes) throws Throwable {
        CallInfo callInfo = new CallInfo("setDoubleStaticProperty", className, propertyName, signature, new Double(val), indexSignature, indexes);
        call(callInfo);
    }

    public void setCharStaticProperty(String className, String propertyName, String signature, char val, String[] indexSignature, Object[] indexes) throws Throwable {
        CallInfo callInfo = new CallInfo("setCharStaticProperty", className, propertyName, signature, new Character(val), indexSignature, indexes);
        call(callInfo);
    }

    public void setByteStaticProperty(String className, String propertyName, String signature, byte val, String[] indexSignature, Object[] indexes) throws Throwable {
        CallInfo callInfo = new CallInfo("setByteStaticProperty", className, propertyName, signature, new Byte(val), indexSignature, indexes);
        call(callInfo);
    }

    public void setBooleanStaticProperty(String className, String propertyName, String signature, boolean val, String[] indexSignature, Object[] indexes) throws Throwable {
        CallInfo callInfo = new CallInfo("setBooleanStaticProperty", className, propertyName, signature, new Boolean(val), indexSignature, indexes);
        call(callInfo);
    }

    public void setObjectStaticProperty(String className, String propertyName, String signature, Object val, String[] indexSignature, Object[] indexes) throws Throwable {
        CallInfo callInfo = new CallInfo("setObjectStaticProperty", className, propertyName, signature, val, indexSignature, indexes);
        call(callInfo);
    }



    public void addStaticEvent(String className, String propertyName, String signature, Object proxy) throws Throwable {
        // Events reuse the field-setter CallInfo constructors. As a result, the event name is
        // stored under "fieldName", not "propertyName", and the handler proxy under "val".
        CallInfo callInfo = new CallInfo("addStaticEvent", className, propertyName, signature, proxy);
        call(callInfo);
    }

    public void addInstanceEvent(long targetID, String propertyName, String signature, Object proxy) throws Throwable {
        // Uses the same keys as the static form, except that "objID" names the target instance.
        CallInfo callInfo = new CallInfo("addInstanceEvent", targetID, propertyName, signature, proxy);
        call(callInfo);
    }

    public void removeStaticEvent(String className, String propertyName, String signature, Object proxy) throws Throwable {
        // Removing a handler sends exactly the keys that adding it does; only the dispatcher name
        // differs.
        CallInfo callInfo = new CallInfo("removeStaticEvent", className, propertyName, signature, proxy);
        call(callInfo);
    }

    public void removeInstanceEvent(long targetID, String propertyName, String signature, Object proxy) throws Throwable {
        CallInfo callInfo = new CallInfo("removeInstanceEvent", targetID, propertyName, signature, proxy);
        call(callInfo);
    }



    //
    //private methods
    //
    private Object call(CallInfo callInfo) throws Throwable {
        // A new transport is created for each request, so no connection is reused across calls.
        // Each request opens, sends, reads and closes on its own.
        ClientTransport transport = null;
        if (isHttpServer) {
            transport = new HttpClientTransport();
        }
        else if (isBinaryServer) {
            transport = new TcpClientTransport();
            // TargetReporter.is1_1 is asked once per proxy, on its first TCP request. The answer
            // is kept in is11 for every later call.
            if (!calledIs11) {
                    calledIs11 = true;
                    is11 = TargetReporter.is1_1();
            }
            // When is11 is true, the TCP transport is told not to compress. HTTP and shared-memory
            // transports are left at their defaults.
            if (is11)
                transport.dontCompress();
        }
        else if (isSharedMem) {
            transport = new SharedMemClientTransport();
        }
        else {
            throw new DotNetSideException(Messages.getString("DOTNETSIDEPROXY_CALL_1"));
        }
        try {
            // Shared memory needs no host or port, so only HTTP and TCP transports are opened. An
            // open failure is rethrown as DotNetSideException, with the ClientTransportException
            // kept as the cause.
            if (!isSharedMem)
                transport.open(host, port);
        }
        catch (ClientTransportException cte) {
            throw new DotNetSideException(Messages.getString("DOTNETSIDEPROXY_CALL_2"), cte);
        }
        try {
            // The whole request is serialized into memory before anything is sent. The dispatcher
            // method name is passed to the transport along with the bytes.
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            formatter.serializeCall(outputStream, callInfo);
            transport.sendRequest(outputStream, callInfo.getMethodName());
            if (transport.isSocketBased()) {
                // Only transports that report isSocketBased yield the current thread between
                // sending the request and reading the response.
                Thread.yield();
            }
            // The response arrives as an in-memory stream. It is decoded by the same formatter
            // that encoded the request, so both ends of the exchange use one format.
            ByteArrayInputStream inputStream = transport.getResponse();
            Object out = formatter.deserializeResponse(inputStream);
            // A reply that deserializes to a Throwable is thrown as is, so callers see that
            // exception type rather than a wrapper. Any other object, including null, is returned.
            if (out instanceof Throwable)
                throw (Throwable) out;
            else
                return out;
        }
        finally {
            // Closed in finally, so HTTP and TCP connections end even when serializing, sending,
            // reading or the rethrown reply leaves the method. The shared-memory transport is
            // never opened or closed here.
            if (!isSharedMem)
                transport.close();
        }
    }

    private Integer intCall(CallInfo callInfo) throws Throwable {
        // Replies may come back as text or as the boxed type. A String is parsed with the Integer
        // constructor, so "-5" becomes -5; anything else is cast. A Long reply would therefore
        // throw ClassCastException, while a null reply returns null.
        Object ret = call(callInfo);
        Integer toReturn;
        if (ret instanceof String)
            toReturn = new Integer((String) ret);
        else
            toReturn = (Integer) ret;
        return toReturn;
    }

    private Short shortCall(CallInfo callInfo) throws Throwable {
        // Same pattern for short; text such as "1.0" or "70000" throws NumberFormatException
        // instead of being rounded or wrapped.
        Object ret = call(callInfo);
        Short toReturn;
        if (ret instanceof String)
            toReturn = new Short((String) ret);
        else
            toReturn = (Short) ret;
        return toReturn;
    }

    private Long longCall(CallInfo callInfo) throws Throwable {
        // Parses text with the Long constructor; no rounding is applied, so "3.0" throws
        // NumberFormatException.
        Object ret = call(callInfo);
        Long toReturn;
        if (ret instanceof String)
            toReturn = new Long((String) ret);
        else
            toReturn = (Long) ret;
        return toReturn;
    }

    private Float floatCall(CallInfo callInfo) throws Throwable {
        // Text goes through the Float constructor, which accepts decimal, exponent and "NaN"
        // forms; other types are cast.
        Object ret = call(callInfo);
        Float toReturn;
        if (ret instanceof String)
            toReturn = new Float((String) ret);
        else
            toReturn = (Float) ret;
        return toReturn;
    }

    private Double doubleCall(CallInfo callInfo) throws Throwable {
        // Handled like floats but at double precision, with "NaN" and "Infinity" parsed as the
        // special values.
        Object ret = call(callInfo);
        Double toReturn;
        if (ret instanceof String)
            toReturn = new Double((String) ret);
        else
            toReturn = (Double) ret;
        return toReturn;
    }

    private Character charCall(CallInfo callInfo) throws Throwable {
        Object ret = call(callInfo);
        Character toReturn;
        // A numeric reading wins even when the text could also be a character. So "7" becomes the
        // char with code 7, not the digit '7', and "65" becomes 'A'. An empty string fails both
        // attempts, and charAt throws StringIndexOutOfBoundsException.
        if (ret instanceof String) // numeric char code, otherwise the first character
        {
            char toCast;
            try {
                // The int is narrowed to 16 bits, so "65601" also gives 'A' (65601 - 65536 = 65)
                // and "-1" gives the char with value 65535.
                toCast = (char) Integer.parseInt((String) ret);
                toReturn = new Character(toCast);
            }
            catch (NumberFormatException e) {
                // Only the first character is kept, so "xyz" yields 'x' without error.
                toReturn = new Character(((String) ret).charAt(0));
            }
        } 
        else if (ret instanceof Short) // char sent as a numeric code
        {
            // A negative short maps into the upper half of the char range; for example -1 becomes
            // 65535 and -32768 becomes 32768.
            short s = ((Short) ret).shortValue();
            toReturn = new Character((char) s);
        } 
        else if (ret instanceof Integer) // char sent as a numeric code
        {
            // An Integer above 65535 loses its upper bits, just as in the text case.
            int i = ((Integer) ret).intValue();
            toReturn = new Character((char) i);
        } 
        else
            toReturn = (Character) ret;
        // The final else cast throws ClassCastException for any type not handled above, and passes
        // null through unchanged.
        return toReturn;
    }

    private Byte byteCall(CallInfo callInfo) throws Throwable {
        // Text must fit the signed range -128..127, so "255" throws NumberFormatException rather
        // than wrapping to -1.
        Object ret = call(callInfo);
        Byte toReturn;
        if (ret instanceof String)
            toReturn = new Byte((String) ret);
        else
            toReturn = (Byte) ret;
        return toReturn;
    }

    private Boolean boolCall(CallInfo callInfo) throws Throwable {
        // Boolean(String) yields true only for "true" in any letter case. So "1", "yes" or an
        // empty string all become false without error, unlike the numeric helpers, which throw on
        // bad text.
        Object ret = call(callInfo);
        Boolean toReturn;
        if (ret instanceof String)
            toReturn = new Boolean((String) ret);
        else
            toReturn = (Boolean) ret;
        return toReturn;
    }
    
    
    /**
     * The request description handed to the formatter is a HashMap from fixed key names to values,
     * with one constructor per request shape. Each public constructor chains first to the private
     * one, so every request carries the four dispatcher keys before its own keys are added.
     */
    private static class CallInfo extends HashMap {
        /**
         * Copy of the dispatcher method name kept outside the map; call passes it to sendRequest
         * alongside the serialized bytes.
         */
        private String methodName = null;

        public String toString() {
            // Builds one "callInfo[key] = value" line per entry, in HashMap iteration order, which
            // is unspecified. Array values print in their default identity form, not element by
            // element.
            String s = "";
            Object[] keys = this.keySet().toArray();
            for (int i = 0; i < keys.length; i++) {
                s += "callInfo[" + keys[i] + "] = " + this.get(keys[i]) + "\n";
            }
            return s;
        }

        public String getMethodName() {
            return methodName;
        }

        private CallInfo(String methodName) {
            super();
            this.methodName = methodName;
            this.put("targetMethodName", methodName);
            // JNBDispatchMap turns the dispatcher name into a numeric ID, and both the name and
            // the ID are sent.
            Integer methodID = JNBDispatchMap.getMethodIDasInteger(methodName);
            this.put("targetMethodID", methodID);
            // Every request is addressed to the object registered as "/JNBDotNetDispatcher"; the
            // actual target object, if any, travels separately under "objID".
            this.put("targetObjectID", JNBDispatchMap.getTargetID("/JNBDotNetDispatcher"));
            // "isThreadTrue" is false in every request built here, since no constructor overwrites
            // it.
            this.put("isThreadTrue", new Boolean(false));
        }

        /**
         * Used by construct. args is typed Object, so this shape also accepts the Object[] that
         * construct passes.
         */
        public CallInfo(String methodName, String className, String[] signature, Object args) {
            this(methodName);
            this.put("className", className);
            this.put("signature", signature);
            this.put("args", args);
        }

        public CallInfo(String methodName, long targetID) {
            this(methodName);
            // Single-ID shape used by release, with the long boxed as a Long.
            this.put("objID", new Long(targetID));
        }

        public CallInfo(String methodName, long targetID, boolean getOnly) {
            this(methodName);
            this.put("objID", new Long(targetID));
            this.put("isJavaBean", new Boolean(getOnly));
        }

        public CallInfo(String methodName, long[] targetIDs, boolean getOnly) {
            this(methodName);
            this.put("objIDs", targetIDs);
            this.put("isJavaBean", new Boolean(getOnly));
        }

        public CallInfo(String methodName, String className, String methodName2CallOn, String[] signature, Object args) {
            this(methodName);
            this.put("className", className);
            this.put("methodName", methodName2CallOn);
            this.put("signature", signature);
            this.put("args", args);
        }

        public CallInfo(String methodName, long targetID, String methodName2CallOn, String[] signature, Object args) {
            this(methodName);
            this.put("objID", new Long(targetID));
            this.put("methodName", methodName2CallOn);
            this.put("signature", signature);
            this.put("args", args);
        }

        public CallInfo(String methodName, long targetID, String fieldName) {
            this(methodName);
            this.put("objID", new Long(targetID));
            this.put("fieldName", fieldName);
        }

        public CallInfo(String methodName, long targetID, String fieldName, String signature) {
            this(methodName);
            this.put("objID", new Long(targetID));
            this.put("fieldName", fieldName);
            this.put("signature", signature);
        }

        public CallInfo(String methodName, long targetID, String fieldName, String signature, Object val) {
            this(methodName);
            this.put("objID", new Long(targetID));
            this.put("fieldName", fieldName);
            this.put("signature", signature);
            this.put("val", val);
        }

        public CallInfo(String methodName, String className, String fieldName, Object[] genericParams) {
            this(methodName);
            this.put("className", className);
            this.put("fieldName", fieldName);
            this.put("genericParams", genericParams);
        }

        public CallInfo(String methodName, String className, String fieldName, Object[] genericParams, String signature) {
            this(methodName);
            this.put("className", className);
            this.put("fieldName", fieldName);
            this.put("signature", signature);
            this.put("genericParams", genericParams);
        }

        public CallInfo(String methodName, String className, String fieldName, String signature, Object val) {
            this(methodName);
            this.put("className", className);
            this.put("fieldName", fieldName);
            this.put("signature", signature);
            this.put("val", val);
        }

        public CallInfo(String methodName, String className, String fieldName, String signature, Object val, Object[] genericParams) {
            this(methodName);
            this.put("className", className);
            this.put("fieldName", fieldName);
            this.put("signature", signature);
            this.put("val", val);
            this.put("genericParams", genericParams);
        }

        /**
         * The get flag is never read. Its only effect is to give this constructor a parameter list
         * distinct from the instance-call one, as described at the property getters.
         */
        public CallInfo(String methodName, boolean get, long targetID, String fieldName, String[] signature, Object[] indexes) {
            this(methodName);
            this.put("objID", new Long(targetID));
            this.put("propertyName", fieldName);
            this.put("signature", signature);
            this.put("indexes", indexes);
        }

        /**
         * Object property getter shape: propArgs is stored as "indexSignature", and get again goes
         * unread.
         */
        public CallInfo(String methodName, boolean get, long targetID, String fieldName, String signature, String[] propArgs,
                Object[] indexes) {
            this(methodName);
            this.put("objID", new Long(targetID));
            this.put("propertyName", fieldName);
            this.put("signature", signature);
            this.put("indexSignature", propArgs);
            this.put("indexes", indexes);
        }

        /**
         * Instance property setter shape. The parameter is named fieldName, but its value is
         * stored under "propertyName".
         */
        public CallInfo(String methodName, long targetID, String fieldName, String signature, Object val, String[] propArgs, Object[] indexes) {
            this(methodName);
            this.put("objID", new Long(targetID));
            this.put("propertyName", fieldName);
            this.put("signature", signature);
            this.put("val", val);
            this.put("indexSignature", propArgs);
            this.put("indexes", indexes);
        }

        /**
         * Static counterpart of the property getter shape, keyed by "className"; get is not read
         * here either.
         */
        public CallInfo(String methodName, boolean get, String className, String fieldName, String[] signature, Object[] indexes) {
            this(methodName);
            this.put("className", className);
            this.put("propertyName", fieldName);
            this.put("signature", signature);
            this.put("indexes", indexes);
        }

        /**
         * The call in getObjectStaticProperty also fits the six-argument static field setter
         * constructor. Java picks this one because it is more specific: propArgs is String[]
         * rather than Object.
         */
        public CallInfo(String methodName, String className, String fieldName, String signature, String[] propArgs, Object[] indexes) {
            this(methodName);
            this.put("className", className);
            this.put("propertyName", fieldName);
            this.put("signature", signature);
            this.put("indexSignature", propArgs);
            this.put("indexes", indexes);
        }

        /**
         * Static property setter shape, the counterpart of the instance one, with "className" in
         * place of "objID".
         */
        public CallInfo(String methodName, String className, String fieldName, String signature, Object val, String[] propArgs, Object[] indexes) {
            this(methodName);
            this.put("className", className);
            this.put("propertyName", fieldName);
            this.put("signature", signature);
            this.put("val", val);
            this.put("indexSignature", propArgs);
            this.put("indexes", indexes);
        }


    }
    /**
     * Per-proxy flag recording whether the one-time TargetReporter.is1_1 check in call has run; it
     * stays false until the first TCP request.
     */
    private boolean calledIs11 = false;


    /**
     * Answer of that check; call reads it only after calledIs11 has been set.
     */
    private boolean is11;

}
