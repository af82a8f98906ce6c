/*
 * A daemon worker thread that runs reflective calls passed to it one at a time from other threads.
 * Handing a call in uses callObjectLock: doCall puts the call object in theCallObject and
 * notifies. run waits until that slot is filled, then dispatches on the action code to a Method,
 * Constructor or Field operation. It writes the result, or a caught exception, back into the same
 * object. Handing the result back uses returnObjectLock: run clears the slot, sets didntReturn to
 * false and notifies, and doCall waits for that flag and then resets it for the next call.
 * Interrupting the thread, as ThreadTrueWrapper.stop does, ends run.
 */
package com.jalvivik.jnbcore;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

class ThreadTrueThread extends Thread implements ThreadTrueConstants, MessageKeys
{
	/**
	 * Guards theCallObject for the hand-off in. The worker holds this lock for the whole time it
	 * runs a call.
	 */
	private Object callObjectLock = new Object();
	/**
	 * Guards didntReturn. Callers wait on this lock for completion.
	 */
	private Object returnObjectLock = new Object();
	/**
	 * True while a call is pending or not yet finished. The worker sets it to false, and doCall
	 * puts it back to true once it has seen the change, so the next call waits again.
	 */
	private boolean didntReturn = true;
	/**
	 * The single call slot: null means idle. doCall fills it and the worker clears it after
	 * finishing.
	 */
	private ThreadTrueCallObject theCallObject = null;

    /**
     * Every worker gets the same thread name.
     */
    public ThreadTrueThread()
    {
		super("threadTrueThread");
		// Set as a daemon so idle workers never keep the JVM alive. This must happen here because
		// ThreadTrueWrapper starts the thread right after construction, and the daemon flag can
		// only be changed before start.
		this.setDaemon(true);
    }
	
	/**
	 * Blocks the calling thread until the worker has finished with callObject; callers read
	 * results from callObject after this returns. Callers sharing the worker take turns, since
	 * there is one call slot and one done flag.
	 */
	public synchronized void doCall(ThreadTrueCallObject callObject)
	{
		// callObjectLock is held only long enough to fill the slot. If the worker has not reached
		// its wait yet, the notify is lost harmlessly, because run checks the slot before it
		// waits.
		synchronized(callObjectLock)
		{
			theCallObject = callObject;
			callObjectLock.notify();
		}
		boolean interrupted = false;
		synchronized(returnObjectLock)
		{
			// Looping on the flag covers spurious wakeups; the flag, not the notify, says the
			// call is done. An interrupt does not end the wait, since the worker is still filling
			// callObject; it is kept for the caller.
			while(didntReturn)
			{
				try
				{
					returnObjectLock.wait();
				}
				catch(InterruptedException ex)
				{
					interrupted = true;
				}
			}
			// Reset while still holding the lock and before returning. Otherwise the next doCall
			// would see the stale false value and return before its own call had run.
			didntReturn = true;
		}
		// The interrupt status is restored after the call completes, so the caller's thread still
		// sees it.
		if(interrupted)
		{
			Thread.currentThread().interrupt();
		}
	}

    @Override
    public void run()
    {
        Method theMethod = null;
        Constructor theCtor = null;
        Field theField = null;
        try
        {
            // The interrupt flag is checked only between calls. An interrupt that arrives while
            // the thread waits throws InterruptedException instead, which reaches the outer catch
            // and ends run.
            while(!isInterrupted())
            {
                synchronized(callObjectLock)
                {
                    // The loop guards against spurious wakeups. It also lets a call filled in
                    // before the worker first waits go through with no notify at all.
                    while(theCallObject == null)
                    {
                        callObjectLock.wait();
                    }
                    try
                    {
                        // The action code picks the reflective operation. Each case casts
                        // theMember to the member type that ThreadTrueInvoker paired with that
                        // code.
                        switch(theCallObject.action)
                        {
                            case TT_INVOKE:
                                theMethod = (Method)theCallObject.theMember;
                                // For a static method, Method.invoke ignores the target, so a null
                                // target is fine.
                                theCallObject.objValue = theMethod.invoke(theCallObject.target, theCallObject.args);
                                break;
                            case TT_CONSTRUCT:
                            {
                    	           theCtor = (Constructor)theCallObject.theMember;
                                // The new object is returned through objValue, the same slot
                                // invoke uses.
                                theCallObject.objValue = theCtor.newInstance(theCallObject.args);
                                break;
                            }
                            case TT_SETBOOL:
                            {
                                theField = (Field)theCallObject.theMember;
                                // Setter cases read the value from the slot for their type. Field
                                // applies its usual widening rules, for example an int into a long
                                // field.
                                theField.setBoolean(theCallObject.target, theCallObject.boolValue);
                                break;
                            }
                            case TT_SETBYTE:
                            {
                            	           theField = (Field)theCallObject.theMember;
                                theField.setByte(theCallObject.target, theCallObject.byteValue);
                                break;
                            }
                            case TT_SETCHAR:
                            {
                            	           theField = (Field)theCallObject.theMember;
                                theField.setChar(theCallObject.target, theCallObject.charValue);
                                break;
                            }
                            case TT_SETSHORT:
                            {
                                theField = (Field)theCallObject.theMember;
                                theField.setShort(theCallObject.target, theCallObject.shortValue);
                                break;
                            }
                            case TT_SETINT:
                            {
                                theField = (Field)theCallObject.theMember;
                                theField.setInt(theCallObject.target, theCallObject.intValue);
                                break;
                            }
                            case TT_SETLONG:
                            {
                                theField = (Field)theCallObject.theMember;
                                theField.setLong(theCallObject.target, theCallObject.longValue);
                                break;
                            }
                            case TT_SETFLOAT:
                            {
                            	theField = (Field)theCallObject.theMember;
                                theField.setFloat(theCallObject.target, theCallObject.floatValue);
                                break;
                            }
                            case TT_SETDOUBLE:
                            {
                            	theField = (Field)theCallObject.theMember;
                                theField.setDouble(theCallObject.target, theCallObject.doubleValue);
                                break;
                            }
                            case TT_GETBOOL:
                            {
                            	theField = (Field)theCallObject.theMember;
                                // Getter cases write into the slot for their type, and
                                // ThreadTrueInvoker reads that slot after doCall returns.
                                theCallObject.boolValue = theField.getBoolean(theCallObject.target);
                                break;
                            }
                            case TT_GETBYTE:
                            {
                            	theField = (Field)theCallObject.theMember;
                                theCallObject.byteValue = theField.getByte(theCallObject.target);
                                break;
                            }
                            case TT_GETCHAR:
                            {
                            	theField = (Field)theCallObject.theMember;
                                theCallObject.charValue = theField.getChar(theCallObject.target);
                                break;
                            }
                            case TT_GETSHORT:
                            {
                            	theField = (Field)theCallObject.theMember;
                                theCallObject.shortValue = theField.getShort(theCallObject.target);
                                break;
                            }
                            case TT_GETINT:
                            {
                            	theField = (Field)theCallObject.theMember;
                                theCallObject.intValue = theField.getInt(theCallObject.target);
                                break;
                            }
                            case TT_GETLONG:
                            {
                            	theField = (Field)theCallObject.theMember;
                                theCallObject.longValue = theField.getLong(theCallObject.target);
                                break;
                            }
                            case TT_GETFLOAT:
                            {
                            	theField = (Field)theCallObject.theMember;
                                theCallObject.floatValue = theField.getFloat(theCallObject.target);
                                break;
                            }
                            case TT_GETDOUBLE:
                            {
                            	theField = (Field)theCallObject.theMember;
                                theCallObject.doubleValue = theField.getDouble(theCallObject.target);
                                break;
                            }
                            case TT_SETOBJECT:
                            {
                            	theField = (Field)theCallObject.theMember;
                                // Field.set unboxes objValue when the field is primitive.
                                theField.set(theCallObject.target, theCallObject.objValue);
                                break;
                            }
                            case TT_GETOBJECT:
                            {
                            	theField = (Field)theCallObject.theMember;
                                theCallObject.objValue = theField.get(theCallObject.target);
                                break;
                            }
                            default:
                                // An unknown action code is thrown here, caught just below and
                                // stored in iargException, so the caller receives it as an
                                // IllegalArgumentException.
                                throw new IllegalArgumentException(Messages.getString("THREADTRUETHREAD_RUN"));
                        }
                    }
                    catch(java.lang.IllegalAccessException ex)
                    {
                        // The caught exceptions are stored rather than thrown, so the worker
                        // survives and ThreadTrueInvoker.doAction rethrows them in the caller's
                        // thread.
                        theCallObject.iaccException = ex;
                    }
                    catch(java.lang.IllegalArgumentException ex)
                    {
                        theCallObject.iargException = ex;
                    }
                    catch(java.lang.reflect.InvocationTargetException ex)
                    {
                        theCallObject.itException = ex;
                    }
                    catch(java.lang.InstantiationException ex)
                    {
                        theCallObject.inException = ex;
                    }
                }
                // The slot is cleared and the flag set under a single lock. doCall is the only
                // waiter, so one notify is enough.
                synchronized(returnObjectLock)
                {
                    // Clearing the slot first makes the worker wait on its next pass instead of
                    // running the same call again.
                    theCallObject = null;
                    didntReturn = false;
                    returnObjectLock.notify();
                }
            }
        }
        catch(InterruptedException ex)
        {
        }
    }

}
