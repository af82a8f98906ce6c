/*
 * Hands out increasing Long ids, each one keyed to an ObjectWrapper slot. A waiter blocks on its
 * slot while assignResult fills it from another thread.
 */
package com.jalvivik.jnbcore;

import java.util.Hashtable;

/**
 * Slots in which callers of callbacks wait for their results. A slot is made before the call is
 * queued, filled when the .NET side reports the result, and removed by the caller.
 */
public class CallbackResultPool {

	/**
	 * A result slot. Waiters synchronize on it and wait until resultAssigned is set.
	 */
	public static class ObjectWrapper {
		public boolean resultAssigned = false;
		public Throwable theException = null;
		public Object theObject = null;
	}

	private Hashtable pool = new Hashtable();
	private long nextID = 0;

	/**
	 * Synchronized so that two callers never get the same id; ids start at 0.
	 */
	public synchronized Long addToPool() {
		Long id = new Long(nextID++);
		pool.put(id, new ObjectWrapper());
		return id;
	}

	public ObjectWrapper getFromPool(Long id) {
		return (ObjectWrapper) pool.get(id);
	}

	public void removeFromPool(Long id) {
		pool.remove(id);
	}

	/**
	 * Fills a slot with a result or an exception and wakes its waiter. An unknown id is ignored.
	 */
	public void assignResult(Long id, Object result, Throwable exception) {
		ObjectWrapper slot = getFromPool(id);
		// A result that arrives after its slot was removed, or for an id never issued, is dropped
		// without notice.
		if (slot == null)
			return;
		synchronized (slot) {
			slot.theObject = result;
			slot.theException = exception;
			slot.resultAssigned = true;
			slot.notifyAll();
		}
	}
}
