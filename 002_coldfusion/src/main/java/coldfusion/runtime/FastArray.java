/*
 * Backs CF arrays with an ArrayList that records its dimension, limited to 1 to 3 when given
 * explicitly. It reports element additions, removals and replacements to an optional
 * MemoryTrackerProxy: each overridden mutator calls the superclass first and then notifies the
 * proxy if one is set. Equality is structural against any List and recurses through CFComparable
 * elements. Serialization swaps in an ArrayWrapper carrying the dimension and elements, and
 * returned metadata merges built-in entries with whatever was stored through setMetaData.
 */
package coldfusion.runtime;

import coldfusion.monitor.memory.MemoryTrackable;
import coldfusion.monitor.memory.MemoryTrackerProxy;
import coldfusion.util.CaseInsensitiveMap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

public class FastArray extends ArrayList implements MemoryTrackable,CFComparable
{

    protected int dimension;
    /**
     * Transient, so it is not serialized. While it is null, no notifications are sent.
     */
    protected transient MemoryTrackerProxy mtProxy;
    Map metadata;
    
    /**
     * The no-argument form sets dimension 1 and skips the range check.
     */
    public FastArray()
    {
        dimension = 1;
    }

    public FastArray(int d)
    {
        this(d, 10);
    }

    public FastArray(int d, int initialcapacity)
    {
        super(initialcapacity);
        // Dimensions outside 1 to 3 are rejected; for example, 4 throws
        // ArrayConstructorDimensionException.
        if(d < 1 || d > 3)
        {
            throw new ArrayConstructorDimensionException(d);
        } else
        {
            dimension = d;
            return;
        }
    }

    public int getDimension()
    {
        return dimension;
    }

    public int getScopeType()
    {
        return -1;
    }

    public MemoryTrackerProxy getMemoryTrackerProxy()
    {
        return mtProxy;
    }

    public synchronized void setMemoryTrackerProxy(MemoryTrackerProxy mtp)
    {
        mtProxy = mtp;
    }

    public Iterator valuesIterator()
    {
        return iterator();
    }

    /**
     * Compares element by element: a null must pair with a null, CFComparable elements compare
     * recursively and share cirRefMap, and others use equals. Lists of different length are
     * unequal, since both iterators must finish together.
     */
    public boolean objectEquals(Object o, IdentityHashMap<Object, Map> cirRefMap)
    {
        if(o == this)
            return true;
        if(!(o instanceof List))
            return false;
        ListIterator e1 = listIterator();
        ListIterator e2 = ((List)o).listIterator();
        for(; e1.hasNext() && e2.hasNext();)
        {
            Object o1 = e1.next();
            Object o2 = e2.next();
            if(o1 == null)
            {
                if(o2 != null)
                    return false;
            } else
            if(o1 instanceof CFComparable)
            {
                if(!((CFComparable)o1).objectEquals(o2, cirRefMap))
                    return false;
            } else
            if(!o1.equals(o2))
                return false;
        }

        return !e1.hasNext() && !e2.hasNext();
    }

    public boolean add(Object o)
    {
        boolean ret = super.add(o);
        if(mtProxy != null)
            mtProxy.onAddObject(o);
        return ret;
    }

    public boolean addAll(Collection c)
    {
        boolean ret = super.addAll(c);
        if(mtProxy != null)
            mtProxy.onAddCollection(c);
        return ret;
    }

    public boolean addAll(int i, Collection c)
    {
        boolean ret = super.addAll(i, c);
        if(mtProxy != null)
            mtProxy.onAddCollection(c);
        return ret;
    }

    public void addElement(Object o)
    {
        super.add(o);
        if(mtProxy != null)
            mtProxy.onAddObject(o);
    }

    public void insertElementAt(Object o, int i)
    {
        super.add(i, o);
        if(mtProxy != null)
            mtProxy.onAddObject(o);
    }

    public Object remove(int i)
    {
        Object o = super.remove(i);
        // Reports the removed element only when it is non-null, whereas removeElementAt reports
        // whatever it removed.
        if(o != null && mtProxy != null)
            mtProxy.onRemoveObject(o);
        return o;
    }

    public void removeAllElements()
    {
        super.clear();
        if(mtProxy != null)
            mtProxy.resetMemory();
    }

    public void removeElementAt(int i)
    {
        Object o = get(i);
        super.remove(i);
        if(mtProxy != null)
            mtProxy.onRemoveObject(o);
    }

    void setSize(int size)
    {
        ensureCapacity(size);
        // Pads with nulls through add, so each padding slot is reported to the proxy. A size at or
        // below the current one changes nothing.
        for(; size() < size; add(null));
    }

    public Object set(int i, Object newVal)
    {
        Object oldVal = super.set(i, newVal);
        if(mtProxy != null)
            mtProxy.onReplace(newVal, oldVal);
        return oldVal;
    }

    public void setElementAt(Object newVal, int i)
    {
        Object oldVal = get(i);
        super.set(i, newVal);
        if(mtProxy != null)
            mtProxy.onReplace(newVal, oldVal);
    }


    /**
     * Serialization writes an ArrayWrapper holding the dimension and a new list of the current
     * elements. The proxy and the metadata are not included.
     */
    public Object writeReplace() {
        ArrayWrapper arrayWrapper = new ArrayWrapper();
        arrayWrapper.setDimension(dimension);
        ArrayList valueList = new ArrayList(this);
        arrayWrapper.setValueList(valueList);
        return arrayWrapper;
    }
    
    public final Map getMetaData()
    {
        // Starts from the built-in entries, which here hold type "unsynchronized", then overlays
        // the stored metadata, so stored keys win on a clash. The null check covers a subclass
        // that returns null.
        Map copy = getAdditionalMetadata();
        if(metadata != null)
        {
            if(copy == null)
                copy = new CaseInsensitiveMap();
            copy.putAll(metadata);
        }
        return copy;
    }

    public void setMetaData(Map metadata2)
    {
        metadata = metadata2;
    }

    protected Map getAdditionalMetadata()
    {
        Map additionalMetadata = new CaseInsensitiveMap();
        additionalMetadata.put("type", "unsynchronized");
        return additionalMetadata;
    }
}
