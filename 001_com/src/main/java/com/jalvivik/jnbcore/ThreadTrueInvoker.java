/*
 * Runs reflective operations on a worker thread chosen by a byte key, with the caller blocking
 * until each one finishes. Each public method packs one operation into a fresh
 * ThreadTrueCallObject: an action code, the member, the target, and either the arguments or a
 * value in the slot for that type. It then passes the object to doAction. doAction fetches or
 * creates the worker for threadKeyBytes through ThreadTrueWrapper.getThread and waits for the
 * call. It then rethrows in the caller's thread any exception the worker stored. Getters and
 * invoke read their result back from the same call object. Keys with equal byte contents always
 * reach the same worker.
 */
package com.jalvivik.jnbcore;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Implements the constant interfaces so the TT_ action codes can be used unqualified. The class
 * keeps no per-call state, so one instance can serve every caller.
 */
public class ThreadTrueInvoker implements ThreadTrueConstants, MessageKeys
{
	/**
	 * Created eagerly when the class loads. The constructor is private, so this is the only
	 * instance, and instance() returns it.
	 */
	private static ThreadTrueInvoker theInstance = new ThreadTrueInvoker();

	/**
	 * Private, so callers must use instance().
	 */
	private ThreadTrueInvoker()
	{
	}

	public static ThreadTrueInvoker instance()
	{
		return theInstance;
	}

	// invoke methods call doAction to perform operations in another thread (doAction
	// routes operations based on returned thread)
	public Object invoke(Method theMember, Object target, Object[] args, byte[] threadKeyBytes) throws IllegalAccessException, IllegalArgumentException, InvocationTargetException
	{
		// A new call object per request means concurrent callers never share result or exception
		// slots, even when they target the same worker.
		Object returnObject = null;
		ThreadTrueCallObject theCallObject = new ThreadTrueCallObject();
		theCallObject.action = TT_INVOKE;
		theCallObject.args = args;
		theCallObject.theMember = theMember;
		theCallObject.target = target;
		try
		{
			// Blocks until the worker has run Method.invoke. An exception thrown by the invoked
			// method arrives already wrapped as InvocationTargetException.
			this.doAction(theCallObject, threadKeyBytes);
		}
		catch(InstantiationException ex)
		{
			// invoke does not declare InstantiationException, so one that reaches here is wrapped
			// to fit the declared throws clause.
			throw new InvocationTargetException(ex);
		}
		// The worker stored Method.invoke's return value here. For a void method that value is
		// null, and a primitive result comes back boxed.
		returnObject = theCallObject.objValue;
		return returnObject;
	}

	/**
	 * Unlike the field accessors, this method lets all four captured exception types pass through
	 * unchanged.
	 */
	public Object newInstance(Constructor theMember, Object[] args, byte[] threadKeyBytes) throws InstantiationException, IllegalAccessException, IllegalArgumentException, InvocationTargetException, InstantiationException
	{
		Object returnObject = null;
		ThreadTrueCallObject theCallObject = new ThreadTrueCallObject();
		// No target is set, because a constructor call needs none.
		theCallObject.action = TT_CONSTRUCT;
		theCallObject.args = args;
		theCallObject.theMember = theMember;
		this.doAction(theCallObject, threadKeyBytes);
		returnObject = theCallObject.objValue;
		return returnObject;
	}

	/**
	 * Every typed setter follows this pattern: the value goes in the slot matching its type, and
	 * the worker calls the matching Field setter. The two checked exceptions that a Field setter
	 * does not declare are turned into IllegalArgumentException. Only their message is kept, so
	 * the method fits the Field-style throws clause.
	 */
	public void setBoolean(Field theMember, Object target, boolean boolValue, byte[] threadKeyBytes) throws IllegalAccessException, IllegalArgumentException
	{
		ThreadTrueCallObject theCallObject = new ThreadTrueCallObject();
		theCallObject.action = TT_SETBOOL;
		theCallObject.boolValue = boolValue;
		theCallObject.theMember = theMember;
		theCallObject.target = target;
		try
		{
			this.doAction(theCallObject, threadKeyBytes);
		}
		catch(InstantiationException ex)
		{
			// The text starts with a localized prefix looked up by key in Messages, followed by a
			// space and the original message.
			throw new IllegalArgumentException(Messages.getString("THREADTRUEINVOKER_INSTANTIATIONEXCEPTION_THROWN") + " " + ex.getMessage());
		}
		catch(InvocationTargetException ex)
		{
			throw new IllegalArgumentException(Messages.getString("THREADTRUEINVOKER_INVOCATIONTARGETEXCEPTION_THROWN") + " " + ex.getMessage());
		}
	}

	/**
	 * Same flow as setBoolean, with the value carried in byteValue and applied by Field.setByte.
	 */
	public void setByte(Field theMember, Object target, byte byteValue, byte[] threadKeyBytes) throws IllegalAccessException, IllegalArgumentException
	{
		ThreadTrueCallObject theCallObject = new ThreadTrueCallObject();
		theCallObject.action = TT_SETBYTE;
		theCallObject.byteValue = byteValue;
		theCallObject.theMember = theMember;
		theCallObject.target = target;
		try
		{
			this.doAction(theCallObject, threadKeyBytes);
		}
		catch(InstantiationException ex)
		{
			throw new IllegalArgumentException(Messages.getString("THREADTRUEINVOKER_INSTANTIATIONEXCEPTION_THROWN") + " " + ex.getMessage());
		}
		catch(InvocationTargetException ex)
		{
			throw new IllegalArgumentException(Messages.getString("THREADTRUEINVOKER_INVOCATIONTARGETEXCEPTION_THROWN") + " " + ex.getMessage());
		}
	}

	/**
	 * Same flow as setBoolean, with the value carried in charValue.
	 */
	public void setChar(Field theMember, Object target, char charValue, byte[] threadKeyBytes) throws IllegalAccessException, IllegalArgumentException
	{
		ThreadTrueCallObject theCallObject = new ThreadTrueCallObject();
		theCallObject.action = TT_SETCHAR;
		theCallObject.charValue = charValue;
		theCallObject.theMember = theMember;
		theCallObject.target = target;
		try
		{
			this.doAction(theCallObject, threadKeyBytes);
		}
		catch(InstantiationException ex)
		{
			throw new IllegalArgumentException(Messages.getString("THREADTRUEINVOKER_INSTANTIATIONEXCEPTION_THROWN") + " " + ex.getMessage());
		}
		catch(InvocationTargetException ex)
		{
			throw new IllegalArgumentException(Messages.getString("THREADTRUEINVOKER_INVOCATIONTARGETEXCEPTION_THROWN") + " " + ex.getMessage());
		}
	}

	/**
	 * Same flow as setBoolean, with the value carried in doubleValue and applied by
	 * Field.setDouble.
	 */
	public void setDouble(Field theMember, Object target, double doubleValue, byte[] threadKeyBytes) throws IllegalAccessException, IllegalArgumentException
	{
		ThreadTrueCallObject theCallObject = new ThreadTrueCallObject();
		theCallObject.action = TT_SETDOUBLE;
		theCallObject.doubleValue = doubleValue;
		theCallObject.theMember = theMember;
		theCallObject.target = target;
		try
		{
			this.doAction(theCallObject, threadKeyBytes);
		}
		catch(InstantiationException ex)
		{
			throw new IllegalArgumentException(Messages.getString("THREADTRUEINVOKER_INSTANTIATIONEXCEPTION_THROWN") + " " + ex.getMessage());
		}
		catch(InvocationTargetException ex)
		{
			throw new IllegalArgumentException(Messages.getString("THREADTRUEINVOKER_INVOCATIONTARGETEXCEPTION_THROWN") + " " + ex.getMessage());
		}
	}

	/**
	 * Same flow as setBoolean, with the value carried in floatValue.
	 */
	public void setFloat(Field theMember, Object target, float floatValue, byte[] threadKeyBytes) throws IllegalAccessException, IllegalArgumentException
	{
		ThreadTrueCallObject theCallObject = new ThreadTrueCallObject();
		theCallObject.action = TT_SETFLOAT;
		theCallObject.floatValue = floatValue;
		theCallObject.theMember = theMember;
		theCallObject.target = target;
		try
		{
			this.doAction(theCallObject, threadKeyBytes);
		}
		catch(InstantiationException ex)
		{
			throw new IllegalArgumentException(Messages.getString("THREADTRUEINVOKER_INSTANTIATIONEXCEPTION_THROWN") + " " + ex.getMessage());
		}
		catch(InvocationTargetException ex)
		{
			throw new IllegalArgumentException(Messages.getString("THREADTRUEINVOKER_INVOCATIONTARGETEXCEPTION_THROWN") + " " + ex.getMessage());
		}
	}

	/**
	 * Same flow as setBoolean, with the value carried in intValue and applied by Field.setInt.
	 */
	public void setInt(Field theMember, Object target, int intValue, byte[] threadKeyBytes) throws IllegalAccessException, IllegalArgumentException
	{
		ThreadTrueCallObject theCallObject = new ThreadTrueCallObject();
		theCallObject.action = TT_SETINT;
		theCallObject.intValue = intValue;
		theCallObject.theMember = theMember;
		theCallObject.target = target;
		try
		{
			this.doAction(theCallObject, threadKeyBytes);
		}
		catch(InstantiationException ex)
		{
			throw new IllegalArgumentException(Messages.getString("THREADTRUEINVOKER_INSTANTIATIONEXCEPTION_THROWN") + " " + ex.getMessage());
		}
		catch(InvocationTargetException ex)
		{
			throw new IllegalArgumentException(Messages.getString("THREADTRUEINVOKER_INVOCATIONTARGETEXCEPTION_THROWN") + " " + ex.getMessage());
		}
	}

	/**
	 * Same flow as setBoolean, with the value carried in longValue.
	 */
	public void setLong(Field theMember, Object target, long longValue, byte[] threadKeyBytes) throws IllegalAccessException, IllegalArgumentException
	{
		ThreadTrueCallObject theCallObject = new ThreadTrueCallObject();
		theCallObject.action = TT_SETLONG;
		theCallObject.longValue = longValue;
		theCallObject.theMember = theMember;
		theCallObject.target = target;
		try
		{
			this.doAction(theCallObject, threadKeyBytes);
		}
		catch(InstantiationException ex)
		{
			throw new IllegalArgumentException(Messages.getString("THREADTRUEINVOKER_INSTANTIATIONEXCEPTION_THROWN") + " " + ex.getMessage());
		}
		catch(InvocationTargetException ex)
		{
			throw new IllegalArgumentException(Messages.getString("THREADTRUEINVOKER_INVOCATIONTARGETEXCEPTION_THROWN") + " " + ex.getMessage());
		}
	}

	/**
	 * The value travels in objValue, the same slot that get and invoke use for results. Field.set
	 * unboxes it when the field is primitive.
	 */
	public void set(Field theMember, Object target, Object objValue, byte[] threadKeyBytes) throws IllegalAccessException, IllegalArgumentException
	{
		ThreadTrueCallObject theCallObject = new ThreadTrueCallObject();
		theCallObject.action = TT_SETOBJECT;
		theCallObject.objValue = objValue;
		theCallObject.theMember = theMember;
		theCallObject.target = target;
		try
		{
			this.doAction(theCallObject, threadKeyBytes);
		}
		catch(InstantiationException ex)
		{
			throw new IllegalArgumentException(Messages.getString("THREADTRUEINVOKER_INSTANTIATIONEXCEPTION_THROWN") + " " + ex.getMessage());
		}
		catch(InvocationTargetException ex)
		{
			throw new IllegalArgumentException(Messages.getString("THREADTRUEINVOKER_INVOCATIONTARGETEXCEPTION_THROWN") + " " + ex.getMessage());
		}
	}

	/**
	 * Same flow as setBoolean, with the value carried in shortValue.
	 */
	public void setShort(Field theMember, Object target, short shortValue, byte[] threadKeyBytes) throws IllegalAccessException, IllegalArgumentException
	{
		ThreadTrueCallObject theCallObject = new ThreadTrueCallObject();
		theCallObject.action = TT_SETSHORT;
		theCallObject.shortValue = shortValue;
		theCallObject.theMember = theMember;
		theCallObject.target = target;
		try
		{
			this.doAction(theCallObject, threadKeyBytes);
		}
		catch(InstantiationException ex)
		{
			throw new IllegalArgumentException(Messages.getString("THREADTRUEINVOKER_INSTANTIATIONEXCEPTION_THROWN") + " " + ex.getMessage());
		}
		catch(InvocationTargetException ex)
		{
			throw new IllegalArgumentException(Messages.getString("THREADTRUEINVOKER_INVOCATIONTARGETEXCEPTION_THROWN") + " " + ex.getMessage());
		}
	}

	/**
	 * Every typed getter follows this pattern: no value is sent, and the worker writes the field's
	 * value into the slot for that type. Exceptions are converted just as in the setters.
	 */
	public boolean getBoolean(Field theMember, Object target, byte[] threadKeyBytes) throws IllegalAccessException, IllegalArgumentException
	{
		boolean returnValue;
		ThreadTrueCallObject theCallObject = new ThreadTrueCallObject();
		theCallObject.action = TT_GETBOOL;
		theCallObject.theMember = theMember;
		theCallObject.target = target;
		try
		{
			this.doAction(theCallObject, threadKeyBytes);
		}
		catch(InstantiationException ex)
		{
			throw new IllegalArgumentException(Messages.getString("THREADTRUEINVOKER_INSTANTIATIONEXCEPTION_THROWN") + " " + ex.getMessage());
		}
		catch(InvocationTargetException ex)
		{
			throw new IllegalArgumentException(Messages.getString("THREADTRUEINVOKER_INVOCATIONTARGETEXCEPTION_THROWN") + " " + ex.getMessage());
		}
		// Read only after doAction returns. The worker wrote this slot before releasing
		// returnObjectLock, and the caller observed the done flag under that same lock, so the
		// write is visible here.
		returnValue = theCallObject.boolValue;
		return returnValue;
	}

	/**
	 * Same flow as getBoolean, returning the worker's byteValue.
	 */
	public byte getByte(Field theMember, Object target, byte[] threadKeyBytes) throws IllegalAccessException, IllegalArgumentException
	{
		byte returnValue;
		ThreadTrueCallObject theCallObject = new ThreadTrueCallObject();
		theCallObject.action = TT_GETBYTE;
		theCallObject.theMember = theMember;
		theCallObject.target = target;
		try
		{
			this.doAction(theCallObject, threadKeyBytes);
		}
		catch(InstantiationException ex)
		{
			throw new IllegalArgumentException(Messages.getString("THREADTRUEINVOKER_INSTANTIATIONEXCEPTION_THROWN") + " " + ex.getMessage());
		}
		catch(InvocationTargetException ex)
		{
			throw new IllegalArgumentException(Messages.getString("THREADTRUEINVOKER_INVOCATIONTARGETEXCEPTION_THROWN") + " " + ex.getMessage());
		}
		returnValue = theCallObject.byteValue;
		return returnValue;
	}

	/**
	 * Same flow as getBoolean, returning charValue.
	 */
	public char getChar(Field theMember, Object target, byte[] threadKeyBytes) throws IllegalAccessException, IllegalArgumentException
	{
		char returnValue;
		ThreadTrueCallObject theCallObject = new ThreadTrueCallObject();
		theCallObject.action = TT_GETCHAR;
		theCallObject.theMember = theMember;
		theCallObject.target = target;
		try
		{
			this.doAction(theCallObject, threadKeyBytes);
		}
		catch(InstantiationException ex)
		{
			throw new IllegalArgumentException(Messages.getString("THREADTRUEINVOKER_INSTANTIATIONEXCEPTION_THROWN") + " " + ex.getMessage());
		}
		catch(InvocationTargetException ex)
		{
			throw new IllegalArgumentException(Messages.getString("THREADTRUEINVOKER_INVOCATIONTARGETEXCEPTION_THROWN") + " " + ex.getMessage());
		}
		returnValue = theCallObject.charValue;
		return returnValue;
	}

	/**
	 * Same flow as getBoolean, returning doubleValue.
	 */
	public double getDouble(Field theMember, Object target, byte[] threadKeyBytes) throws IllegalAccessException, IllegalArgumentException
	{
		double returnValue;
		ThreadTrueCallObject theCallObject = new ThreadTrueCallObject();
		theCallObject.action = TT_GETDOUBLE;
		theCallObject.theMember = theMember;
		theCallObject.target = target;
		try
		{
			this.doAction(theCallObject, threadKeyBytes);
		}
		catch(InstantiationException ex)
		{
			throw new IllegalArgumentException(Messages.getString("THREADTRUEINVOKER_INSTANTIATIONEXCEPTION_THROWN") + " " + ex.getMessage());
		}
		catch(InvocationTargetException ex)
		{
			throw new IllegalArgumentException(Messages.getString("THREADTRUEINVOKER_INVOCATIONTARGETEXCEPTION_THROWN") + " " + ex.getMessage());
		}
		returnValue = theCallObject.doubleValue;
		return returnValue;
	}

	/**
	 * Same flow as getBoolean, returning floatValue.
	 */
	public float getFloat(Field theMember, Object target, byte[] threadKeyBytes) throws IllegalAccessException, IllegalArgumentException
	{
		float returnValue;
		ThreadTrueCallObject theCallObject = new ThreadTrueCallObject();
		theCallObject.action = TT_GETFLOAT;
		theCallObject.theMember = theMember;
		theCallObject.target = target;
		try
		{
			this.doAction(theCallObject, threadKeyBytes);
		}
		catch(InstantiationException ex)
		{
			throw new IllegalArgumentException(Messages.getString("THREADTRUEINVOKER_INSTANTIATIONEXCEPTION_THROWN") + " " + ex.getMessage());
		}
		catch(InvocationTargetException ex)
		{
			throw new IllegalArgumentException(Messages.getString("THREADTRUEINVOKER_INVOCATIONTARGETEXCEPTION_THROWN") + " " + ex.getMessage());
		}
		returnValue = theCallObject.floatValue;
		return returnValue;
	}

	/**
	 * Same flow as getBoolean, returning intValue.
	 */
	public int getInt(Field theMember, Object target, byte[] threadKeyBytes) throws IllegalAccessException, IllegalArgumentException
	{
		int returnValue;
		ThreadTrueCallObject theCallObject = new ThreadTrueCallObject();
		theCallObject.action = TT_GETINT;
		theCallObject.theMember = theMember;
		theCallObject.target = target;
		try
		{
			this.doAction(theCallObject, threadKeyBytes);
		}
		catch(InstantiationException ex)
		{
			throw new IllegalArgumentException(Messages.getString("THREADTRUEINVOKER_INSTANTIATIONEXCEPTION_THROWN") + " " + ex.getMessage());
		}
		catch(InvocationTargetException ex)
		{
			throw new IllegalArgumentException(Messages.getString("THREADTRUEINVOKER_INVOCATIONTARGETEXCEPTION_THROWN") + " " + ex.getMessage());
		}
		returnValue = theCallObject.intValue;
		return returnValue;
	}

	/**
	 * Same flow as getBoolean, returning longValue.
	 */
	public long getLong(Field theMember, Object target, byte[] threadKeyBytes) throws IllegalAccessException, IllegalArgumentException
	{
		long returnValue;
		ThreadTrueCallObject theCallObject = new ThreadTrueCallObject();
		theCallObject.action = TT_GETLONG;
		theCallObject.theMember = theMember;
		theCallObject.target = target;
		try
		{
			this.doAction(theCallObject, threadKeyBytes);
		}
		catch(InstantiationException ex)
		{
			throw new IllegalArgumentException(Messages.getString("THREADTRUEINVOKER_INSTANTIATIONEXCEPTION_THROWN") + " " + ex.getMessage());
		}
		catch(InvocationTargetException ex)
		{
			throw new IllegalArgumentException(Messages.getString("THREADTRUEINVOKER_INVOCATIONTARGETEXCEPTION_THROWN") + " " + ex.getMessage());
		}
		returnValue = theCallObject.longValue;
		return returnValue;
	}

	/**
	 * Returns whatever Field.get produced. A primitive field's value comes back boxed.
	 */
	public Object get(Field theMember, Object target, byte[] threadKeyBytes) throws IllegalAccessException, IllegalArgumentException
	{
		Object returnValue;
		ThreadTrueCallObject theCallObject = new ThreadTrueCallObject();
		theCallObject.action = TT_GETOBJECT;
		theCallObject.theMember = theMember;
		theCallObject.target = target;
		try
		{
			this.doAction(theCallObject, threadKeyBytes);
		}
		catch(InstantiationException ex)
		{
			throw new IllegalArgumentException(Messages.getString("THREADTRUEINVOKER_INSTANTIATIONEXCEPTION_THROWN") + " " + ex.getMessage());
		}
		catch(InvocationTargetException ex)
		{
			throw new IllegalArgumentException(Messages.getString("THREADTRUEINVOKER_INVOCATIONTARGETEXCEPTION_THROWN") + " " + ex.getMessage());
		}
		returnValue = theCallObject.objValue;
		return returnValue;
	}

	/**
	 * Same flow as getBoolean, returning shortValue.
	 */
	public short getShort(Field theMember, Object target, byte[] threadKeyBytes) throws IllegalAccessException, IllegalArgumentException
	{
		short returnValue;
		ThreadTrueCallObject theCallObject = new ThreadTrueCallObject();
		theCallObject.action = TT_GETSHORT;
		theCallObject.theMember = theMember;
		theCallObject.target = target;
		try
		{
			this.doAction(theCallObject, threadKeyBytes);
		}
		catch(InstantiationException ex)
		{
			throw new IllegalArgumentException(Messages.getString("THREADTRUEINVOKER_INSTANTIATIONEXCEPTION_THROWN") + " " + ex.getMessage());
		}
		catch(InvocationTargetException ex)
		{
			throw new IllegalArgumentException(Messages.getString("THREADTRUEINVOKER_INVOCATIONTARGETEXCEPTION_THROWN") + " " + ex.getMessage());
		}
		returnValue = theCallObject.shortValue;
		return returnValue;
	}

	/**
	 * The shared path for every public method: it routes the call, waits for it, then turns stored
	 * exceptions back into thrown ones.
	 */
	private void doAction(ThreadTrueCallObject theCallObject, byte[] threadKeyBytes) throws IllegalAccessException, IllegalArgumentException, InvocationTargetException, InstantiationException
	{
		// The first use of a key creates and starts a new worker. Later uses with an equal byte
		// array return that same worker.
		ThreadTrueWrapper theThread = ThreadTrueWrapper.getThread(threadKeyBytes);
		// Returns only after the worker has finished with theCallObject.
		theThread.action(theCallObject);
		// The worker stores an exception from one catch clause per call, so at most one of these
		// four fields is set on a fresh call object. The order of the checks therefore does not
		// change which exception is thrown.
		if(theCallObject.iaccException != null)
		{
			throw theCallObject.iaccException;
		}
		if(theCallObject.iargException != null)
		{
			throw theCallObject.iargException;
		}
		if(theCallObject.itException != null)
		{
			throw theCallObject.itException;
		}
		if(theCallObject.inException != null)
		{
			throw theCallObject.inException;
		}
	}
}
