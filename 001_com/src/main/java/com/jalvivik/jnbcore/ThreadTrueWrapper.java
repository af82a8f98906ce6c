package com.jalvivik.jnbcore;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Maps thread keys to worker threads, one worker per distinct key content.
 */
class ThreadTrueWrapper implements ThreadTrueConstants
{
	private ThreadTrueThread theThread;
	/**
	 * Keyed by ThreadID, so lookup compares array contents rather than array identity.
	 */
	private static Hashtable threadTable = new Hashtable();

	// Wrapper for a thread.  Contains a ThreadTrueThread that will execute the method calls.
	private ThreadTrueWrapper()
	{
		theThread = new ThreadTrueThread();
		theThread.start();
	}

	public void stop()
	{
		// Interrupting ends the worker's run loop.
		theThread.interrupt();
	}
	
	public static void dispose()
	{
		// When invoked, calls stop() on each element in threadTable and threadTable.clear()
		for(Enumeration e = threadTable.keys(); e.hasMoreElements(); )
		{
			ThreadID threadID = (ThreadID)e.nextElement();
			ThreadTrueWrapper threadWrapper = (ThreadTrueWrapper)threadTable.get(threadID);
			threadWrapper.stop();
		}
		// Cleared after stopping, so later getThread calls start fresh workers.
		threadTable.clear();
	}

	public static synchronized ThreadTrueWrapper getThread(byte [] threadKeyBytes)
	{ 
		// Gets the ThreadTrueWrapper associated with this threadKey/threadKeyBytes
		// If an association doesn't exist, creates it and adds it to threadTable; synchronized,
		// so callers that bring a new key at once share one worker
		ThreadID threadID = new ThreadID(threadKeyBytes);
		ThreadTrueWrapper newWrapper = (ThreadTrueWrapper)threadTable.get(threadID);
		if(newWrapper != null)
		{
			return newWrapper;
		}
		newWrapper = new ThreadTrueWrapper();
		threadTable.put(threadID, newWrapper);
		return newWrapper;
	}
	
	public void action(ThreadTrueCallObject callObject)
	{
		theThread.doCall(callObject);
	}

	/**
	 * Table key wrapping the key bytes. The array is kept as given, not copied, so it must not
	 * change while in the table.
	 */
	private static class ThreadID
	{
		public byte[] theArray;

		public ThreadID(byte[] theArray_)
		{
			theArray = theArray_;
		}

		public boolean equals(Object theObject)
		{
			if(theObject == null)
			{
				return false;
			}
			if(!(theObject instanceof ThreadID))
			{
				return false;
			}
			byte [] theOtherArray = ((ThreadID)theObject).theArray;
			int i = 0;
			int thisLen = theArray.length;
			if(theOtherArray.length != thisLen)
			{
				return false;
			}
			for(; i < thisLen; i++)
			{
				if(theArray[i] != theOtherArray[i])
				{
					return false;
				}
			}
			return true;
		}

		public int hashCode()
		{
			int returnValue = 0;
			int thisLen = theArray.length;
			for(int i = 0; i < thisLen; i++)
			{
				// Sum of signed bytes. For example, {1, 2, -3} hashes to 0. Equal contents always
				// give equal sums, consistent with equals.
				returnValue += theArray[i];
			}
			return returnValue;
		}
	}
}
