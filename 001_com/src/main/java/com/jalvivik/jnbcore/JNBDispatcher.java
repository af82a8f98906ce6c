/*
 * Carries out reflective operations that a caller names by an integer code: constructing objects,
 * calling static or instance methods, reading and writing static or instance fields, and managing
 * objects held in ObjectRegistry. call() is the dispatch entry point. It pulls named arguments out
 * of CallArgs and hands them to one typed worker method. It then boxes a primitive result,
 * registers an object result with ObjectRegistry, or returns a JNBVoidResult marker. Each worker
 * resolves the target class (by name through ClassRegistry, or from a registered object's runtime
 * class), turns descriptor strings into Class objects with getType, finds the member with
 * getMethod or getField, and forces it accessible. It then either performs the access directly or
 * passes it to the shared ThreadTrueInvoker when expectingThreadTrue is set.
 */
package com.jalvivik.jnbcore;

import com.jalvivik.jnbcore.formatters.binary.BinaryArgConverter;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

/**
 * Singleton dispatcher; all state is either static or the single ThreadTrueInvoker reference, so
 * every operation depends only on its arguments plus the object and class registries.
 */
public final class JNBDispatcher
	implements JNBDispatcherConstants, DebugConstants, MessageKeys {

	/**
	 * Created eagerly during class initialization, before isLoggingOn and the isDefault lookup
	 * below are initialized; the constructor and the threadTrueInvoker initializer must therefore
	 * not depend on those later static fields.
	 */
	private static JNBDispatcher instance = new JNBDispatcher();
	/**
	 * Read once when the class initializes, so a later change to the logging setting does not
	 * switch the logCall calls in this class on or off.
	 */
	private static boolean isLoggingOn = Logging.isLoggingOn();
 	
 	/**
 	 * Private so getInstance's shared object is the only instance.
 	 */
 	private JNBDispatcher() { }
	
	public static JNBDispatcher getInstance() {
		return instance;
	}
	
	/**
	 * Instance initializer runs while the singleton is built in static initialization; every
	 * worker shares this one invoker for the expectingThreadTrue path.
	 */
	private ThreadTrueInvoker threadTrueInvoker = ThreadTrueInvoker.instance();
	
	
	
	/**
	 * Routes one operation code to its worker and normalises the result into an Object: primitives
	 * are boxed, objects produced by construct, object-returning calls and object field reads are
	 * passed through ObjectRegistry.registerObject with makeGlobal, and void operations return a
	 * fresh JNBVoidResult so the caller never receives null for them. The CallArgs keys read here
	 * ("className", "objID", "methodName", "signature", "args", "fieldName", "val", "objIDs",
	 * "isJavaBean") must match what the sender stored. Casts of those values happen here, before
	 * the worker's own try block, so a wrongly typed argument surfaces as a raw ClassCastException
	 * rather than an InvocationTargetException.
	 */
	public Object call( int operation,
						CallArgs args,
						boolean expectingThreadTrue,
						byte[] threadSpecificGlobalInfo,
						boolean makeGlobal ) throws Exception {

		Object retVal = null;
		
		
		// Cases are grouped by shape: construct and release, static calls keyed by className,
		// virtual calls keyed by objID, instance field get and set, static field get and set, then
		// the registry and value-object operations.
		switch( operation ) {
			case JNBD_CONSTRUCT_ID:
				// The constructed object goes back as whatever registerObject returns, not as the
				// raw instance; makeGlobal is forwarded unchanged to the registry.
				retVal = ObjectRegistry.registerObject(
					construct( (String)args.getArg("className"),
							   args.getArg("signature"),
							   args.getArg("args"),
							   expectingThreadTrue,
							   threadSpecificGlobalInfo ),
					makeGlobal );
				break;
				
			// release and addReference take only an object ID and return the void marker.
			case JNBD_RELEASE_ID:
				release( (Long)(args.getArg("objID")) );
				retVal = new JNBVoidResult();
				break;
				
			// Static calls with a void result still return a JNBVoidResult so every successful
			// case yields a non-null value.
			case JNBD_VOIDSTATICCALL_ID:
				voidStaticCall( (String)args.getArg("className"),
								 (String)args.getArg("methodName"),
								 args.getArg("signature"),
								 args.getArg("args"),
								 expectingThreadTrue,
								 threadSpecificGlobalInfo );
				retVal = new JNBVoidResult();
				break;
				
			// The worker unboxes the reflective result to int and it is boxed again here; for
			// example a target returning 42 gives Integer 42 to the caller.
			case JNBD_INTSTATICCALL_ID:
				int intRetVal = intStaticCall( (String)args.getArg("className"),
											   (String)args.getArg("methodName"),
											   args.getArg("signature"),
											   args.getArg("args"),
											   expectingThreadTrue,
											   threadSpecificGlobalInfo );
				retVal = Integer.valueOf( intRetVal );
				break;
				
			case JNBD_SHORTSTATICCALL_ID:
				short shortRetVal = shortStaticCall( (String)args.getArg("className"),
												 (String)args.getArg("methodName"),
												 args.getArg("signature"),
												 args.getArg("args"),
												 expectingThreadTrue,
												 threadSpecificGlobalInfo );
				retVal = Short.valueOf( shortRetVal );
				break;
				
			case JNBD_LONGSTATICCALL_ID:
				long longRetVal = longStaticCall( (String)args.getArg("className"),
												 (String)args.getArg("methodName"),
												 args.getArg("signature"),
												 args.getArg("args"),
												 expectingThreadTrue,
												 threadSpecificGlobalInfo );
				retVal = Long.valueOf( longRetVal );
				break;
				
			case JNBD_FLOATSTATICCALL_ID:
				float floatRetVal = floatStaticCall( (String)args.getArg("className"),
												 (String)args.getArg("methodName"),
												 args.getArg("signature"),
												 args.getArg("args"),
												 expectingThreadTrue,
												 threadSpecificGlobalInfo );
				retVal = Float.valueOf( floatRetVal );
				break;
				
			case JNBD_DOUBLESTATICCALL_ID:
				double doubleRetVal = doubleStaticCall( (String)args.getArg("className"),
												 (String)args.getArg("methodName"),
												 args.getArg("signature"),
												 args.getArg("args"),
												 expectingThreadTrue,
												 threadSpecificGlobalInfo );
				retVal = Double.valueOf( doubleRetVal );
				break;
				
			case JNBD_CHARSTATICCALL_ID:
				char charRetVal = charStaticCall( (String)args.getArg("className"),
												 (String)args.getArg("methodName"),
												 args.getArg("signature"),
												 args.getArg("args"),
												 expectingThreadTrue,
												 threadSpecificGlobalInfo );
				retVal = Character.valueOf( charRetVal );
				break;
				
			case JNBD_BYTESTATICCALL_ID:
				byte byteRetVal = byteStaticCall( (String)args.getArg("className"),
												 (String)args.getArg("methodName"),
												 args.getArg("signature"),
												 args.getArg("args"),
												 expectingThreadTrue,
												 threadSpecificGlobalInfo );
				retVal = Byte.valueOf( byteRetVal );
				break;
				
			case JNBD_BOOLSTATICCALL_ID:
				boolean booleanRetVal = booleanStaticCall( (String)args.getArg("className"),
												 (String)args.getArg("methodName"),
												 args.getArg("signature"),
												 args.getArg("args"),
												 expectingThreadTrue,
												 threadSpecificGlobalInfo );
				retVal = Boolean.valueOf( booleanRetVal );
				break;
				
			// Object-returning calls register their result, so a Java null or any object reaches
			// the caller only through registerObject.
			case JNBD_OBJSTATICCALL_ID:
				retVal = ObjectRegistry.registerObject(
					objectStaticCall( (String)args.getArg("className"),
									  (String)args.getArg("methodName"),
									  args.getArg("signature"),
									  args.getArg("args"),
									  expectingThreadTrue,
									  threadSpecificGlobalInfo ),
					makeGlobal );
				break;
				
			// Virtual calls take the target as an ObjectRegistry ID rather than a class name; the
			// receiver's runtime class drives method lookup.
			case JNBD_VOIDVIRTUALCALL_ID:
				voidVirtualCall( (Long)(args.getArg("objID")),
							     (String)(args.getArg("methodName")),
							     args.getArg("signature"),
							     args.getArg("args"),
							     expectingThreadTrue,
							     threadSpecificGlobalInfo );
				retVal = new JNBVoidResult();
				break;
				
			case JNBD_INTVIRTUALCALL_ID:
				int intVirtRetVal = intVirtualCall( (Long)(args.getArg("objID")),
												(String)(args.getArg("methodName")),
												args.getArg("signature"),
												args.getArg("args"),
												expectingThreadTrue,
												threadSpecificGlobalInfo );
				retVal = Integer.valueOf( intVirtRetVal );
				break;
				
			case JNBD_SHORTVIRTUALCALL_ID:
				short shortVirtRetVal = shortVirtualCall( (Long)(args.getArg("objID")),
												(String)(args.getArg("methodName")),
												args.getArg("signature"),
												args.getArg("args"),
												expectingThreadTrue,
												threadSpecificGlobalInfo );
				retVal = Short.valueOf( shortVirtRetVal );
				break;
				
			case JNBD_LONGVIRTUALCALL_ID:
				long longVirtRetVal = longVirtualCall( (Long)(args.getArg("objID")),
												(String)(args.getArg("methodName")),
												args.getArg("signature"),
												args.getArg("args"),
												expectingThreadTrue,
												threadSpecificGlobalInfo );
				retVal = Long.valueOf( longVirtRetVal );
				break;
				
			case JNBD_FLOATVIRTUALCALL_ID:
				float floatVirtRetVal = floatVirtualCall( (Long)(args.getArg("objID")),
												(String)(args.getArg("methodName")),
												args.getArg("signature"),
												args.getArg("args"),
												expectingThreadTrue,
												threadSpecificGlobalInfo );
				retVal = Float.valueOf( floatVirtRetVal );
				break;
				
			case JNBD_DOUBLEVIRTUALCALL_ID:
				double doubleVirtRetVal = doubleVirtualCall( (Long)(args.getArg("objID")),
												(String)(args.getArg("methodName")),
												args.getArg("signature"),
												args.getArg("args"),
												expectingThreadTrue,
												threadSpecificGlobalInfo );
				retVal = Double.valueOf( doubleVirtRetVal );
				break;
				
			case JNBD_CHARVIRTUALCALL_ID:
				char charVirtRetVal = charVirtualCall( (Long)(args.getArg("objID")),
												(String)(args.getArg("methodName")),
												args.getArg("signature"),
												args.getArg("args"),
												expectingThreadTrue,
												threadSpecificGlobalInfo );
				retVal = Character.valueOf( charVirtRetVal );
				break;
				
			case JNBD_BYTEVIRTUALCALL_ID:
				byte byteVirtRetVal = byteVirtualCall( (Long)(args.getArg("objID")),
												(String)(args.getArg("methodName")),
												args.getArg("signature"),
												args.getArg("args"),
												expectingThreadTrue,
												threadSpecificGlobalInfo );
				retVal = Byte.valueOf( byteVirtRetVal );
				break;
				
			case JNBD_BOOLVIRTUALCALL_ID:
				boolean booleanVirtRetVal = booleanVirtualCall( (Long)(args.getArg("objID")),
												(String)(args.getArg("methodName")),
												args.getArg("signature"),
												args.getArg("args"),
												expectingThreadTrue,
												threadSpecificGlobalInfo );
				retVal = Boolean.valueOf( booleanVirtRetVal );
				break;
				
			// As with object static calls, the returned object is registered with makeGlobal
			// before it leaves the dispatcher.
			case JNBD_OBJVIRTUALCALL_ID:
				retVal = ObjectRegistry.registerObject(
					objectVirtualCall( (Long)(args.getArg("objID")),
									   (String)(args.getArg("methodName")),
									   args.getArg("signature"),
									   args.getArg("args"),
									   expectingThreadTrue,
									   threadSpecificGlobalInfo ),
					makeGlobal );
				break;
				
			// Instance field reads use "fieldName" with no signature; the field type is whatever
			// getField finds on the object's class.
			case JNBD_GETINTINSTANCEFIELD_ID:
				int intInstRetVal = getIntInstanceField( (Long)(args.getArg("objID")),
												(String)(args.getArg("fieldName")),
												expectingThreadTrue,
												threadSpecificGlobalInfo );
				retVal = Integer.valueOf( intInstRetVal );
				break;
				
			case JNBD_GETSHORTINSTANCEFIELD_ID:
				short shortInstRetVal = getShortInstanceField( (Long)(args.getArg("objID")),
												(String)(args.getArg("fieldName")),
												expectingThreadTrue,
												threadSpecificGlobalInfo );
				retVal = Short.valueOf( shortInstRetVal );
				break;
				
			case JNBD_GETLONGINSTANCEFIELD_ID:
				long longInstRetVal = getLongInstanceField( (Long)(args.getArg("objID")),
												(String)(args.getArg("fieldName")),
												expectingThreadTrue,
												threadSpecificGlobalInfo );
				retVal = Long.valueOf( longInstRetVal );
				break;
				
			case JNBD_GETFLOATINSTANCEFIELD_ID:
				float floatInstRetVal = getFloatInstanceField( (Long)(args.getArg("objID")),
												(String)(args.getArg("fieldName")),
												expectingThreadTrue,
												threadSpecificGlobalInfo );
				retVal = Float.valueOf( floatInstRetVal );
				break;
				
			case JNBD_GETDOUBLEINSTANCEFIELD_ID:
				double doubleInstRetVal = getDoubleInstanceField( (Long)(args.getArg("objID")),
												(String)(args.getArg("fieldName")),
												expectingThreadTrue,
												threadSpecificGlobalInfo );
				retVal = Double.valueOf( doubleInstRetVal );
				break;
				
			case JNBD_GETCHARINSTANCEFIELD_ID:
				char charInstRetVal = getCharInstanceField( (Long)(args.getArg("objID")),
												(String)(args.getArg("fieldName")),
												expectingThreadTrue,
												threadSpecificGlobalInfo );
				retVal = Character.valueOf( charInstRetVal );
				break;
				
			case JNBD_GETBYTEINSTANCEFIELD_ID:
				byte byteInstRetVal = getByteInstanceField( (Long)(args.getArg("objID")),
												(String)(args.getArg("fieldName")),
												expectingThreadTrue,
												threadSpecificGlobalInfo );
				retVal = Byte.valueOf( byteInstRetVal );
				break;
				
			case JNBD_GETBOOLINSTANCEFIELD_ID:
				boolean booleanInstRetVal = getBooleanInstanceField( (Long)(args.getArg("objID")),
												(String)(args.getArg("fieldName")),
												expectingThreadTrue,
												threadSpecificGlobalInfo );
				retVal = Boolean.valueOf( booleanInstRetVal );
				break;
				
			// The "signature" argument is passed as the worker's third parameter, and the field
			// value it returns is registered like any other object result.
			case JNBD_GETOBJINSTANCEFIELD_ID:
				retVal = ObjectRegistry.registerObject(
					getObjectInstanceField( (Long)(args.getArg("objID")),
									   (String)(args.getArg("fieldName")),
									   (String)(args.getArg("signature")),
									   expectingThreadTrue,
									   threadSpecificGlobalInfo ),
					makeGlobal );
				break;
					
		    // Setters cast "val" to the wrapper matching the operation, so the sender must supply
		    // exactly an Integer here, a Short for the short case, and so on; a mismatched wrapper
		    // fails with ClassCastException in this method.
		    case JNBD_SETINTINSTANCEFIELD_ID:
			    setIntInstanceField( (Long)args.getArg("objID"),
									 (String)args.getArg("fieldName"),
									 (Integer)args.getArg("val"),
									 expectingThreadTrue,
									 threadSpecificGlobalInfo );
			    retVal = new JNBVoidResult();
			    break;

		
			case JNBD_SETSHORTINSTANCEFIELD_ID:
			    setShortInstanceField( (Long)args.getArg("objID"),
									 (String)args.getArg("fieldName"),
									 (Short)args.getArg("val"),
									 expectingThreadTrue,
									 threadSpecificGlobalInfo );
			    retVal = new JNBVoidResult();
			    break;

			case JNBD_SETLONGINSTANCEFIELD_ID:
			    setLongInstanceField( (Long)args.getArg("objID"),
									 (String)args.getArg("fieldName"),
									 (Long)args.getArg("val"),
									 expectingThreadTrue,
									 threadSpecificGlobalInfo );
			    retVal = new JNBVoidResult();
			    break;

			case JNBD_SETFLOATINSTANCEFIELD_ID:
			    setFloatInstanceField( (Long)args.getArg("objID"),
									 (String)args.getArg("fieldName"),
									 (Float)args.getArg("val"),
									 expectingThreadTrue,
									 threadSpecificGlobalInfo );
			    retVal = new JNBVoidResult();
			    break;

			case JNBD_SETDOUBLEINSTANCEFIELD_ID:
			    setDoubleInstanceField( (Long)args.getArg("objID"),
									 (String)args.getArg("fieldName"),
									 (Double)args.getArg("val"),
									 expectingThreadTrue,
									 threadSpecificGlobalInfo );
			    retVal = new JNBVoidResult();
			    break;

			case JNBD_SETCHARINSTANCEFIELD_ID:
			    setCharInstanceField( (Long)args.getArg("objID"),
									 (String)args.getArg("fieldName"),
									 (Character)args.getArg("val"),
									 expectingThreadTrue,
									 threadSpecificGlobalInfo );
			    retVal = new JNBVoidResult();
			    break;

			case JNBD_SETBYTEINSTANCEFIELD_ID:
			    setByteInstanceField( (Long)args.getArg("objID"),
									 (String)args.getArg("fieldName"),
									 (Byte)args.getArg("val"),
									 expectingThreadTrue,
									 threadSpecificGlobalInfo );
			    retVal = new JNBVoidResult();
			    break;

			case JNBD_SETBOOLINSTANCEFIELD_ID:
			    setBooleanInstanceField( (Long)args.getArg("objID"),
									 (String)args.getArg("fieldName"),
									 (Boolean)args.getArg("val"),
									 expectingThreadTrue,
									 threadSpecificGlobalInfo );
			    retVal = new JNBVoidResult();
			    break;

			// The object setter forwards "val" uncast, so any value, including null, reaches
			// Field.set.
			case JNBD_SETOBJINSTANCEFIELD_ID:
			    setObjectInstanceField( (Long)args.getArg("objID"),
									 (String)args.getArg("fieldName"),
									 args.getArg("val"),
									 expectingThreadTrue,
									 threadSpecificGlobalInfo );
			    retVal = new JNBVoidResult();
			    break;
			
			// Static field reads resolve the class by name; no object ID is involved.
			case JNBD_GETINTSTATICFIELD_ID:
				int intStaticRetVal = getIntStaticField( (String)args.getArg("className"),
												(String)args.getArg("fieldName"),
												expectingThreadTrue,
												threadSpecificGlobalInfo );
				retVal = Integer.valueOf( intStaticRetVal );
				break;
				
			case JNBD_GETSHORTSTATICFIELD_ID:
				short shortStaticRetVal = getShortStaticField( (String)args.getArg("className"),
												(String)args.getArg("fieldName"),
												expectingThreadTrue,
												threadSpecificGlobalInfo );
				retVal = Short.valueOf( shortStaticRetVal );
				break;
				
			case JNBD_GETLONGSTATICFIELD_ID:
				long longStaticRetVal = getLongStaticField( (String)args.getArg("className"),
												(String)args.getArg("fieldName"),
												expectingThreadTrue,
												threadSpecificGlobalInfo );
				retVal = Long.valueOf( longStaticRetVal );
				break;
				
			case JNBD_GETFLOATSTATICFIELD_ID:
				float floatStaticRetVal = getFloatStaticField( (String)args.getArg("className"),
												(String)args.getArg("fieldName"),
												expectingThreadTrue,
												threadSpecificGlobalInfo );
				retVal = Float.valueOf( floatStaticRetVal );
				break;
				
			case JNBD_GETDOUBLESTATICFIELD_ID:
				double doubleStaticRetVal = getDoubleStaticField( (String)args.getArg("className"),
												(String)args.getArg("fieldName"),
												expectingThreadTrue,
												threadSpecificGlobalInfo );
				retVal = Double.valueOf( doubleStaticRetVal );
				break;
				
			case JNBD_GETCHARSTATICFIELD_ID:
				char charStaticRetVal = getCharStaticField( (String)args.getArg("className"),
												(String)args.getArg("fieldName"),
												expectingThreadTrue,
												threadSpecificGlobalInfo );
				retVal = Character.valueOf( charStaticRetVal );
				break;
				
			case JNBD_GETBYTESTATICFIELD_ID:
				byte byteStaticRetVal = getByteStaticField( (String)args.getArg("className"),
												(String)args.getArg("fieldName"),
												expectingThreadTrue,
												threadSpecificGlobalInfo );
				retVal = Byte.valueOf( byteStaticRetVal );
				break;
				
			case JNBD_GETBOOLSTATICFIELD_ID:
				boolean booleanStaticRetVal = getBooleanStaticField( (String)args.getArg("className"),
												(String)args.getArg("fieldName"),
												expectingThreadTrue,
												threadSpecificGlobalInfo );
				retVal = Boolean.valueOf( booleanStaticRetVal );
				break;
				
			case JNBD_GETOBJSTATICFIELD_ID:
				retVal = ObjectRegistry.registerObject(
					getObjectStaticField( (String)args.getArg("className"),
									   (String)args.getArg("fieldName"),
									   (String)args.getArg("signature"),
									   expectingThreadTrue,
									   threadSpecificGlobalInfo ),
					makeGlobal );
				break;
				
		    // Static field writes follow the same wrapper-cast rule as the instance setters above.
		    case JNBD_SETINTSTATICFIELD_ID:
			    setIntStaticField( (String)args.getArg("className"),
								(String)args.getArg("fieldName"),
								(Integer)args.getArg("val"),
								expectingThreadTrue,
								threadSpecificGlobalInfo );
			    retVal = new JNBVoidResult();
			    break;
			    
			case JNBD_SETSHORTSTATICFIELD_ID:
			    setShortStaticField( (String)args.getArg("className"),
								(String)args.getArg("fieldName"),
								(Short)args.getArg("val"),
								expectingThreadTrue,
								threadSpecificGlobalInfo );
			    retVal = new JNBVoidResult();
			    break;
			    
			case JNBD_SETLONGSTATICFIELD_ID:
			    setLongStaticField( (String)args.getArg("className"),
								(String)args.getArg("fieldName"),
								(Long)args.getArg("val"),
								expectingThreadTrue,
								threadSpecificGlobalInfo );
			    retVal = new JNBVoidResult();
			    break;
			    
			case JNBD_SETFLOATSTATICFIELD_ID:
			    setFloatStaticField( (String)args.getArg("className"),
								(String)args.getArg("fieldName"),
								(Float)args.getArg("val"),
								expectingThreadTrue,
								threadSpecificGlobalInfo );
			    retVal = new JNBVoidResult();
			    break;
			    
			case JNBD_SETDOUBLESTATICFIELD_ID:
			    setDoubleStaticField( (String)args.getArg("className"),
								(String)args.getArg("fieldName"),
								(Double)args.getArg("val"),
								expectingThreadTrue,
								threadSpecificGlobalInfo );
			    retVal = new JNBVoidResult();
			    break;
			    
			case JNBD_SETCHARSTATICFIELD_ID:
			    setCharStaticField( (String)args.getArg("className"),
								(String)args.getArg("fieldName"),
								(Character)args.getArg("val"),
								expectingThreadTrue,
								threadSpecificGlobalInfo );
			    retVal = new JNBVoidResult();
			    break;
			    
			case JNBD_SETBYTESTATICFIELD_ID:
			    setByteStaticField( (String)args.getArg("className"),
								(String)args.getArg("fieldName"),
								(Byte)args.getArg("val"),
								expectingThreadTrue,
								threadSpecificGlobalInfo );
			    retVal = new JNBVoidResult();
			    break;
			    
			case JNBD_SETBOOLSTATICFIELD_ID:
			    setBooleanStaticField( (String)args.getArg("className"),
								(String)args.getArg("fieldName"),
								(Boolean)args.getArg("val"),
								expectingThreadTrue,
								threadSpecificGlobalInfo );
			    retVal = new JNBVoidResult();
			    break;
			    
			case JNBD_SETOBJSTATICFIELD_ID:
			    setObjectStaticField( (String)args.getArg("className"),
								(String)args.getArg("fieldName"),
								args.getArg("val"),
								expectingThreadTrue,
								threadSpecificGlobalInfo );
			    retVal = new JNBVoidResult();
			    break;
			
			// This case passes no expectingThreadTrue or threadSpecificGlobalInfo, so a
			// synchronized call always invokes directly, and any return value of the target method
			// is discarded.
			case JNBD_SYNCHRONIZEDCALL_ID:
			    synchronizedCall( (Long)args.getArg("objID"),
							      (String)args.getArg("methodName"),
							      args.getArg("signature"),
							      args.getArg("args") );
			    retVal = new JNBVoidResult();
			    break;
			    
			// The JNBValueObject is returned as-is rather than registered, and getValue itself
			// calls unregisterObject for the ID.
			case JNBD_GETVALUE_ID:
				retVal = getValue( (Long)(args.getArg("objID")), 
						       (Boolean)(args.getArg( "isJavaBean" )) );
				break;
				
			case JNBD_GETVALUEARRAY_ID:
				// the ids arrive as a long[] (or a wrapped array of longs)
				Object ids = args.getArg("objIDs");
				if( ids instanceof JNBArrayWrapper ) ids = ((JNBArrayWrapper)ids).getArray();
				// Reflection handles both primitive and boxed arrays; for a long[] {5, 9},
				// Array.get yields Long 5 and Long 9, and the Number cast also accepts int[]
				// input, giving Long[] {5L, 9L}.
				Long[] objIDs = new Long[ java.lang.reflect.Array.getLength(ids) ];
				for( int i=0; i<objIDs.length; i++ ) objIDs[i] = ((Number)java.lang.reflect.Array.get(ids, i)).longValue();
				retVal = getValueArray( objIDs,
										(Boolean)(args.getArg( "isJavaBean" )) );
				break;
				
			// Increments the registry reference count for an ID the caller already holds.
			case JNBD_ADDREFERENCE_ID:
				addReference( (Long)(args.getArg("objID")) );
				retVal = new JNBVoidResult();
				break;
				
			// Any code not listed above is rejected with the operation number appended to the
			// localized message.
			default:
				throw new InternalException( Messages.getString("JNBDISPATCHER_CALL") + " " + operation );
		}
		    	
		return( retVal );
 	}
 

 
    /**
     * True when the Method.isDefault lookup in the static block succeeded; Method.isDefault exists
     * only from Java 8 on, so this doubles as a runtime version test.
     */
    private static boolean runningJava8() {
        return m_isDefault != null;
    }

    /**
     * Asks, through the reflectively found Method.isDefault, whether m is an interface default
     * method; it answers false when that method is absent or the reflective invocation fails,
     * instead of throwing.
     */
    private static boolean isDefault(Method m) {
        try {
            if( m_isDefault == null ) return false;
            return ((Boolean)(m_isDefault.invoke(m, emptyParams))).booleanValue();
        }
        catch( IllegalAccessException ex ) {
            return false;
        }
        catch( InvocationTargetException ex ) {
            return false;
        }
    }
    /**
     * The explicit null initializer must stay textually before the static block: static
     * initializers run in source order, and moving this declaration below the block would reset
     * the value the block assigns.
     */
    private static Method m_isDefault = null;
    /**
     * Shared zero-length argument array for invoking the no-argument isDefault method.
     */
    private static final Object[] emptyParams = new Object[0];
    
    static {
        // Looks isDefault up by name so the class still loads on runtimes older than Java 8; a
        // NoSuchMethodException simply leaves m_isDefault null.
        try {
            m_isDefault = Method.class.getMethod( "isDefault" );
        }
        catch( NoSuchMethodException ex ) {
        }
    }
   
    /**
     * Maps one JVM-style type descriptor to a Class: single letters give primitive classes (J is
     * long, Z is boolean, S is short), an L...; descriptor names a reference class, and a leading
     * [ names an array class. Reference and array names are resolved through ClassRegistry with
     * this class's class loader, the same loader the workers use for class names.
     */
    private Class getType( String typeOfVariable ) throws InternalException {

		try {
			// Only the first character decides the case; an empty string makes charAt throw, and a
			// null makes it throw NullPointerException, both of which the generic catch below
			// converts to InternalException.
			switch( (typeOfVariable.charAt(0)) ) {
				// Drops the leading L and the final character, so "Lfoo.Bar;" is looked up as
				// "foo.Bar".
				case 'L' : 
					return( ClassRegistry.getClass(typeOfVariable.substring(1, typeOfVariable.length()-1),
			                 					   getClass().getClassLoader()) );
				case 'I' : return( int.class );
				case 'J' : return( long.class );
				case 'S' : return( short.class );
				case 'F' : return( float.class );
				case 'D' : return( double.class );
				case 'C' : return( char.class );
				case 'B' : return( byte.class );
				case 'Z' : return( boolean.class );
				// Array descriptors are passed whole, for example "[I" or "[Lfoo.Bar;", leaving
				// their interpretation to ClassRegistry.
				case '[' : return( ClassRegistry.getClass(typeOfVariable,
						 								  getClass().getClassLoader()) );
				// Any other leading character, including V, has no parameter type and is rejected.
				default  : throw new InternalException( Messages.getString("JNBDISPATCHER_GETTYPE") );
			}
		}
		catch( InternalException ie ) {
			throw ie;
		}
		catch( Exception e ) {
			throw new InternalException( e.toString() );
		}

    }


	/**
	 * Builds a new instance from a class name, a descriptor array and an argument array. The
	 * descriptor array is indexed by argument position, so it must have at least as many entries
	 * as there are arguments; the argument count alone fixes the constructor's parameter count.
	 * Only constructors declared directly on the named class, with exactly matching parameter
	 * types, are found.
	 */
	public Object construct( String className,
							 Object typeNameArray,
							 Object argArray,
							 boolean expectingThreadTrue,
							 byte[] threadSpecificGlobalInfo ) throws Exception {

		try {
			// Both incoming arrays may be wrapped; unwrapArrays yields plain Object arrays so they
			// can be indexed and passed to reflection.
			Object[] typeArray = BinaryArgConverter.unwrapArrays( typeNameArray );
			Object[] args      = BinaryArgConverter.unwrapArrays( argArray );
			Class cl = ClassRegistry.getClass(className,
											  getClass().getClassLoader());
		
			// Parameter types come from the descriptors, not from the runtime classes of the
			// arguments, so a primitive parameter such as int is matched by "I" even though its
			// argument arrives boxed.
			Class params[] = new Class[args.length];
			for( int i = 0; i < args.length; i++ ) {
				Object argType = typeArray[i];
				params[i] = getType( (String)argType );
			}
		
			// getDeclaredConstructor also finds non-public constructors, which is why
			// accessibility is forced below.
			Constructor ctor = cl.getDeclaredConstructor( params );

			// Logging happens after the constructor is found, so a lookup failure is never logged
			// here.
			if( isLoggingOn )
				logCall( "construct", cl, "<init>", typeArray, args );

			// Forcing access lets private and package-private constructors be used; it changes
			// only this Constructor object.
			if( !ctor.isAccessible() )
				ctor.setAccessible( true );
	
			// With expectingThreadTrue the invoker receives the constructor, the arguments and
			// threadSpecificGlobalInfo; otherwise the constructor runs directly with args as its
			// argument array.
			if( expectingThreadTrue )
				return( threadTrueInvoker.newInstance( ctor, args, threadSpecificGlobalInfo ) );
			
			else
				return( ctor.newInstance( args ) );		
	    }
	    catch( InvocationTargetException ite ) {
			throw( ite );
	    }
	    catch( Exception e ) {
			throw( new InvocationTargetException( e ) );
	    }	
	
	}



    /**
     * Invokes an instance method on a registered object while holding that object's monitor, so
     * the call is serialized with any other code synchronizing on the same object. It never uses
     * the ThreadTrueInvoker path and returns nothing, whatever the target method returns.
     */
    public void synchronizedCall( Long objID,
    						   String methodName,
    						   Object typeNameArray,
    						   Object argArray )
		throws Exception {

		try {
			Object object = ObjectRegistry.getObjectFromID( objID );
			Object[] typeArray = BinaryArgConverter.unwrapArrays( typeNameArray );
			Object[] args = BinaryArgConverter.unwrapArrays( argArray );
			// Lookup starts from the runtime class, so methods of the concrete class and its
			// supertypes are all reachable through getMethod.
			Class cl = object.getClass();
			Class params[] = new Class[args.length];
		
			for( int i = 0; i < args.length; i++ ) {
				Object argType = typeArray[i];
				params[i] = getType( (String)argType );
			}

			Method method = getMethod( cl, methodName, params );

			if( isLoggingOn )
				logCall( "synchronizedCall", cl, methodName, typeArray, args );

			try {
				// The lock is taken only around accessibility and invocation; lookup and logging
				// happen before it, outside the monitor.
				synchronized( object ) {
					if( !method.isAccessible() )
						method.setAccessible( true );
			
					method.invoke( object, args );
				}
			}
			catch( IllegalAccessException iae ) {
				throw iae;
			}
	    }
	    catch( InvocationTargetException ite ) {
			throw( ite );
	    }
	    catch( Exception e ) {
			throw( new InvocationTargetException( e ) );
	    }

	}



    /**
     * Calls a static method by class name and ignores its result. Descriptors and arguments follow
     * the same rules as construct: the argument count sets the parameter count and each descriptor
     * gives the matching parameter type.
     */
    public void voidStaticCall( String className, 
    						   String methodName, 
    						   Object typeNameArray, 
    						   Object argArray,
    						   boolean expectingThreadTrue,
    						   byte[] threadSpecificGlobalInfo )
	 	throws Exception {
	 	
	    try {

			Object[] typeArray = BinaryArgConverter.unwrapArrays( typeNameArray );
			Object[] args = BinaryArgConverter.unwrapArrays( argArray );
			// The name is resolved with this class's own class loader, the same one getType uses
			// for reference parameter types.
			Class cl = ClassRegistry.getClass(className, getClass().getClassLoader());
			Class params[] = new Class[args.length];
			
			for( int i = 0; i < args.length; i++ ) {
				Object argType = typeArray[i];
				params[i] = getType( (String)argType );
			}
	
			// getMethod walks superclasses and interfaces, so a static method inherited from a
			// superclass is found when named on a subclass.
			Method method = getMethod( cl, methodName, params );
	
			if( isLoggingOn )
				logCall( "voidStaticCall", cl, methodName, typeArray, args );
	
			try {
				if( !method.isAccessible() )
					method.setAccessible( true );
				// A null receiver is used for both paths; Method.invoke ignores the receiver for
				// static methods.
				if( expectingThreadTrue )
					threadTrueInvoker.invoke( method, null, args, threadSpecificGlobalInfo );
				else
					method.invoke( null, args );
			}
			catch( IllegalAccessException iae ) {
				throw iae;
			}
	    }
	    catch( InvocationTargetException ite ) {
			throw( ite );
	    }
	    catch( Exception e ) {
			throw( new InvocationTargetException( e ) );
	    }	
    }
    
    
  /**
   * Calls a static method and returns its result unchanged as an Object; call() then registers it.
   * A primitive result arrives boxed, and a void method yields null.
   */
  public Object objectStaticCall(  String className,
						  String methodName,
						  Object typeNameArray,
						  Object argArray,
						   boolean expectingThreadTrue,
						   byte[] threadSpecificGlobalInfo )
		throws Exception {
		
	try { 
	
		Object[] typeArray = BinaryArgConverter.unwrapArrays( typeNameArray );
		Object[] args = BinaryArgConverter.unwrapArrays( argArray );
		Class cl = ClassRegistry.getClass(className, getClass().getClassLoader());
		Class params[] = new Class[args.length];
		
		for( int i = 0; i < args.length; i++ ) {
			Object argType = typeArray[i];
			params[i] = getType( (String)argType );
		}

		Method method = getMethod( cl, methodName, params );

		if( isLoggingOn )
			logCall( "objectStaticCall", cl, methodName, typeArray, args );

		try {	
			if( !method.isAccessible() )
				method.setAccessible( true );
			if( expectingThreadTrue )
				return( threadTrueInvoker.invoke( method, null, args, threadSpecificGlobalInfo ) );
			else
				return( method.invoke( null, args ) );	
		}
		catch( IllegalAccessException iae ) {
			throw iae;
		}
	}
	catch( InvocationTargetException ite ) {
		throw( ite );
	}
	catch( Exception e ) {
		throw( new InvocationTargetException( e ) );
	}

  }
  
  
    /**
     * Calls a static method whose result is read as an int. Method.invoke returns a primitive
     * result boxed, so the Integer cast succeeds for an int return; any other return type fails
     * the cast with ClassCastException, which the outer handler wraps.
     */
    public int intStaticCall(String className, 
    						   String methodName, 
    						   Object typeNameArray, 
    						   Object argArray,
    						   boolean expectingThreadTrue,
    						   byte[] threadSpecificGlobalInfo )
		throws Exception {
	 	
	    try {

			Object[] typeArray = BinaryArgConverter.unwrapArrays( typeNameArray );
			Object[] args = BinaryArgConverter.unwrapArrays( argArray );
			Class cl = ClassRegistry.getClass(className, getClass().getClassLoader());
			Class params[] = new Class[args.length];
			
			for( int i = 0; i < args.length; i++ ) {
				Object argType = typeArray[i];
				params[i] = getType( (String)argType );
			}
	
			Method method = getMethod( cl, methodName, params );
	
			if( isLoggingOn )
				logCall( "intStaticCall", cl, methodName, typeArray, args );
	
			try {
				Integer retVal = null;

				if( !method.isAccessible() )
					method.setAccessible( true );
				// Both paths must produce an Integer for the cast; for example a target returning
				// 7 yields Integer 7, unboxed to 7 below.
				if( expectingThreadTrue )
					retVal = (Integer)threadTrueInvoker.invoke( method, null, args, threadSpecificGlobalInfo );
				else
					retVal = (Integer)method.invoke( null, args );

				return( retVal.intValue() );
			}
			catch( IllegalAccessException iae ) {
				throw iae;
			}
	    }
	    catch( InvocationTargetException ite ) {
			throw( ite );
	    }
	    catch( Exception e ) {
			throw( new InvocationTargetException( e ) );
	    }	

    }
    
    /**
     * Same pattern as intStaticCall with Short: the target's result must arrive as a Short or the
     * cast fails and is wrapped.
     */
    public short shortStaticCall(String className, 
    						   String methodName, 
    						   Object typeNameArray, 
    						   Object argArray,
    						   boolean expectingThreadTrue,
    						   byte[] threadSpecificGlobalInfo )
		throws Exception {
	 	
	    try {

			Object[] typeArray = BinaryArgConverter.unwrapArrays( typeNameArray );
			Object[] args = BinaryArgConverter.unwrapArrays( argArray );
			Class cl = ClassRegistry.getClass(className, getClass().getClassLoader());
			Class params[] = new Class[args.length];
			
			for( int i = 0; i < args.length; i++ ) {
				Object argType = typeArray[i];
				params[i] = getType( (String)argType );
			}
	
			Method method = getMethod( cl, methodName, params );
	
			if( isLoggingOn )
				logCall( "shortStaticCall", cl, methodName, typeArray, args );
	
			try {
				Short retVal = null;

				if( !method.isAccessible() )
					method.setAccessible( true );
				if( expectingThreadTrue )
					retVal = (Short)threadTrueInvoker.invoke( method, null, args, threadSpecificGlobalInfo );
				else
					retVal = (Short)method.invoke( null, args );

				return( retVal.shortValue() );
			}
			catch( IllegalAccessException iae ) {
				throw iae;
			}
	    }
	    catch( InvocationTargetException ite ) {
			throw( ite );
	    }
	    catch( Exception e ) {
			throw( new InvocationTargetException( e ) );
	    }	

    }
    
    
    /**
     * Same pattern as intStaticCall with Long; an int-returning method does not widen here,
     * because the boxed Integer fails the Long cast.
     */
    public long longStaticCall(String className, 
    						   String methodName, 
    						   Object typeNameArray, 
    						   Object argArray,
    						   boolean expectingThreadTrue,
    						   byte[] threadSpecificGlobalInfo )
		throws Exception {
	 	
	    try {

			Object[] typeArray = BinaryArgConverter.unwrapArrays( typeNameArray );
			Object[] args = BinaryArgConverter.unwrapArrays( argArray );
			Class cl = ClassRegistry.getClass(className, getClass().getClassLoader());
			Class params[] = new Class[args.length];
			
			for( int i = 0; i < args.length; i++ ) {
				Object argType = typeArray[i];
				params[i] = getType( (String)argType );
			}
	
			Method method = getMethod( cl, methodName, params );
	
			if( isLoggingOn )
				logCall( "longStaticCall", cl, methodName, typeArray, args );
	
			try {
				Long retVal = null;

				if( !method.isAccessible() )
					method.setAccessible( true );
				if( expectingThreadTrue )
					retVal = (Long)threadTrueInvoker.invoke( method, null, args, threadSpecificGlobalInfo );
				else
					retVal = (Long)method.invoke( null, args );

				return( retVal.longValue() );
			}
			catch( IllegalAccessException iae ) {
				throw iae;
			}
	    }
	    catch( InvocationTargetException ite ) {
			throw( ite );
	    }
	    catch( Exception e ) {
			throw( new InvocationTargetException( e ) );
	    }	

    }
    
    
    
    /**
     * Same pattern as intStaticCall with Float; the boxed result must be exactly a Float.
     */
    public float floatStaticCall( String className, 
    						   String methodName, 
    						   Object typeNameArray, 
    						   Object argArray,
    						   boolean expectingThreadTrue,
    						   byte[] threadSpecificGlobalInfo )
		throws Exception {
	 	
	    try {

			Object[] typeArray = BinaryArgConverter.unwrapArrays( typeNameArray );
			Object[] args = BinaryArgConverter.unwrapArrays( argArray );
			Class cl = ClassRegistry.getClass(className, getClass().getClassLoader());
			Class params[] = new Class[args.length];
			
			for( int i = 0; i < args.length; i++ ) {
				Object argType = typeArray[i];
				params[i] = getType( (String)argType );
			}
	
			Method method = getMethod( cl, methodName, params );
	
			if( isLoggingOn )
				logCall( "floatStaticCall", cl, methodName, typeArray, args );
	
			try {
				Float retVal = null;

				if( !method.isAccessible() )
					method.setAccessible( true );
				if( expectingThreadTrue )
					retVal = (Float)threadTrueInvoker.invoke( method, null, args, threadSpecificGlobalInfo );
				else
					retVal = (Float)method.invoke( null, args );

				return( retVal.floatValue() );
			}
			catch( IllegalAccessException iae ) {
				throw iae;
			}
	    }
	    catch( InvocationTargetException ite ) {
			throw( ite );
	    }
	    catch( Exception e ) {
			throw( new InvocationTargetException( e ) );
	    }	

    }
    
    /**
     * Same pattern as intStaticCall with Double; a float result boxed as Float does not pass the
     * Double cast.
     */
    public double doubleStaticCall( String className, 
    						   String methodName, 
    						   Object typeNameArray, 
    						   Object argArray,
    						   boolean expectingThreadTrue,
    						   byte[] threadSpecificGlobalInfo )
		throws Exception {
	 	
	    try {

			Object[] typeArray = BinaryArgConverter.unwrapArrays( typeNameArray );
			Object[] args = BinaryArgConverter.unwrapArrays( argArray );
			Class cl = ClassRegistry.getClass(className, getClass().getClassLoader());
			Class params[] = new Class[args.length];
			
			for( int i = 0; i < args.length; i++ ) {
				Object argType = typeArray[i];
				params[i] = getType( (String)argType );
			}
	
			Method method = getMethod( cl, methodName, params );
	
			if( isLoggingOn )
				logCall( "doubleStaticCall", cl, methodName, typeArray, args );
	
			try {
				Double retVal = null;

				if( !method.isAccessible() )
					method.setAccessible( true );
				if( expectingThreadTrue )
					retVal = (Double)threadTrueInvoker.invoke( method, null, args, threadSpecificGlobalInfo );
				else
					retVal = (Double)method.invoke( null, args );

				return( retVal.doubleValue() );
			}
			catch( IllegalAccessException iae ) {
				throw iae;
			}
	    }
	    catch( InvocationTargetException ite ) {
			throw( ite );
	    }
	    catch( Exception e ) {
			throw( new InvocationTargetException( e ) );
	    }	

    }
    
    /**
     * Same pattern as intStaticCall with Character; the boxed result must be a Character.
     */
    public char charStaticCall( String className, 
    						   String methodName, 
    						   Object typeNameArray, 
    						   Object argArray,
    						   boolean expectingThreadTrue,
    						   byte[] threadSpecificGlobalInfo )
		throws Exception {
	 	
	    try {

			Object[] typeArray = BinaryArgConverter.unwrapArrays( typeNameArray );
			Object[] args = BinaryArgConverter.unwrapArrays( argArray );
			Class cl = ClassRegistry.getClass(className, getClass().getClassLoader());
			Class params[] = new Class[args.length];
			
			for( int i = 0; i < args.length; i++ ) {
				Object argType = typeArray[i];
				params[i] = getType( (String)argType );
			}
	
			Method method = getMethod( cl, methodName, params );
	
			if( isLoggingOn )
				logCall( "charStaticCall", cl, methodName, typeArray, args );
	
			try {
				Character retVal = null;

				if( !method.isAccessible() )
					method.setAccessible( true );
				if( expectingThreadTrue )
					retVal = (Character)threadTrueInvoker.invoke( method, null, args, threadSpecificGlobalInfo );
				else
					retVal = (Character)method.invoke( null, args );

				return( retVal.charValue() );
			}
			catch( IllegalAccessException iae ) {
				throw iae;
			}
	    }
	    catch( InvocationTargetException ite ) {
			throw( ite );
	    }
	    catch( Exception e ) {
			throw( new InvocationTargetException( e ) );
	    }	

    }
    
    
    /**
     * Same pattern as intStaticCall with Byte; the boxed result must be a Byte.
     */
    public byte byteStaticCall( String className, 
    						   String methodName, 
    						   Object typeNameArray, 
    						   Object argArray,
    						   boolean expectingThreadTrue,
    						   byte[] threadSpecificGlobalInfo )
		throws Exception {
	 	
	    try {

			Object[] typeArray = BinaryArgConverter.unwrapArrays( typeNameArray );
			Object[] args = BinaryArgConverter.unwrapArrays( argArray );
			Class cl = ClassRegistry.getClass(className, getClass().getClassLoader());
			Class params[] = new Class[args.length];
			
			for( int i = 0; i < args.length; i++ ) {
				Object argType = typeArray[i];
				params[i] = getType( (String)argType );
			}
	
			Method method = getMethod( cl, methodName, params );
	
			if( isLoggingOn )
				logCall( "byteStaticCall", cl, methodName, typeArray, args );
	
			try {
				Byte retVal = null;

				if( !method.isAccessible() )
					method.setAccessible( true );
				if( expectingThreadTrue )
					retVal = (Byte)threadTrueInvoker.invoke( method, null, args, threadSpecificGlobalInfo );
				else
					retVal = (Byte)method.invoke( null, args );

				return( retVal.byteValue() );
			}
			catch( IllegalAccessException iae ) {
				throw iae;
			}
	    }
	    catch( InvocationTargetException ite ) {
			throw( ite );
	    }
	    catch( Exception e ) {
			throw( new InvocationTargetException( e ) );
	    }	

    }
    
    
    /**
     * Same pattern as intStaticCall with Boolean; the boxed result must be a Boolean.
     */
    public boolean booleanStaticCall( String className, 
    						   String methodName, 
    						   Object typeNameArray, 
    						   Object argArray,
    						   boolean expectingThreadTrue,
    						   byte[] threadSpecificGlobalInfo )
		throws Exception {
	 	
	    try {

			Object[] typeArray = BinaryArgConverter.unwrapArrays( typeNameArray );
			Object[] args = BinaryArgConverter.unwrapArrays( argArray );
			Class cl = ClassRegistry.getClass(className, getClass().getClassLoader());
			Class params[] = new Class[args.length];
			
			for( int i = 0; i < args.length; i++ ) {
				Object argType = typeArray[i];
				params[i] = getType( (String)argType );
			}
	
			Method method = getMethod( cl, methodName, params );
	
			if( isLoggingOn )
				logCall( "booleanStaticCall", cl, methodName, typeArray, args );
	
			try {
				Boolean retVal = null;

				if( !method.isAccessible() )
					method.setAccessible( true );
				if( expectingThreadTrue )
					retVal = (Boolean)threadTrueInvoker.invoke( method, null, args, threadSpecificGlobalInfo );
				else
					retVal = (Boolean)method.invoke( null, args );

				return( retVal.booleanValue() );
			}
			catch( IllegalAccessException iae ) {
				throw iae;
			}
	    }
	    catch( InvocationTargetException ite ) {
			throw( ite );
	    }
	    catch( Exception e ) {
			throw( new InvocationTargetException( e ) );
	    }	

    }
    
    
    /**
     * Calls an instance method on a registered object and discards its result. The object is
     * fetched by ID first, and its runtime class is the starting point for method lookup.
     */
    public void voidVirtualCall( Long objID, 
    						   String methodName, 
    						   Object typeNameArray, 
    						   Object argArray,
    						   boolean expectingThreadTrue,
    						   byte[] threadSpecificGlobalInfo )
		throws Exception {
	
	    try {
			Object object = ObjectRegistry.getObjectFromID( objID );

			Object[] typeArray = BinaryArgConverter.unwrapArrays( typeNameArray );
			Object[] args = BinaryArgConverter.unwrapArrays( argArray );
			// Using the runtime class means the method found may be declared in a superclass or,
			// for non-public classes, in a public interface; Method.invoke on an instance method
			// still dispatches to the object's own override.
			Class cl = object.getClass();
			Class params[] = new Class[args.length];
		
			for( int i = 0; i < args.length; i++ ) {
				Object argType = typeArray[i];
				params[i] = getType( (String)argType );
			}
			
			Method method = getMethod( cl, methodName, params );
	
			if( isLoggingOn )
				logCall( "voidVirtualCall", cl, methodName, typeArray, args );

			try {
				if( !method.isAccessible() )
					method.setAccessible( true );
	
				if( expectingThreadTrue )
					threadTrueInvoker.invoke( method, object, args, threadSpecificGlobalInfo );
				else
					method.invoke( object, args );
			}
			catch( IllegalAccessException iae ) {
				throw iae;
			}
		}
		catch( InvocationTargetException ite ) {
			throw( ite );
		}
		catch( Exception e ) {
			throw( new InvocationTargetException( e ) );
		}
	
    }
    
    
    /**
     * Calls an instance method on a registered object and reads the result as an int, with the
     * same exact-wrapper cast rule as intStaticCall.
     */
    public int intVirtualCall( Long objID,
    						   String methodName, 
    						   Object typeNameArray, 
    						   Object argArray,
    						   boolean expectingThreadTrue,
    						   byte[] threadSpecificGlobalInfo )
		throws Exception {
	
	    try {
			Object object = ObjectRegistry.getObjectFromID( objID );

			Object[] typeArray = BinaryArgConverter.unwrapArrays( typeNameArray );
			Object[] args = BinaryArgConverter.unwrapArrays( argArray );
			Class cl = object.getClass();
			Class params[] = new Class[args.length];
		
			for( int i = 0; i < args.length; i++ ) {
				Object argType = typeArray[i];
				params[i] = getType( (String)argType );
			}
			
			Method method = getMethod( cl, methodName, params );
	
			if( isLoggingOn )
				logCall( "intVirtualCall", cl, methodName, typeArray, args );

			try {
				Integer retVal = null;
				
				if( !method.isAccessible() )
					method.setAccessible( true );
	
				if( expectingThreadTrue ) {
					retVal = (Integer)threadTrueInvoker.invoke( method, object, args, threadSpecificGlobalInfo );
				}
				else {
					retVal = (Integer)method.invoke( object, args );
				}
				// The boxed result is unboxed here and boxed again by call(); a method returning
				// -3 reaches the caller as Integer -3.
				return( retVal.intValue() );
			}
			catch( IllegalAccessException iae ) {
				throw iae;
			}
		}
		catch( InvocationTargetException ite ) {
			throw( ite );
		}
		catch( Exception e ) {
			throw( new InvocationTargetException( e ) );
		}
	
    }
    
    
     /**
      * Virtual variant for a short result; the boxed value must be a Short.
      */
     public short shortVirtualCall( Long objID,
    						   String methodName, 
    						   Object typeNameArray, 
    						   Object argArray,
    						   boolean expectingThreadTrue,
    						   byte[] threadSpecificGlobalInfo )
		throws Exception {
	
	    try {
			Object object = ObjectRegistry.getObjectFromID( objID );
			
			Object[] typeArray = BinaryArgConverter.unwrapArrays( typeNameArray );
			Object[] args = BinaryArgConverter.unwrapArrays( argArray );
			Class cl = object.getClass();
			Class params[] = new Class[args.length];
		
			for( int i = 0; i < args.length; i++ ) {
				Object argType = typeArray[i];
				params[i] = getType( (String)argType );
			}
			
			Method method = getMethod( cl, methodName, params );
	
			if( isLoggingOn )
				logCall( "shortVirtualCall", cl, methodName, typeArray, args );

			try {
				Short retVal = null;
				
				if( !method.isAccessible() )
					method.setAccessible( true );
	
				if( expectingThreadTrue ) {
					retVal = (Short)threadTrueInvoker.invoke( method, object, args, threadSpecificGlobalInfo );
				}
				else {
					retVal = (Short)method.invoke( object, args );
				}
				return( retVal.shortValue() );
			}
			catch( IllegalAccessException iae ) {
				throw iae;
			}
		}
		catch( InvocationTargetException ite ) {
			throw( ite );
		}
		catch( Exception e ) {
			throw( new InvocationTargetException( e ) );
		}
	
    }
    
        /**
         * Virtual variant for a long result; the boxed value must be a Long.
         */
        public long longVirtualCall( Long objID,
    						   String methodName, 
    						   Object typeNameArray, 
    						   Object argArray,
    						   boolean expectingThreadTrue,
    						   byte[] threadSpecificGlobalInfo )
		throws Exception {
	
	    try {
			Object object = ObjectRegistry.getObjectFromID( objID );
			
			Object[] typeArray = BinaryArgConverter.unwrapArrays( typeNameArray );
			Object[] args = BinaryArgConverter.unwrapArrays( argArray );
			Class cl = object.getClass();
			Class params[] = new Class[args.length];
		
			for( int i = 0; i < args.length; i++ ) {
				Object argType = typeArray[i];
				params[i] = getType( (String)argType );
			}
			
			Method method = getMethod( cl, methodName, params );
	
			if( isLoggingOn )
				logCall( "longVirtualCall", cl, methodName, typeArray, args );

			try {
				Long retVal = null;
				
				if( !method.isAccessible() )
					method.setAccessible( true );
	
				if( expectingThreadTrue ) {
					retVal = (Long)threadTrueInvoker.invoke( method, object, args, threadSpecificGlobalInfo );
				}

				else {
					retVal = (Long)method.invoke( object, args );

				}
				return( retVal.longValue() );
			}
			catch( IllegalAccessException iae ) {
				throw iae;
			}
		}
		catch( InvocationTargetException ite ) {
			throw( ite );
		}
		catch( Exception e ) {
			throw( new InvocationTargetException( e ) );
		}
	
    }
    
    /**
     * Virtual variant for a float result; the boxed value must be a Float.
     */
    public float floatVirtualCall( Long objID,
    						   String methodName, 
    						   Object typeNameArray, 
    						   Object argArray,
    						   boolean expectingThreadTrue,
    						   byte[] threadSpecificGlobalInfo )
		throws Exception {
	
	    try {
			Object object = ObjectRegistry.getObjectFromID( objID );
			
			Object[] typeArray = BinaryArgConverter.unwrapArrays( typeNameArray );
			Object[] args = BinaryArgConverter.unwrapArrays( argArray );
			Class cl = object.getClass();
			Class params[] = new Class[args.length];
		
			for( int i = 0; i < args.length; i++ ) {
				Object argType = typeArray[i];
				params[i] = getType( (String)argType );
			}
			
			Method method = getMethod( cl, methodName, params );
	
			if( isLoggingOn )
				logCall( "floatVirtualCall", cl, methodName, typeArray, args );

			try {
				Float retVal = null;
				
				if( !method.isAccessible() )
					method.setAccessible( true );
	
				if( expectingThreadTrue ) {
					retVal = (Float)threadTrueInvoker.invoke( method, object, args,threadSpecificGlobalInfo );
				}

				else {
					retVal = (Float)method.invoke( object, args );

				}
				return( retVal.floatValue() );
			}
			catch( IllegalAccessException iae ) {
				throw iae;
			}
		}
		catch( InvocationTargetException ite ) {
			throw( ite );
		}
		catch( Exception e ) {
			throw( new InvocationTargetException( e ) );
		}
	
    }
    
    /**
     * Virtual variant for a double result; the boxed value must be a Double.
     */
    public double doubleVirtualCall( Long objID,
    						   String methodName, 
    						   Object typeNameArray, 
    						   Object argArray,
    						   boolean expectingThreadTrue,
    						   byte[] threadSpecificGlobalInfo )
		throws Exception {
	
	    try {
			Object object = ObjectRegistry.getObjectFromID( objID );
			
			Object[] typeArray = BinaryArgConverter.unwrapArrays( typeNameArray );
			Object[] args = BinaryArgConverter.unwrapArrays( argArray );
			Class cl = object.getClass();
			Class params[] = new Class[args.length];
		
			for( int i = 0; i < args.length; i++ ) {
				Object argType = typeArray[i];
				params[i] = getType( (String)argType );
			}
			
			
			Method method = getMethod( cl, methodName, params );
	
			if( isLoggingOn )
				logCall( "doubleVirtualCall", cl, methodName, typeArray, args );

			try {
				Double retVal = null;
				
				if( !method.isAccessible() )
					method.setAccessible( true );
	
				if( expectingThreadTrue ) {
					retVal = (Double)threadTrueInvoker.invoke( method, object, args,threadSpecificGlobalInfo );
				}

				else {
					retVal = (Double)method.invoke( object, args );

				}
				return( retVal.doubleValue() );
			}
			catch( IllegalAccessException iae ) {
				throw iae;
			}
		}
		catch( InvocationTargetException ite ) {
			throw( ite );
		}
		catch( Exception e ) {
			throw( new InvocationTargetException( e ) );
		}
	
    }
    
    /**
     * Virtual variant for a char result; the boxed value must be a Character.
     */
    public char charVirtualCall( Long objID,
    						   String methodName, 
    						   Object typeNameArray, 
    						   Object argArray,
    						   boolean expectingThreadTrue,
    						   byte[] threadSpecificGlobalInfo )
		throws Exception {
	
	    try {
			Object object = ObjectRegistry.getObjectFromID( objID );
			
			Object[] typeArray = BinaryArgConverter.unwrapArrays( typeNameArray );
			Object[] args = BinaryArgConverter.unwrapArrays( argArray );
			Class cl = object.getClass();
			Class params[] = new Class[args.length];
		
			for( int i = 0; i < args.length; i++ ) {
				Object argType = typeArray[i];
				params[i] = getType( (String)argType );
			}
			
			Method method = getMethod( cl, methodName, params );
	
			if( isLoggingOn )
				logCall( "charVirtualCall", cl, methodName, typeArray, args );

			try {
				Character retVal = null;
				
				if( !method.isAccessible() )
					method.setAccessible( true );
	
				if( expectingThreadTrue ) {
					retVal = (Character)threadTrueInvoker.invoke( method, object, args,threadSpecificGlobalInfo );
				}

				else {
					retVal = (Character)method.invoke( object, args );

				}
				return( retVal.charValue() );
			}
			catch( IllegalAccessException iae ) {
				throw iae;
			}
		}
		catch( InvocationTargetException ite ) {
			throw( ite );
		}
		catch( Exception e ) {
			throw( new InvocationTargetException( e ) );
		}
	
    }
    
    /**
     * Virtual variant for a byte result; the boxed value must be a Byte.
     */
    public byte byteVirtualCall( Long objID,
    						   String methodName, 
    						   Object typeNameArray, 
    						   Object argArray,
    						   boolean expectingThreadTrue,
    						   byte[] threadSpecificGlobalInfo )
		throws Exception {
	
	    try {
			Object object = ObjectRegistry.getObjectFromID( objID );
			
			Object[] typeArray = BinaryArgConverter.unwrapArrays( typeNameArray );
			Object[] args = BinaryArgConverter.unwrapArrays( argArray );
			Class cl = object.getClass();
			Class params[] = new Class[args.length];
		
			for( int i = 0; i < args.length; i++ ) {
				Object argType = typeArray[i];
				params[i] = getType( (String)argType );
			}
			
			Method method = getMethod( cl, methodName, params );
	
			if( isLoggingOn )
				logCall( "byteVirtualCall", cl, methodName, typeArray, args );

			try {
				Byte retVal = null;
				
				if( !method.isAccessible() )
					method.setAccessible( true );
	
				if( expectingThreadTrue ) {
					retVal = (Byte)threadTrueInvoker.invoke( method, object, args,threadSpecificGlobalInfo );
				}
				else {
					retVal = (Byte)method.invoke( object, args );

				}
				return( retVal.byteValue() );
			}
			catch( IllegalAccessException iae ) {
				throw iae;
			}
		}
		catch( InvocationTargetException ite ) {
			throw( ite );
		}
		catch( Exception e ) {
			throw( new InvocationTargetException( e ) );
		}
	
    }
    
    /**
     * Virtual variant for a boolean result. Unlike its siblings it unwraps the argument arrays
     * before fetching the object, so an unwrap failure is reported before any registry lookup.
     */
    public boolean booleanVirtualCall( Long objID,
    						   String methodName, 
    						   Object typeNameArray, 
    						   Object argArray,
    						   boolean expectingThreadTrue,
    						   byte[] threadSpecificGlobalInfo )
		throws Exception {
	
	    try {
			Object[] typeArray = BinaryArgConverter.unwrapArrays( typeNameArray );
			Object[] args = BinaryArgConverter.unwrapArrays( argArray );

			Object object = ObjectRegistry.getObjectFromID( objID );

			Class cl = object.getClass();
    
			Class params[] = new Class[args.length];
		
			for( int i = 0; i < args.length; i++ ) {
				Object argType = typeArray[i];
				params[i] = getType( (String)argType );
			}
			
			Method method = getMethod( cl, methodName, params );
	
			if( isLoggingOn )
				logCall( "booleanVirtualCall", cl, methodName, typeArray, args );
			try {
				Boolean retVal = null;
				
				if( !method.isAccessible() )
					method.setAccessible( true );
	
				if( expectingThreadTrue ) {
					retVal = (Boolean)threadTrueInvoker.invoke( method, object, args,threadSpecificGlobalInfo );
				}
				else {
					retVal = (Boolean)method.invoke( object, args );

				}
				return( retVal.booleanValue() );
			}
			catch( IllegalAccessException iae ) {
				throw iae;
			}
		}
		catch( InvocationTargetException ite ) {
			throw( ite );
		}
		catch( Exception e ) {
			throw( new InvocationTargetException( e ) );
		}
	
    }
    
     /**
      * Calls an instance method and returns its result as an Object for call() to register;
      * primitive results arrive boxed and void methods yield null.
      */
     public Object objectVirtualCall( Long objID,
    						   String methodName, 
    						   Object typeNameArray, 
    						   Object argArray,
    						   boolean expectingThreadTrue,
    						   byte[] threadSpecificGlobalInfo )
		throws Exception {
	
	    try {
			Object object = ObjectRegistry.getObjectFromID( objID );
			
			Object[] typeArray = BinaryArgConverter.unwrapArrays( typeNameArray );
			Object[] args = BinaryArgConverter.unwrapArrays( argArray );
			Class cl = object.getClass();
			Class params[] = new Class[args.length];
		
			for( int i = 0; i < args.length; i++ ) {
				Object argType = typeArray[i];
				params[i] = getType( (String)argType );
			}
			
			Method method = getMethod( cl, methodName, params );
	
			if( isLoggingOn )
				logCall( "objectVirtualCall", cl, methodName, typeArray, args );
				
			try {
				if( !method.isAccessible() )
					method.setAccessible( true );
	
				if( expectingThreadTrue )
					return( threadTrueInvoker.invoke( method, object, args, threadSpecificGlobalInfo ) );
				else
					return( method.invoke( object, args ) );
			}
			catch( IllegalAccessException iae ) {
				throw iae;
			}
		}
		catch( InvocationTargetException ite ) {
			throw( ite );
		}
		catch( Exception e ) {
			throw( new InvocationTargetException( e ) );
		}
	
    }
	
	
	/**
	 * Reads an int from a field of a registered object. The field is found on the object's runtime
	 * class or a superclass, made accessible, and read either directly or through
	 * ThreadTrueInvoker.
	 */
	public int getIntInstanceField(Long objID,
									 String fieldName,
									 boolean expectingThreadTrue,
    						   		 byte[] threadSpecificGlobalInfo)
				throws Exception {

		try {
			Object object = ObjectRegistry.getObjectFromID( objID );

			Class cl = object.getClass();

			// getField searches declared fields up the superclass chain, so private fields of
			// superclasses are reachable too.
			Field field = getField( cl, fieldName );

			if( isLoggingOn ) {
				logCall( "getIntInstanceField", cl, fieldName );
			}

			try {
				if( !field.isAccessible() ) {
					field.setAccessible( true );
			    }
				if( expectingThreadTrue ) {
					return( threadTrueInvoker.getInt( field, object,threadSpecificGlobalInfo ) ); 
				}
				else {
					// Field.getInt accepts byte, short, char and int fields by widening; a long,
					// float, double or boolean field throws IllegalArgumentException.
					return( field.getInt( object ) ); 
				}
			}
			catch( IllegalAccessException iae ) {
				throw( iae );
			}
		}
		catch( Exception e ) {
			// Unlike the method-call workers, the field workers have no separate
			// InvocationTargetException handler; every exception, whatever its type, is wrapped
			// here.
			throw( new InvocationTargetException( e ) ); 
		}
	}
	
	/**
	 * Short field read; Field.getShort widens only from byte or short fields.
	 */
	public short getShortInstanceField(Long objID,
									 String fieldName,
									 boolean expectingThreadTrue,
    						   		 byte[] threadSpecificGlobalInfo)
				throws Exception {

		try {
			Object object = ObjectRegistry.getObjectFromID( objID );

			Class cl = object.getClass();

			Field field = getField( cl, fieldName );

			if( isLoggingOn ) {
				logCall( "getShortInstanceField", cl, fieldName );
			}

			try {
				if( !field.isAccessible() ) {
					field.setAccessible( true );
			    }
				if( expectingThreadTrue ) {
					return( threadTrueInvoker.getShort( field, object,threadSpecificGlobalInfo ) ); 
				}
				else {
					return( field.getShort( object ) ); 
				}
			}
			catch( IllegalAccessException iae ) {
				throw( iae );
			}
		}
		catch( Exception e ) {
			throw( new InvocationTargetException( e ) ); 
		}
	}
	
		
	/**
	 * Long field read; Field.getLong widens from byte, short, char and int fields as well.
	 */
	public long getLongInstanceField(Long objID,
									 String fieldName,
									 boolean expectingThreadTrue,
    						   		 byte[] threadSpecificGlobalInfo)
				throws Exception {

		try {
			Object object = ObjectRegistry.getObjectFromID( objID );

			Class cl = object.getClass();

			Field field = getField( cl, fieldName );

			if( isLoggingOn ) {
				logCall( "getLongInstanceField", cl, fieldName );
			}

			try {
				if( !field.isAccessible() ) {
					field.setAccessible( true );
			    }
				if( expectingThreadTrue ) {
					return( threadTrueInvoker.getLong( field, object,threadSpecificGlobalInfo ) ); 
				}
				else {
					return( field.getLong( object ) ); 
				}
			}
			catch( IllegalAccessException iae ) {
				throw( iae );
			}
		}
		catch( Exception e ) {
			throw( new InvocationTargetException( e ) ); 
		}
	}

	
	/**
	 * Float field read; Field.getFloat also accepts integral and char fields by widening.
	 */
	public float getFloatInstanceField(Long objID,
									 String fieldName,
									 boolean expectingThreadTrue,
    						   		 byte[] threadSpecificGlobalInfo)
				throws Exception {

		try {
			Object object = ObjectRegistry.getObjectFromID( objID );

			Class cl = object.getClass();

			Field field = getField( cl, fieldName );

			if( isLoggingOn ) {
				logCall( "getFloatInstanceField", cl, fieldName );
			}

			try {
				if( !field.isAccessible() ) {
					field.setAccessible( true );
			    }
				if( expectingThreadTrue ) {
					return( threadTrueInvoker.getFloat( field, object,threadSpecificGlobalInfo ) ); 
				}					
				else {
					return( field.getFloat( object ) ); 
				}
			}
			catch( IllegalAccessException iae ) {
				throw( iae );
			}
		}
		catch( Exception e ) {
			throw( new InvocationTargetException( e ) ); 
		}
	}


	

	/**
	 * Double field read; Field.getDouble accepts every numeric and char field by widening.
	 */
	public double getDoubleInstanceField(Long objID,
									 String fieldName,
									 boolean expectingThreadTrue,
    						   		 byte[] threadSpecificGlobalInfo)
				throws Exception {

		try {
			Object object = ObjectRegistry.getObjectFromID( objID );

			Class cl = object.getClass();

			Field field = getField( cl, fieldName );

			if( isLoggingOn ) {
				logCall( "getDoubleInstanceField", cl, fieldName );
			}

			try {
				if( !field.isAccessible() ) {
					field.setAccessible( true );
			    }
				if( expectingThreadTrue ) {
					return( threadTrueInvoker.getDouble( field, object,threadSpecificGlobalInfo ) ); 
				}
				else {	
					return( field.getDouble( object ) ); 
				}
			}
			catch( IllegalAccessException iae ) {
				throw( iae );
			}
		}
		catch( Exception e ) {
			throw( new InvocationTargetException( e ) ); 
		}
	}

	
	/**
	 * Char field read; Field.getChar accepts only char fields.
	 */
	public char getCharInstanceField(Long objID,
									 String fieldName,
									 boolean expectingThreadTrue,
    						   		 byte[] threadSpecificGlobalInfo)
				throws Exception {

		try {
			Object object = ObjectRegistry.getObjectFromID( objID );

			Class cl = object.getClass();

			Field field = getField( cl, fieldName );

			if( isLoggingOn ) {
				logCall( "getCharInstanceField", cl, fieldName );
			}

			try {
				if( !field.isAccessible() ) {
					field.setAccessible( true );
			    }
				if( expectingThreadTrue ) {	
					return( threadTrueInvoker.getChar( field, object,threadSpecificGlobalInfo ) ); 
				}
				else {
					return( field.getChar( object ) ); 
				}
			}
			catch( IllegalAccessException iae ) {
				throw( iae );
			}
		}
		catch( Exception e ) {
			throw( new InvocationTargetException( e ) ); 
		}
	}
	
	
	/**
	 * Byte field read; Field.getByte accepts only byte fields.
	 */
	public byte getByteInstanceField(Long objID,
									 String fieldName,
									 boolean expectingThreadTrue,
    						   		 byte[] threadSpecificGlobalInfo)
				throws Exception {

		try {
			Object object = ObjectRegistry.getObjectFromID( objID );

			Class cl = object.getClass();

			Field field = getField( cl, fieldName );

			if( isLoggingOn ) {
				logCall( "getByteInstanceField", cl, fieldName );
			}

			try {
				if( !field.isAccessible() ) {
					field.setAccessible( true );
			    }
				
				if( expectingThreadTrue ) {
					return( threadTrueInvoker.getByte( field, object,threadSpecificGlobalInfo ) ); 
				}
				else {	
					return( field.getByte( object ) ); 
				}
			}
			catch( IllegalAccessException iae ) {
				throw( iae );
			}
		}
		catch( Exception e ) {
			throw( new InvocationTargetException( e ) ); 
		}
	}
	
	/**
	 * Boolean field read; Field.getBoolean accepts only boolean fields.
	 */
	public boolean getBooleanInstanceField(Long objID,
									 String fieldName,
									 boolean expectingThreadTrue,
    						   		 byte[] threadSpecificGlobalInfo)
				throws Exception {

		try {
			Object object = ObjectRegistry.getObjectFromID( objID );

			Class cl = object.getClass();

			Field field = getField( cl, fieldName );

			if( isLoggingOn ) {
				logCall( "getBooleanInstanceField", cl, fieldName );
			}

			try {
				if( !field.isAccessible() ) {
					field.setAccessible( true );
			    }
				if( expectingThreadTrue ) {
					return( threadTrueInvoker.getBoolean( field, object, threadSpecificGlobalInfo ) ); 
				}
				else {
					return( field.getBoolean( object ) ); 
				}
			}
			catch( IllegalAccessException iae ) {
				throw( iae );
			}
		}
		catch( Exception e ) {
			throw( new InvocationTargetException( e ) ); 
		}
	}
	
	
	
	/**
	 * Reads a field of any type from a registered object and returns it as an Object; the returned
	 * value is registered by call().
	 */
	public Object getObjectInstanceField(Long objID,
									 String fieldName,	
									 String className,
									 boolean expectingThreadTrue,
    						   		 byte[] threadSpecificGlobalInfo)
				throws Exception {


		try {
			Object object = ObjectRegistry.getObjectFromID( objID );

			Class cl = object.getClass();

			Field field = getField( cl, fieldName );

			if( isLoggingOn ) {
				logCall( "getObjectInstanceField", cl, fieldName );
			}

			try {
				if( !field.isAccessible() ) {
					field.setAccessible( true );
			    }
				
				if( expectingThreadTrue ) {
					Object retType = threadTrueInvoker.get( field, object, threadSpecificGlobalInfo );
					return( retType );
				}
				else {	
					// For a primitive field Field.get returns the value boxed, so an int field
					// holding 5 comes back as Integer 5.
					Object retType = field.get( object ) ;	
					return( retType );
				}
			}
			catch( IllegalAccessException iae ) {
				throw( iae );
			}
		}
		catch( Exception e ) {
			throw( new InvocationTargetException( e ) ); 
		}
	}



    /**
     * Writes an int into a field of a registered object. The object is fetched and the value
     * unboxed before the field lookup, so an unknown ID or a null value fails first.
     */
    public void setIntInstanceField( Long objID,
										 String fieldName,
										 Integer val,
										 boolean expectingThreadTrue,
    						   	   	 byte[] threadSpecificGlobalInfo)
			throws Exception {

		try {
			Object object = ObjectRegistry.getObjectFromID( objID );

			// A null val throws NullPointerException here, which the outer handler wraps.
			int value = val.intValue();

			Class cl = object.getClass();

			Field field = getField( cl, fieldName );

			if( isLoggingOn ) {
				logCall( "setIntInstanceField", cl, fieldName, val );
			}

			try {

		
				if( !field.isAccessible() ) {
					field.setAccessible( true );
				}
				if( expectingThreadTrue ) {
					threadTrueInvoker.setInt( field, object, value, threadSpecificGlobalInfo );
				}
				else {
					
					// Field.setInt widens into long, float and double fields too, so writing 3 to
					// a long field stores 3L; a byte, short or char field rejects it with
					// IllegalArgumentException.
					field.setInt( object, value );
				}
			}
			catch( IllegalAccessException iae ) {
				throw( iae );
			}
		}
		catch( Exception e ) {
			throw( new InvocationTargetException( e ) );
		}
	}
	
	/**
	 * Short field write; Field.setShort also widens into int, long, float and double fields.
	 */
	public void setShortInstanceField( Long objID,
										 String fieldName,
										 Short val,
										 boolean expectingThreadTrue,
    						   	   	 byte[] threadSpecificGlobalInfo)
			throws Exception {

		try {
			Object object = ObjectRegistry.getObjectFromID( objID );

			short value = val.shortValue();

			Class cl = object.getClass();

			Field field = getField( cl, fieldName );

			if( isLoggingOn ) {
				logCall( "setShortInstanceField", cl, fieldName, val );
			}

			try {
				if( !field.isAccessible() ) {
					field.setAccessible( true );
				}
				if( expectingThreadTrue ) {
					threadTrueInvoker.setShort( field, object, value, threadSpecificGlobalInfo );
				}
		
				else {
					field.setShort( object, value );
				}
			}
			catch( IllegalAccessException iae ) {
				throw( iae );
			}
		}
		catch( Exception e ) {
			throw( new InvocationTargetException( e ) );
		}
	}
	
	
	/**
	 * Long field write; Field.setLong widens only into float and double fields besides long.
	 */
	public void setLongInstanceField( Long objID,
										 String fieldName,
										 Long val,
										 boolean expectingThreadTrue,
    						   	   	 byte[] threadSpecificGlobalInfo)
			throws Exception {

		try {
			Object object = ObjectRegistry.getObjectFromID( objID );

			long value = val.longValue();

			Class cl = object.getClass();

			Field field = getField( cl, fieldName );

			if( isLoggingOn ) {
				logCall( "setLongInstanceField", cl, fieldName, val );
			}

			try {
				if( !field.isAccessible() ) {
					field.setAccessible( true );
				}
				if( expectingThreadTrue ) {
					threadTrueInvoker.setLong( field, object, value, threadSpecificGlobalInfo );
				}
				else {
					field.setLong( object, value );
				}

			}
			catch( IllegalAccessException iae ) {
				throw( iae );
			}
		}
		catch( Exception e ) {
			throw( new InvocationTargetException( e ) );
		}
	}
	
	/**
	 * Float field write; Field.setFloat widens only into double fields besides float.
	 */
	public void setFloatInstanceField( Long objID,
										 String fieldName,
										 Float val,
										 boolean expectingThreadTrue,
    						   	   	 byte[] threadSpecificGlobalInfo)
			throws Exception {

		try {
			Object object = ObjectRegistry.getObjectFromID( objID );

			float value = val.floatValue();

			Class cl = object.getClass();

			Field field = getField( cl, fieldName );

			if( isLoggingOn ) {
				logCall( "setFloatInstanceField", cl, fieldName, val );
			}

			try {
				if( !field.isAccessible() ) {
					field.setAccessible( true );
				}
				if( expectingThreadTrue ) {
					threadTrueInvoker.setFloat( field, object, value, threadSpecificGlobalInfo );
				}
				else {
					field.setFloat( object, value );
				}
			}
			catch( IllegalAccessException iae ) {
				throw( iae );
			}
		}
		catch( Exception e ) {
			throw( new InvocationTargetException( e ) );
		}
	}
	
	/**
	 * Double field write; Field.setDouble accepts only double fields.
	 */
	public void setDoubleInstanceField( Long objID,
										 String fieldName,
										 Double val,
										 boolean expectingThreadTrue,
    						   	   	 byte[] threadSpecificGlobalInfo)
			throws Exception { 

		try {
			Object object = ObjectRegistry.getObjectFromID( objID );

			double value = val.doubleValue();

			Class cl = object.getClass();

			Field field = getField( cl, fieldName );

			if( isLoggingOn ) {
				logCall( "setDoubleInstanceField", cl, fieldName, val );
			}

			try {
				if( !field.isAccessible() ) {
					field.setAccessible( true );
				}
				if( expectingThreadTrue ) {
					threadTrueInvoker.setDouble( field, object, value, threadSpecificGlobalInfo );
				}
				else {
					field.setDouble( object, value );
				}
			}
			catch( IllegalAccessException iae ) {
				throw( iae );
			}
		}
		catch( Exception e ) {
			throw( new InvocationTargetException( e ) );
		}
	}
	
	/**
	 * Char field write; Field.setChar also widens into int, long, float and double fields.
	 */
	public void setCharInstanceField( Long objID,
										 String fieldName,
										 Character val,
										 boolean expectingThreadTrue,
    						   	   	 byte[] threadSpecificGlobalInfo)
			throws Exception {

		try {
			Object object = ObjectRegistry.getObjectFromID( objID );

			char value = val.charValue();

			Class cl = object.getClass();

			Field field = getField( cl, fieldName );

			if( isLoggingOn ) {
				logCall( "setCharInstanceField", cl, fieldName, val );
			}

			try {
				if( !field.isAccessible() ) {
					field.setAccessible( true );
				}
				if( expectingThreadTrue ) {
					threadTrueInvoker.setChar( field, object, value, threadSpecificGlobalInfo );
				}
				else {
					field.setChar( object, value );
				}
			}
			catch( IllegalAccessException iae ) {
				throw( iae );
			}
		}
		catch( Exception e ) {
			throw( new InvocationTargetException( e ) );
		}

	}
	
	/**
	 * Byte field write; Field.setByte widens into short, int, long, float and double fields.
	 */
	public void setByteInstanceField( Long objID,
										 String fieldName,
										 Byte val,
										 boolean expectingThreadTrue,
    						   	   	 byte[] threadSpecificGlobalInfo)
			throws Exception {

		try {
			Object object = ObjectRegistry.getObjectFromID( objID );

			byte value = val.byteValue();

			Class cl = object.getClass();

			Field field = getField( cl, fieldName );

			if( isLoggingOn ) {
				logCall( "setByteInstanceField", cl, fieldName, val );
			}

			try {
				if( !field.isAccessible() ) {
					field.setAccessible( true );
				}
				if( expectingThreadTrue ) {
					threadTrueInvoker.setByte( field, object, value, threadSpecificGlobalInfo );
				}
				else {
					field.setByte( object, value );
				}
			}
			catch( IllegalAccessException iae ) {
				throw( iae );
			}
		}
		catch( Exception e ) {
			throw( new InvocationTargetException( e ) );
		}

	}
	
	/**
	 * Boolean field write; Field.setBoolean accepts only boolean fields.
	 */
	public void setBooleanInstanceField( Long objID,
										 String fieldName,
										 Boolean val,
										 boolean expectingThreadTrue,
    						   	   	 byte[] threadSpecificGlobalInfo)
			throws Exception {

		try {
			Object object = ObjectRegistry.getObjectFromID( objID );

			boolean value = val.booleanValue();

			Class cl = object.getClass();

			Field field = getField( cl, fieldName );

			if( isLoggingOn ) {
				logCall( "setBooleanInstanceField", cl, fieldName, val );
			}

			try {
				if( !field.isAccessible() ) {
					field.setAccessible( true );
				}
				if( expectingThreadTrue ) {
					threadTrueInvoker.setBoolean( field, object, value, threadSpecificGlobalInfo );
				}
				else {
					field.setBoolean( object, value );
				}
			}
			catch( IllegalAccessException iae ) {
				throw( iae );
			}
		}
		catch( Exception e ) {
			throw( new InvocationTargetException( e ) );
		}

	}
	
	
	
	/**
	 * Writes any value into a field of a registered object; val is passed straight through, so it
	 * may be null for a reference field.
	 */
	public void setObjectInstanceField( Long objID,
										 String fieldName,
										 Object val,
										 boolean expectingThreadTrue,
    						   	   	 byte[] threadSpecificGlobalInfo)
			throws Exception {

		try {
			Object object = ObjectRegistry.getObjectFromID( objID );

			Class cl = object.getClass();

			Field field = getField( cl, fieldName );

			if( isLoggingOn ) {
				logCall( "setObjectInstanceField", cl, fieldName, val );
			}
			
			try {
				if( !field.isAccessible() ) {
					field.setAccessible( true );
				}
				if( expectingThreadTrue ) {
					threadTrueInvoker.set( field, object, val, threadSpecificGlobalInfo );
				}
				else {
					// For a primitive field Field.set unwraps the value and applies widening, so
					// an Integer 4 stored into a long field becomes 4L; a null or non-convertible
					// value throws IllegalArgumentException.
					field.set( object, val );

				}

			}
			catch( IllegalAccessException iae ) {
				throw( iae );
			}
		}
		catch( Exception e ) {
			throw( new InvocationTargetException( e ) );
		}

	}
	
	
	
	
	/**
	 * Reads an int from a static field of a class named by string, found on that class or a
	 * superclass.
	 */
	public int getIntStaticField(String className,
							  String fieldName,
							  boolean expectingThreadTrue,
							  byte[] threadSpecificGlobalInfo)
				throws Exception {
		
		try {
			Class cl = ClassRegistry.getClass(className, getClass().getClassLoader());

			Field field = getField( cl, fieldName );
			
			if( isLoggingOn ) {
				logCall( "getIntStaticField", cl, fieldName );
			}
			 
			try {
				if( !field.isAccessible() ) {
					field.setAccessible( true );
				}
				if( expectingThreadTrue ) {
					return( threadTrueInvoker.getInt( field, null, threadSpecificGlobalInfo ) );
				}
				else{
					// The receiver is ignored for static fields; if the named field is an instance
					// field, the null receiver makes Field.getInt throw NullPointerException,
					// which is then wrapped.
					return( field.getInt( null ) );
				}
			}
			catch( IllegalAccessException iae ) {
				throw( iae );
			}
		}
		catch( Exception e ) {
			throw( new InvocationTargetException( e ) ); 
		}
	}
	
	/**
	 * Static short read with the same widening rules as getShortInstanceField.
	 */
	public short getShortStaticField(String className,
							  String fieldName,
							  boolean expectingThreadTrue,
							  byte[] threadSpecificGlobalInfo)
				throws Exception {
		
		try {
			Class cl = ClassRegistry.getClass(className, getClass().getClassLoader());

			Field field = getField( cl, fieldName );
			
			if( isLoggingOn ) {
				logCall( "getShortStaticField", cl, fieldName );
			}
			 
			try {
				if( !field.isAccessible() ) {
					field.setAccessible( true );
				}
				if( expectingThreadTrue ) {
					return( threadTrueInvoker.getShort( field, null, threadSpecificGlobalInfo ) );
				}
				else {
					return( field.getShort( null ) );
				}
				
				
			}
			catch( IllegalAccessException iae ) {
				throw( iae );
			}
		}
		catch( Exception e ) {
			throw( new InvocationTargetException( e ) ); 
		}
	}
	
	
	/**
	 * Static long read with the same widening rules as getLongInstanceField.
	 */
	public long getLongStaticField(String className,
							  String fieldName,
							  boolean expectingThreadTrue,
							  byte[] threadSpecificGlobalInfo)
				throws Exception {
		
		try {
			Class cl = ClassRegistry.getClass(className, getClass().getClassLoader());

			Field field = getField( cl, fieldName );
			
			if( isLoggingOn ) {
				logCall( "getLongStaticField", cl, fieldName );
			}
			 
			try {
				if( !field.isAccessible() ) {
					field.setAccessible( true );
				}
				if( expectingThreadTrue ) {
					return( threadTrueInvoker.getLong( field, null, threadSpecificGlobalInfo ) );
				}
				else {
					return( field.getLong( null ) );
				}
				
			}
			catch( IllegalAccessException iae ) {
				throw( iae );
			}
		}
		catch( Exception e ) {
			throw( new InvocationTargetException( e ) ); 
		}
	}
	
	/**
	 * Static float read with the same widening rules as getFloatInstanceField.
	 */
	public float getFloatStaticField(String className,
							  String fieldName,
							  boolean expectingThreadTrue,
							  byte[] threadSpecificGlobalInfo)
				throws Exception {
		
		try {
			Class cl = ClassRegistry.getClass(className, getClass().getClassLoader());

			Field field = getField( cl, fieldName );
			
			if( isLoggingOn ) {
				logCall( "getFloatStaticField", cl, fieldName );
			}
			 
			try {
				if( !field.isAccessible() ) {
					field.setAccessible( true );
				}
				if( expectingThreadTrue ) {
					return( threadTrueInvoker.getFloat( field, null, threadSpecificGlobalInfo ) );
				}
				else {
					return( field.getFloat( null ) );
				}
			}
			catch( IllegalAccessException iae ) {
				throw( iae );
			}
		}
		catch( Exception e ) {
			throw( new InvocationTargetException( e ) ); 
		}
	}
	
	/**
	 * Static double read with the same widening rules as getDoubleInstanceField.
	 */
	public double getDoubleStaticField(String className,
							  String fieldName,
							  boolean expectingThreadTrue,
							  byte[] threadSpecificGlobalInfo)
				throws Exception {
		
		try {
			Class cl = ClassRegistry.getClass(className, getClass().getClassLoader());

			Field field = getField( cl, fieldName );
			
			if( isLoggingOn ) {
				logCall( "getDoubleStaticField", cl, fieldName );
			}
			 
			try {
				if( !field.isAccessible() ) {
					field.setAccessible( true );
				}
				if( expectingThreadTrue ) {
					return( threadTrueInvoker.getDouble( field, null, threadSpecificGlobalInfo ) );
				}
				else {
					return( field.getDouble( null ) );
				}
			}
			catch( IllegalAccessException iae ) {
				throw( iae );
			}
		}
		catch( Exception e ) {
			throw( new InvocationTargetException( e ) ); 
		}
	}
	
	/**
	 * Static char read; only char fields are accepted.
	 */
	public char getCharStaticField(String className,
							  String fieldName,
							  boolean expectingThreadTrue,
							  byte[] threadSpecificGlobalInfo)
				throws Exception {
		
		try {
			Class cl = ClassRegistry.getClass(className, getClass().getClassLoader());

			Field field = getField( cl, fieldName );
			
			if( isLoggingOn ) {
				logCall( "getCharStaticField", cl, fieldName );
			}
			 
			try {
				if( !field.isAccessible() ) {
					field.setAccessible( true );
				}
				if( expectingThreadTrue ) {
					return( threadTrueInvoker.getChar( field, null, threadSpecificGlobalInfo ) );
				}
				else {
					return( field.getChar( null ) );
				}
			}
			catch( IllegalAccessException iae ) {
				throw( iae );
			}
		}
		catch( Exception e ) {
			throw( new InvocationTargetException( e ) ); 
		}
	}
	
	/**
	 * Static byte read; only byte fields are accepted.
	 */
	public byte getByteStaticField(String className,
							  String fieldName,
							  boolean expectingThreadTrue,
							  byte[] threadSpecificGlobalInfo)
				throws Exception {
		
		try {
			Class cl = ClassRegistry.getClass(className, getClass().getClassLoader());

			Field field = getField( cl, fieldName );
			
			if( isLoggingOn ) {
				logCall( "getByteStaticField", cl, fieldName );
			}
			 
			try {
				if( !field.isAccessible() ) {
					field.setAccessible( true );
   				}
				
				if( expectingThreadTrue ) {
					return( threadTrueInvoker.getByte( field, null, threadSpecificGlobalInfo ) );
				}
				else {
					return( field.getByte( null ) );
				}
	
			}
			catch( IllegalAccessException iae ) {
				throw( iae );
			}
		}
		catch( Exception e ) {
			throw( new InvocationTargetException( e ) ); 
		}
	}
	
	/**
	 * Static boolean read; only boolean fields are accepted.
	 */
	public boolean getBooleanStaticField(String className,
							  String fieldName,
							  boolean expectingThreadTrue,
							  byte[] threadSpecificGlobalInfo)
				throws Exception {
		
		try {
			Class cl = ClassRegistry.getClass(className, getClass().getClassLoader());

			Field field = getField( cl, fieldName );
			
			if( isLoggingOn ) {
				logCall( "getBooleanStaticField", cl, fieldName );
			}
			 
			try {
				if( !field.isAccessible() ) {
					field.setAccessible( true );
				}
				if( expectingThreadTrue ) {
					return( threadTrueInvoker.getBoolean( field, null, threadSpecificGlobalInfo ) );
				}
				else {
					return( field.getBoolean( null ) );
				}

			}
			catch( IllegalAccessException iae ) {
				throw( iae );
			}
		}
		catch( Exception e ) {
			throw( new InvocationTargetException( e ) ); 
		}
	}
	
	
	/**
	 * Reads a static field of any type and returns it, boxed if primitive, for call() to register.
	 */
	public Object getObjectStaticField(String className,
							  String fieldName,
							  String sig,
							  boolean expectingThreadTrue,
							  byte[] threadSpecificGlobalInfo)
				throws Exception {
		
		try {
			Class cl = ClassRegistry.getClass(className, getClass().getClassLoader());

			Field field = getField( cl, fieldName );

			if( isLoggingOn ) {
				logCall( "getObjectStaticField", cl, fieldName );
			}
		 
			try {
				if( !field.isAccessible() ) {
					field.setAccessible( true );
				}
				
				if( expectingThreadTrue ) {
					Object retType = threadTrueInvoker.get( field, null, threadSpecificGlobalInfo ) ;
					return( retType );
				}
				else {	
					Object retType = field.get( null ) ;
					return( retType ); 
				}		
			}
			catch( IllegalAccessException iae ) {
				throw( iae );
			}
		}
		catch( Exception e ) {
			throw( new InvocationTargetException( e ) ); 
		}
	}

	
	
	
	/**
	 * Writes an int into a static field. The value is unboxed before the class is even resolved,
	 * so a null value fails first.
	 */
	public void setIntStaticField(String className,
							  String fieldName,
							  Integer val,
							  boolean expectingThreadTrue,
							  byte[] threadSpecificGlobalInfo)
				throws Exception {
			
		try {
			int value = val.intValue();

			Class cl = ClassRegistry.getClass(className, getClass().getClassLoader());

			Field field = getField( cl, fieldName);

			if( isLoggingOn ) {
				logCall( "setIntStaticField", cl, fieldName, val );
			}
		
			try {
				if( !field.isAccessible() ) {
					field.setAccessible( true );
				}
				// Field.setInt on a static final field throws IllegalAccessException even after
				// setAccessible(true); the inner handler rethrows it and the outer one wraps it.
				if( expectingThreadTrue ) {
					threadTrueInvoker.setInt( field, null, value, threadSpecificGlobalInfo ); 
				}
				else
					field.setInt( null, value );
			}
			catch( IllegalAccessException iae ) {
				throw( iae );
			}
		}
		catch( Exception e ) {
			throw( new InvocationTargetException( e ) ); 
		}
	}

	/**
	 * Static short write with the same widening rules as setShortInstanceField.
	 */
	public void setShortStaticField(String className,
							  String fieldName,
							  Short val,
							  boolean expectingThreadTrue,
							  byte[] threadSpecificGlobalInfo)
				throws Exception {
			
		try {
			short value = val.shortValue();

			Class cl = ClassRegistry.getClass(className, getClass().getClassLoader());

			Field field = getField( cl, fieldName);

			if( isLoggingOn ) {
				logCall( "setShortStaticField", cl, fieldName, val );
			}
		
			try {
				if( !field.isAccessible() ) {
					field.setAccessible( true );
				}
				if( expectingThreadTrue ) {
					threadTrueInvoker.setShort( field, null, value, threadSpecificGlobalInfo ); 
				}
			
				else
					field.setShort( null, value );
			}
			catch( IllegalAccessException iae ) {
				throw( iae );
			}
		}
		catch( Exception e ) {
			throw( new InvocationTargetException( e ) ); 
		}
	}
	
	
	/**
	 * Static long write with the same widening rules as setLongInstanceField.
	 */
	public void setLongStaticField(String className,
							  String fieldName,
							  Long val,
							  boolean expectingThreadTrue,
							  byte[] threadSpecificGlobalInfo)
				throws Exception {
			
		try {
			long value = val.longValue();

			Class cl = ClassRegistry.getClass(className, getClass().getClassLoader());

			Field field = getField( cl, fieldName);

			if( isLoggingOn ) {
				logCall( "setLongStaticField", cl, fieldName, val );
			}
		
			try {
				if( !field.isAccessible() ) {
					field.setAccessible( true );
				}
				if( expectingThreadTrue ) {
					threadTrueInvoker.setLong( field, null, value, threadSpecificGlobalInfo ); 
				}
				else
					field.setLong( null, value );
			}
			catch( IllegalAccessException iae ) {
				throw( iae );
			}
		}
		catch( Exception e ) {
			throw( new InvocationTargetException( e ) ); 
		}
	}
	
	/**
	 * Static float write with the same widening rules as setFloatInstanceField.
	 */
	public void setFloatStaticField(String className,
							  String fieldName,
							  Float val,
							  boolean expectingThreadTrue,
							  byte[] threadSpecificGlobalInfo)
				throws Exception {
			
		try {
			float value = val.floatValue();

			Class cl = ClassRegistry.getClass(className, getClass().getClassLoader());

			Field field = getField( cl, fieldName);

			if( isLoggingOn ) {
				logCall( "setFloatStaticField", cl, fieldName, val );
			}
		
			try {
				if( !field.isAccessible() ) {
					field.setAccessible( true );
				}
				if( expectingThreadTrue ) {
					threadTrueInvoker.setFloat( field, null, value, threadSpecificGlobalInfo ); 
				}
				else
					field.setFloat( null, value );
			}
			catch( IllegalAccessException iae ) {
				throw( iae );
			}
		}
		catch( Exception e ) {
			throw( new InvocationTargetException( e ) ); 
		}
	}
	
	/**
	 * Static double write; only double fields are accepted.
	 */
	public void setDoubleStaticField(String className,
							  String fieldName,
							  Double val,
							  boolean expectingThreadTrue,
							  byte[] threadSpecificGlobalInfo)
				throws Exception {
			
		try {
			double value = val.doubleValue();

			Class cl = ClassRegistry.getClass(className, getClass().getClassLoader());

			Field field = getField( cl, fieldName);

			if( isLoggingOn ) {
				logCall( "setDoubleStaticField", cl, fieldName, val );
			}
		
			try {
				if( !field.isAccessible() ) {
					field.setAccessible( true );
				}
				if( expectingThreadTrue ) {
					threadTrueInvoker.setDouble( field, null, value, threadSpecificGlobalInfo ); 
				}
				else
					field.setDouble( null, value );
			}
			catch( IllegalAccessException iae ) {
				throw( iae );
			}
		}
		catch( Exception e ) {
			throw( new InvocationTargetException( e ) ); 
		}
	}
	
	/**
	 * Static char write with the same widening rules as setCharInstanceField.
	 */
	public void setCharStaticField(String className,
							  String fieldName,
							  Character val,
							  boolean expectingThreadTrue,
							  byte[] threadSpecificGlobalInfo)
				throws Exception {
			
		try {
			char value = val.charValue();

			Class cl = ClassRegistry.getClass(className, getClass().getClassLoader());

			Field field = getField( cl, fieldName);

			if( isLoggingOn ) {
				logCall( "setCharStaticField", cl, fieldName, val );
			}
		
			try {
				if( !field.isAccessible() ) {
					field.setAccessible( true );
				}
				if( expectingThreadTrue ) {
					threadTrueInvoker.setChar( field, null, value, threadSpecificGlobalInfo ); 
				}
				else
					field.setChar( null, value );
			}
			catch( IllegalAccessException iae ) {
				throw( iae );
			}
		}
		catch( Exception e ) {
			throw( new InvocationTargetException( e ) ); 
		}
	}
	
	/**
	 * Static byte write with the same widening rules as setByteInstanceField.
	 */
	public void setByteStaticField(String className,
							  String fieldName,
							  Byte val,
							  boolean expectingThreadTrue,
							  byte[] threadSpecificGlobalInfo)
				throws Exception {
			
		try {
			byte value = val.byteValue();

			Class cl = ClassRegistry.getClass(className, getClass().getClassLoader());

			Field field = getField( cl, fieldName);

			if( isLoggingOn ) {
				logCall( "setByteStaticField", cl, fieldName, val );
			}
		
			try {
				if( !field.isAccessible() ) {
					field.setAccessible( true );
				}
				if( expectingThreadTrue ) {
					threadTrueInvoker.setByte( field, null, value, threadSpecificGlobalInfo ); 
				}
				else
					field.setByte( null, value );
			}
			catch( IllegalAccessException iae ) {
				throw( iae );
			}
		}
		catch( Exception e ) {
			throw( new InvocationTargetException( e ) ); 
		}
	}
	
	/**
	 * Static boolean write; only boolean fields are accepted.
	 */
	public void setBooleanStaticField(String className,
							  String fieldName,
							  Boolean val,
							  boolean expectingThreadTrue,
							  byte[] threadSpecificGlobalInfo)
				throws Exception {
			
		try {
			boolean value = val.booleanValue();

			Class cl = ClassRegistry.getClass(className, getClass().getClassLoader());

			Field field = getField( cl, fieldName);

			if( isLoggingOn ) {
				logCall( "setBooleanStaticField", cl, fieldName, val );
			}
		
			try {
				if( !field.isAccessible() ) {
					field.setAccessible( true );
				}
				if( expectingThreadTrue ) {
					threadTrueInvoker.setBoolean( field, null, value, threadSpecificGlobalInfo ); 
				}
				else
					field.setBoolean( null, value );
			}
			catch( IllegalAccessException iae ) {
				throw( iae );
			}
		}
		catch( Exception e ) {
			throw( new InvocationTargetException( e ) ); 
		}
	}
	
	/**
	 * Writes any value, or null, into a static field, with Field.set unwrapping and widening for
	 * primitive fields.
	 */
	public void setObjectStaticField(String className,
							  String fieldName,
							  Object val,
							  boolean expectingThreadTrue,
							  byte[] threadSpecificGlobalInfo)
				throws Exception {
			
		try {
		
			Class cl = ClassRegistry.getClass(className, getClass().getClassLoader());

			Field field = getField( cl, fieldName);

			if( isLoggingOn ) {
				logCall( "setObjectStaticField", cl, fieldName, val );
			}
		
			try {
				if( !field.isAccessible() ) {
					field.setAccessible( true );
				}
				if( expectingThreadTrue ) {
					threadTrueInvoker.set( field, null, val, threadSpecificGlobalInfo ); 
				}
				else
					field.set( null, val );
			}
			catch( IllegalAccessException iae ) {
				throw( iae );
			}
		}
		catch( Exception e ) {
			throw( new InvocationTargetException( e ) ); 
		}
	}
	
	



	/**
	 * Hands the ID to ObjectRegistry.unregisterObject; exceptions from the registry propagate
	 * unwrapped, unlike the call and field workers.
	 */
	public void release( Long objID ) throws Exception {
		if( isLoggingOn )
			logCall( "release", objID );
		ObjectRegistry.unregisterObject( objID );
	}



	/**
	 * Increments the registry count for the ID through addReferenceCount; it pairs with release,
	 * which calls unregisterObject.
	 */
	public void addReference( Long objID ) throws Exception {
		if( isLoggingOn )
			logCall( "addReference", objID );
		ObjectRegistry.addReferenceCount( objID );
	}



	/**
	 * Turns a registered object into a JNBValueObject and gives up the registry entry in the same
	 * step.
	 */
	public JNBValueObject getValue( Long objID, Boolean isJavaBean ) throws Exception {
		if( isLoggingOn )
			logCall( "getValue", objID );
		// The object must be fetched before unregisterObject is called for the ID; reversing the
		// two lines would look the ID up after its entry had been dropped.
		Object object = ObjectRegistry.getObjectFromID( objID );
		ObjectRegistry.unregisterObject( objID );
		// A null isJavaBean throws NullPointerException here, after the ID has already been
		// unregistered.
		boolean isBean = isJavaBean.booleanValue();
		return( new JNBValueObject( object, isBean ) );
	}


	/**
	 * Converts several registered objects into value objects, unregistering each ID as it goes,
	 * and returns them in input order.
	 */
	public JNBValueObject[] getValueArray( Long[] objIDs, Boolean isJavaBean ) throws Exception {
		JNBValueObject[] retVals = new JNBValueObject[ objIDs.length ];
		// Only the first element's runtime class is passed to ClassRegistry.addByValueClass; later
		// elements, even of other classes, are only wrapped. An empty ID array returns an empty
		// result and registers no class.
		boolean unmarshallingClassInfo = true;
		boolean isBean = isJavaBean.booleanValue();
		for( int i=0; i<objIDs.length; i++ ) {
			Object object = ObjectRegistry.getObjectFromID( objIDs[i] );
			ObjectRegistry.unregisterObject( objIDs[i] );
			if( unmarshallingClassInfo ) {
				ClassRegistry.addByValueClass( object.getClass(), isBean );
				unmarshallingClassInfo = false;
			}
			retVals[i] = new JNBValueObject( object, isBean );
		}		
		return( retVals );
	}

	
	
	/**
	 * Finds a method by name and exact parameter types on cl or its supertypes. For a non-public
	 * class it first looks for a public interface that declares a matching public method, so the
	 * returned Method belongs to an accessible type; for example an instance of a private Runnable
	 * implementation resolves "run" with no parameters to Runnable.run. Failing that, it searches
	 * superinterfaces for an interface or the superclass chain for a class, and on Java 8 and
	 * later finally an implemented interface's default method.
	 */
	private Method getMethod( Class cl, String methName, Class[] params )
		throws NoSuchMethodException {
		
    	// Recursion up the superclass chain ends here: Object.getSuperclass() is null, and that
    	// null turns into NoSuchMethodException for the caller's catch.
    	if( cl == null )
			throw( new NoSuchMethodException(methName) );

		try {
			// When an interface is chosen, cl is reassigned, so the getDeclaredMethod call and the
			// catch below both work on the interface rather than the original class.
			if( !Modifier.isPublic( cl.getModifiers() ) ) {
				Class publicInterfaceClass = getInterface( cl, methName, params );
				if( publicInterfaceClass != null ) {
					cl = publicInterfaceClass;
				}
			}
			// getDeclaredMethod sees only members declared on cl itself, which is why the catch
			// climbs the type hierarchy.
			return( cl.getDeclaredMethod( methName, params ) );
		}
		catch( NoSuchMethodException e ) {
			// Interfaces have no superclass, so their parents are tried one by one in declaration
			// order and the first match is returned.
			if( cl.isInterface() ) {
				Class[] interfaces = cl.getInterfaces();
				for( int i=0; i<interfaces.length; i++ ) {
					try {
						return( getMethod( interfaces[i], methName, params ) );
					}
					catch( NoSuchMethodException e2 ) {
					}
				}
				throw( new NoSuchMethodException(methName) );
			}
			else {
				// Each recursive level repeats the non-public interface check and the
				// default-method fallback for its own class.
				try {
					return( getMethod( cl.getSuperclass(), methName, params ) );
				}
				catch( NoSuchMethodException e2 ) {
					// on Java 8 and later the method may be a default method of an implemented interface
			        if( runningJava8() ) {
			            // Reached only after the whole superclass chain has been searched without
			            // a match; getInterface then scans the implemented interfaces of this
			            // class and its superclasses.
			            Class publicInterfaceClass = getInterface( cl, methName, params );
			            if( publicInterfaceClass != null ) {
			                return( publicInterfaceClass.getDeclaredMethod( methName, params ) );
			            }
			            else {
			                throw( new NoSuchMethodException(methName) );
			            }
			        }
			        else {
            			throw( new NoSuchMethodException(methName) );
			        }
				}
			}
		}
	}
	
	/**
	 * Finds a field by name declared on cl or, for a class, on any superclass; for an interface
	 * its superinterfaces are searched instead. Reaching a null class throws NoSuchFieldException,
	 * and that exception escapes directly from the superclass recursion.
	 */
	private Field getField( Class cl, String fieldName )
		throws NoSuchFieldException {

    	if( cl == null )
			throw( new NoSuchFieldException(fieldName) );

		try {
			return( cl.getDeclaredField( fieldName ) );
		}
		catch( NoSuchFieldException e ) {
			if( cl.isInterface() ) {
				Class[] interfaces = cl.getInterfaces();
				for( int i=0; i<interfaces.length; i++ ) {
					try {
						return( getField( interfaces[i], fieldName ) );
					}
					catch( NoSuchFieldException e2 ) {
					}
				}
				throw( new NoSuchFieldException(fieldName) );
			}
			else {
				// For a class only the superclass chain is followed; interfaces it implements are
				// not searched here.
				return( getField( cl.getSuperclass(), fieldName ) );				
			}
		}
	}

	/**
	 * Returns the first directly implemented interface, in declaration order, that has a public
	 * method with the given name and parameter types, moving to the superclass when none of the
	 * current class's interfaces match; returns null after Object's null superclass.
	 */
	private Class getInterface( Class cl, String methName, Class[] params ) {

    	if( cl == null )
			return null;

		Class[] interfaces;
		Class publicInterfaceClass = null;
		interfaces = cl.getInterfaces();
		for( int i=0; i<interfaces.length; i++ ) {
			try {
				// getMethod here counts public methods that the interface inherits from its own
				// superinterfaces as a match, not only those it declares.
				interfaces[i].getMethod( methName, params );
				publicInterfaceClass = interfaces[i];
				break;
			}
			catch( NoSuchMethodException e ) {
			}
		}
		if( publicInterfaceClass != null ) {
			return( publicInterfaceClass );
		}
		else {
			// Recursion depth equals the length of the superclass chain, ending when getSuperclass
			// returns null.
			return( getInterface( cl.getSuperclass(), methName, params ) );
		}
	}


	/**
	 * Writes one line for the target class and member, then one line per descriptor and per
	 * argument, each indented with tabs. A null typeArray or args skips that section; null array
	 * elements print as "null".
	 */
	private static void logCall(  String logMessage, Class cl, String methodName, Object[] typeArray, Object[] args ) {
		
		Logging.logMessage( logMessage + ": targetClass = " + cl.getName() + ", methodNameName = " + methodName );
	
		if( typeArray != null ) {
			Logging.logMessage( "\tsignature:" );
			
			for( int i=0; i<typeArray.length; i++ ) {
				Logging.logMessage( "\t\ti = " + i + ": " + typeArray[i] );
			}
		}
	
		if( args != null ) {
			Logging.logMessage( "\targs:" );

			for( int i=0; i<args.length; i++ ) {

				// Each argument is logged in its own try so a toString that throws drops only that
				// line, and neither the remaining arguments nor the call itself are affected.
				try {
																										
					Logging.logMessage( "\t\ti = " + i + ": " + args[i] );

				}
				catch( Exception e ) {
					// ignore arguments whose string form cannot be produced
				}
			}
		}
	
	}

	/**
	 * Field-access variant that logs only the class and field name.
	 */
	private static void logCall( String logMessage, Class cl, String fieldName ) {
		
		Logging.logMessage( logMessage + ": targetClass = " + cl.getName() + ", fieldName = " + fieldName );

	}

	/**
	 * Field-write variant that also logs the value, printing "value = null" explicitly and
	 * skipping the value line if its toString throws.
	 */
	private static void logCall( String logMessage, Class cl, String fieldName, Object value ) {
		Logging.logMessage( logMessage + ": targetClass = " + cl.getName() + ", fieldName = " + fieldName );

		if( value == null )
			Logging.logMessage( "value = null" );
		else {
			try {
				Logging.logMessage( "value = " + value.toString() );
			}
			catch( Exception e ) {
				// ignore values whose string form cannot be produced
			}
		}
	}

	/**
	 * Registry-operation variant that logs just the object ID.
	 */
	private static void logCall( String logMessage, Long objID ) {
		
		Logging.logMessage( logMessage + ": objID = " + objID );

	}
}
