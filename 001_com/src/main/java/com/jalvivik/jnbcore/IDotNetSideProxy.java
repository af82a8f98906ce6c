package com.jalvivik.jnbcore;

import java.util.Hashtable;

/**
 * @qtp Hide
 * 
 * This is the interface that represents the remote side proxy. When you create
 * a proxy to represent an object on the .NET side, what you are really doing is
 * calling a method (or field access, etc) on an IDotNetSideProxy object. 
 *
 */
public interface IDotNetSideProxy {
	// actual interface methods
	public String getName();
	/**
	 * Host and port describe where the remote side this proxy represents is reached.
	 */
	public String getHost();
	public int getPort();
	/**
	 * Like every remote operation below, poll declares Throwable, so callers must be ready for any
	 * failure, including Errors.
	 */
	public void poll() throws Throwable;
	/**
	 * close declares no exceptions, unlike the other remote operations in this interface.
	 */
	public void close();
	
	// concurrency-control methods
	public void synchronizedCall(long objID, String methodName, String[] paramTypes, Object[] params);
	
	// construction of .NET objects
	public JNBDotNetObjID construct(String typeName, String[] paramTypes, Object[] params) throws Throwable;
	// destruction (release)
	public void release(long objID) throws Throwable;
	// unbox
	public Object getValue(long objID, boolean isUntyped) throws Throwable;
	/**
	 * Batch form of getValue. A single flag applies to every ID in the array, so untyped and typed
	 * objects cannot be mixed in one call.
	 */
	public Object[] getValueArray(long[] objIDs, boolean areUntypeds) throws Throwable;

	
	// methods for doing an actual call
	public void voidStaticCall(String typeName, String methodName, String[] paramTypes, Object[] params) throws Throwable;
	/**
	 * There is one variant per return type, so primitive results come back directly rather than
	 * boxed in an Object. The caller must pick the variant for the result type it expects.
	 */
	public int intStaticCall(String typeName, String methodName, String[] paramTypes, Object[] params) throws Throwable;
	public short shortStaticCall(String typeName, String methodName, String[] paramTypes, Object[] params) throws Throwable;
	public long longStaticCall(String typeName, String methodName, String[] paramTypes, Object[] params) throws Throwable;
	public float floatStaticCall(String typeName, String methodName, String[] paramTypes, Object[] params) throws Throwable;
	public double doubleStaticCall(String typeName, String methodName, String[] paramTypes, Object[] params) throws Throwable;
	public char charStaticCall(String typeName, String methodName, String[] paramTypes, Object[] params) throws Throwable;
	public byte byteStaticCall(String typeName, String methodName, String[] paramTypes, Object[] params) throws Throwable;
	public boolean booleanStaticCall(String typeName, String methodName, String[] paramTypes, Object[] params) throws Throwable;
	/**
	 * This is the only static-call variant whose result is a general Object.
	 */
	public Object objectStaticCall(String typeName, String methodName, String[] paramTypes, Object[] params) throws Throwable;
	/**
	 * The refOut variants return a Hashtable instead of a single typed value, so several results
	 * can come back from one call.
	 */
	public Hashtable refOutStaticCall(String typeName, String methodName, String[] paramTypes, Object[] params) throws Throwable;

	/**
	 * These have the same set of variants as the static calls, but the target is identified by
	 * objID rather than by typeName.
	 */
	public void voidVirtualCall(long objID, String methodName, String[] paramTypes, Object[] params) throws Throwable;
	public int intVirtualCall(long objID, String methodName, String[] paramTypes, Object[] params) throws Throwable;
	public short shortVirtualCall(long objID, String methodName, String[] paramTypes, Object[] params) throws Throwable;
	public long longVirtualCall(long objID, String methodName, String[] paramTypes, Object[] params) throws Throwable;
	public float floatVirtualCall(long objID, String methodName, String[] paramTypes, Object[] params) throws Throwable;
	public double doubleVirtualCall(long objID, String methodName, String[] paramTypes, Object[] params) throws Throwable;
	public char charVirtualCall(long objID, String methodName, String[] paramTypes, Object[] params) throws Throwable;
	public byte byteVirtualCall(long objID, String methodName, String[] paramTypes, Object[] params) throws Throwable;
	public boolean booleanVirtualCall(long objID, String methodName, String[] paramTypes, Object[] params) throws Throwable;
	public Object objectVirtualCall(long objID, String methodName, String[] paramTypes, Object[] params) throws Throwable;
	public Hashtable refOutVirtualCall(long objID, String methodName, String[] paramTypes, Object[] params) throws Throwable;
	
	// methods for setting and getting instance fields
    // the first two parameters are the object ID and the name of the field
	public int getIntInstanceField(long objID, String fieldName) throws Throwable;
	/**
	 * The primitive getters take no type name because the method itself fixes the type.
	 */
	public short getShortInstanceField(long objID, String fieldName) throws Throwable;
	public long getLongInstanceField(long objID, String fieldName) throws Throwable;
	public float getFloatInstanceField(long objID, String fieldName) throws Throwable;
	public double getDoubleInstanceField(long objID, String fieldName) throws Throwable;
	public char getCharInstanceField(long objID, String fieldName) throws Throwable;
	public byte getByteInstanceField(long objID, String fieldName) throws Throwable;
	public boolean getBooleanInstanceField(long objID, String fieldName) throws Throwable;
	/**
	 * Only this getter needs the field's type name, since an Object return type does not fix it.
	 */
	public Object getObjectInstanceField(long objID, String fieldName, String fieldTypeName) throws Throwable;

	// the first three parameters are the object ID, the name of the field, and the type name of the field
	// note: .NET doesn't have "void" fields
	public void setIntInstanceField(long objID, String fieldName, String fieldTypeName, int val) throws Throwable;
	/**
	 * Setters pass fieldTypeName even for primitive values, although the matching primitive
	 * getters do not.
	 */
	public void setShortInstanceField(long objID, String fieldName, String fieldTypeName, short val) throws Throwable;
	public void setLongInstanceField(long objID, String fieldName, String fieldTypeName, long val) throws Throwable;
	public void setFloatInstanceField(long objID, String fieldName, String fieldTypeName, float val) throws Throwable;
	public void setDoubleInstanceField(long objID, String fieldName, String fieldTypeName, double val) throws Throwable;
	public void setCharInstanceField(long objID, String fieldName, String fieldTypeName, char val) throws Throwable;
	public void setByteInstanceField(long objID, String fieldName, String fieldTypeName, byte val) throws Throwable;
	public void setBooleanInstanceField(long objID, String fieldName, String fieldTypeName, boolean val) throws Throwable;
	public void setObjectInstanceField(long objID, String fieldName, String fieldTypeName, Object val) throws Throwable;
 
    // static fields
    // the first two parameters are the typename of the declaring type and the name of the field
    // last parameter is an array representing the index
	public int getIntStaticField(String typeName, String fieldName, Object[] index) throws Throwable;
	/**
	 * Static field accessors carry an index array that the instance-field accessors lack.
	 */
	public short getShortStaticField(String typeName, String fieldName, Object[] index) throws Throwable;
	public long getLongStaticField(String typeName, String fieldName, Object[] index) throws Throwable;
	public float getFloatStaticField(String typeName, String fieldName, Object[] index) throws Throwable;
	public double getDoubleStaticField(String typeName, String fieldName, Object[] index) throws Throwable;
	public char getCharStaticField(String typeName, String fieldName, Object[] index) throws Throwable;
	public byte getByteStaticField(String typeName, String fieldName, Object[] index) throws Throwable;
	public boolean getBooleanStaticField(String typeName, String fieldName, Object[] index) throws Throwable;
	/**
	 * The argument order differs from the Object setter. Here index comes before fieldTypeName; in
	 * the setters, fieldTypeName comes before val and index.
	 */
	public Object getObjectStaticField(String typeName, String fieldName, Object[] index, String fieldTypeName) throws Throwable;

    // the first three parameters are the typename of the declaring type, the name of the field, and the type name of the field
    // last parameter is an array representing the index
	// note: .NET doesn't have "void" fields
	public void setIntStaticField(String typeName, String fieldName, String fieldTypeName, int val, Object[] index) throws Throwable;
	/**
	 * In every static setter, val comes before index, so index is always the final argument.
	 */
	public void setShortStaticField(String typeName, String fieldName, String fieldTypeName, short val, Object[] index) throws Throwable;
	public void setLongStaticField(String typeName, String fieldName, String fieldTypeName, long val, Object[] index) throws Throwable;
	public void setFloatStaticField(String typeName, String fieldName, String fieldTypeName, float val, Object[] index) throws Throwable;
	public void setDoubleStaticField(String typeName, String fieldName, String fieldTypeName, double val, Object[] index) throws Throwable;
	public void setCharStaticField(String typeName, String fieldName, String fieldTypeName, char val, Object[] index) throws Throwable;
	public void setByteStaticField(String typeName, String fieldName, String fieldTypeName, byte val, Object[] index) throws Throwable;
	public void setBooleanStaticField(String typeName, String fieldName, String fieldTypeName, boolean val, Object[] index) throws Throwable;
	public void setObjectStaticField(String typeName, String fieldName, String fieldTypeName, Object val, Object[] index) throws Throwable;
	
	// methods for setting and getting instance properties
    // the first two parameters are the object ID and the name of the property
    // last two parameters are the index used for accessing a property array
	public int getIntInstanceProperty(long objID, String propName, String[] propNames, Object[] propVals) throws Throwable;
	/**
	 * For properties, the index is a propNames/propVals pair rather than the single index array
	 * used by static fields.
	 */
	public short getShortInstanceProperty(long objID, String propName, String[] propNames, Object[] propVals) throws Throwable;
	public long getLongInstanceProperty(long objID, String propName, String[] propNames, Object[] propVals) throws Throwable;
	public float getFloatInstanceProperty(long objID, String propName, String[] propNames, Object[] propVals) throws Throwable;
	public double getDoubleInstanceProperty(long objID, String propName, String[] propNames, Object[] propVals) throws Throwable;
	public char getCharInstanceProperty(long objID, String propName, String[] propNames, Object[] propVals) throws Throwable;
	public byte getByteInstanceProperty(long objID, String propName, String[] propNames, Object[] propVals) throws Throwable;
	public boolean getBooleanInstanceProperty(long objID, String propName, String[] propNames, Object[] propVals) throws Throwable;
	/**
	 * The Object getter puts propTypeName before the index pair, which shifts the later arguments
	 * by one position compared with the primitive getters.
	 */
	public Object getObjectInstanceProperty(long objID, String propName, String propTypeName, String[] propNames, Object[] propVals) throws Throwable;

	// the first three parameters are the object ID, the name of the property, and the type name of the property
    // last two parameters are the index used for accessing a property array
	// note: .NET doesn't have "void" properties
	public void setIntInstanceProperty(long objID, String propName, String propTypeName, int val, String[] propNames, Object[] propVals) throws Throwable;
	/**
	 * val sits between the type name and the index pair, so the index pair is always the last two
	 * arguments.
	 */
	public void setShortInstanceProperty(long objID, String propName, String propTypeName, short val, String[] propNames, Object[] propVals) throws Throwable;
	public void setLongInstanceProperty(long objID, String propName, String propTypeName, long val, String[] propNames, Object[] propVals) throws Throwable;
	public void setFloatInstanceProperty(long objID, String propName, String propTypeName, float val, String[] propNames, Object[] propVals) throws Throwable;
	public void setDoubleInstanceProperty(long objID, String propName, String propTypeName, double val, String[] propNames, Object[] propVals) throws Throwable;
	public void setCharInstanceProperty(long objID, String propName, String propTypeName, char val, String[] propNames, Object[] propVals) throws Throwable;
	public void setByteInstanceProperty(long objID, String propName, String propTypeName, byte val, String[] propNames, Object[] propVals) throws Throwable;
	public void setBooleanInstanceProperty(long objID, String propName, String propTypeName, boolean val, String[] propNames, Object[] propVals) throws Throwable;
	public void setObjectInstanceProperty(long objID, String propName, String propTypeName, Object val, String[] propNames, Object[] propVals) throws Throwable;
	
    // static properties
	// the first two parameters are the typename of the declaring type and the name of the property
    // last two parameters are the index used for accessing a property array
	public int getIntStaticProperty(String propTypeName, String propName, String[] propNames, Object[] propVals) throws Throwable;
	/**
	 * In the static property methods, the first parameter is named propTypeName, but per the block
	 * comment above it holds the declaring type's name.
	 */
	public short getShortStaticProperty(String propTypeName, String propName, String[] propNames, Object[] propVals) throws Throwable;
	public long getLongStaticProperty(String propTypeName, String propName, String[] propNames, Object[] propVals) throws Throwable;
	public float getFloatStaticProperty(String propTypeName, String propName, String[] propNames, Object[] propVals) throws Throwable;
	public double getDoubleStaticProperty(String propTypeName, String propName, String[] propNames, Object[] propVals) throws Throwable;
	public char getCharStaticProperty(String propTypeName, String propName, String[] propNames, Object[] propVals) throws Throwable;
	public byte getByteStaticProperty(String propTypeName, String propName, String[] propNames, Object[] propVals) throws Throwable;
	public boolean getBooleanStaticProperty(String propTypeName, String propName, String[] propNames, Object[] propVals) throws Throwable;
	/**
	 * The property's own type is passed as returnType here and as propType in the static setters
	 * below.
	 */
	public Object getObjectStaticProperty(String propTypeName, String propName, String returnType, String[] propNames, Object[] propVals) throws Throwable;

	// the first three parameters are the typename of the declaring type, the name of the property, and the type name of the property
    // last two parameters are the index used for accessing a property array
	// note: .NET doesn't have "void" properties
	public void setIntStaticProperty(String propTypeName, String propName, String propType, int val, String[] propNames, Object[] propVals) throws Throwable;
	/**
	 * propType is the property's type, and propTypeName is the declaring type. Swapping them still
	 * compiles, because both are Strings.
	 */
	public void setShortStaticProperty(String propTypeName, String propName, String propType, short val, String[] propNames, Object[] propVals) throws Throwable;
	public void setLongStaticProperty(String propTypeName, String propName, String propType, long val, String[] propNames, Object[] propVals) throws Throwable;
	public void setFloatStaticProperty(String propTypeName, String propName, String propType, float val, String[] propNames, Object[] propVals) throws Throwable;
	public void setDoubleStaticProperty(String propTypeName, String propName, String propType, double val, String[] propNames, Object[] propVals) throws Throwable;
	public void setCharStaticProperty(String propTypeName, String propName, String propType, char val, String[] propNames, Object[] propVals) throws Throwable;
	public void setByteStaticProperty(String propTypeName, String propName, String propType, byte val, String[] propNames, Object[] propVals) throws Throwable;
	public void setBooleanStaticProperty(String propTypeName, String propName, String propType, boolean val, String[] propNames, Object[] propVals) throws Throwable;
	public void setObjectStaticProperty(String propTypeName, String propName, String propType, Object val, String[] propNames, Object[] propVals) throws Throwable;
	
	// methods for adding/removing to events
    // the last parameter is a callback
    public void addStaticEvent(String typeName, String eventName, String eleTypeName, Object eventHandler) throws Throwable;
    /**
     * The static and instance forms differ only in how the event's owner is named: typeName versus
     * objID.
     */
    public void addInstanceEvent(long objID, String eventName, String eleTypeName, Object eventHandler) throws Throwable;
    /**
     * Removal mirrors adding, with the same parameters in the same order.
     */
    public void removeStaticEvent(String typeName, String eventName, String eleTypeName, Object eventHandler) throws Throwable;
    public void removeInstanceEvent(long objID, String eventName, String eleTypeName, Object eventHandler) throws Throwable;
}
