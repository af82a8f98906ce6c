/*
 * Overrides each reading and changing method of FastArray with a synchronized call to the same
 * method, so each single call holds the array's own monitor. Only these overridden methods take
 * the lock, and a sequence of calls is not atomic: a caller that checks and then changes the array
 * must synchronize on it itself.
 */
package coldfusion.runtime;

import coldfusion.util.CaseInsensitiveMap;

import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

/**
 * The CFML array: a FastArray whose reads and changes are synchronized, so one array can be
 * shared between the threads of a request.
 */
public class Array extends FastArray {
    public Array() {
        super();
    }

    public Array(int dimension) {
        super(dimension);
    }

    public Array(int dimension, int initialCapacity) {
        super(dimension, initialCapacity);
    }

    public synchronized int size() {
        return super.size();
    }

    public synchronized Object get(int i) {
        return super.get(i);
    }

    public synchronized boolean add(Object o) {
        return super.add(o);
    }

    public synchronized void add(int i, Object o) {
        super.add(i, o);
    }

    public synchronized boolean addAll(Collection c) {
        return super.addAll(c);
    }

    public synchronized boolean addAll(int i, Collection c) {
        return super.addAll(i, c);
    }

    public synchronized void addElement(Object o) {
        super.addElement(o);
    }

    public synchronized void insertElementAt(Object o, int i) {
        super.insertElementAt(o, i);
    }

    public synchronized Object remove(int i) {
        return super.remove(i);
    }

    public synchronized boolean remove(Object o) {
        return super.remove(o);
    }

    public synchronized void removeAllElements() {
        super.removeAllElements();
    }

    public synchronized void removeElementAt(int i) {
        super.removeElementAt(i);
    }

    public synchronized void clear() {
        super.clear();
    }

    public synchronized Object set(int i, Object o) {
        return super.set(i, o);
    }

    public synchronized void setElementAt(Object o, int i) {
        super.setElementAt(o, i);
    }

    public synchronized Object[] toArray() {
        return super.toArray();
    }

    public synchronized Object[] toArray(Object[] a) {
        return super.toArray(a);
    }

    public synchronized int indexOf(Object o) {
        return super.indexOf(o);
    }

    public synchronized boolean contains(Object o) {
        return super.contains(o);
    }

    /**
     * Only creating the iterator holds the lock; walking it afterwards does not, so a walk that
     * must not see concurrent changes has to hold the array's monitor.
     */
    public synchronized Iterator iterator() {
        return super.iterator();
    }

    /**
     * Builds a new map on every call, so a caller can change the returned map without affecting
     * later calls.
     */
    protected Map getAdditionalMetadata() {
        Map additionalMetadata = new CaseInsensitiveMap();
        additionalMetadata.put("type", "synchronized");
        return additionalMetadata;
    }
}
