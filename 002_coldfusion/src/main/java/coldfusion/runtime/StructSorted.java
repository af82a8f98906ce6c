/*
 * A struct whose entries stay ordered by a comparator held in a SortedStructMap. The comparator
 * comes from one of three places: a user function, the sort type, order and lang flag, or the
 * wrapped map's own comparator. With no arguments the comparator stays null and SortedStructMap's
 * default order is used. Copies made through getNewStructObject and getNewMapObject reuse the same
 * comparator, so derived structs keep the parent's order.
 */
package coldfusion.runtime;

import coldfusion.util.CaseInsensitiveMap;
import coldfusion.util.Key;
import coldfusion.util.SortedStructMap;

import java.text.Collator;
import java.util.Comparator;
import java.util.Map;

/**
 * Struct backed by a SortedStructMap, keeping its keys in sorted order
 */
public class StructSorted extends StructOrdered
{

	/**
	 * Label passed with the user function to ArrayUtil.FunctionBasedComparator.
	 */
	private static final String STRUCT_COMPARATOR = "STRUCT_COMPARATOR";
    /**
     * Null only when the no-argument constructor was used. The copy methods test it to choose
     * which SortedStructMap constructor to call.
     */
    private final Comparator comparator;

	public StructSorted() {
		map = new SortedStructMap();
        comparator = null;
	}

	public StructSorted(UDFMethod sorter) {
		comparator = new ArrayUtil.FunctionBasedComparator(sorter,STRUCT_COMPARATOR);
		map = new SortedStructMap(comparator);		
	}

	/**
	 * A null or empty sortType or sortOrder falls back to "text" or "asc". Both switches are
	 * case-sensitive, so "NUMERIC" sorts as text and "DESC" sorts ascending. lang only matters for
	 * non-numeric sorts.
	 */
	public StructSorted(String sortType, String sortOrder, boolean lang) {
		boolean isNumericCompare = false;
		boolean isDescendingCompare = false;
		
		if(sortType == null || sortType.length() == 0) {
			sortType = "text";
		}
		
		switch(sortType) {
			case "numeric":
				isNumericCompare = true;
				break;
			default:
				break;
		}
		
		if(sortOrder == null || sortOrder.length() == 0) {
			sortOrder = "asc";
		}
		
		switch(sortOrder) {
			case "desc":
				isDescendingCompare = true;
				break;
			case "asc":
				isDescendingCompare = false;
				break;
			default:
				break;
		}
		
		// Six outcomes in all, from numeric, collator or plain string comparison in either
		// direction. Each comparator is wrapped so it receives entry keys, not entries.
		if(isDescendingCompare){
			if(isNumericCompare) {
		    	this.comparator = new ComparatorWrapper(new ArrayUtil.ReverseNumberCompare());
		    }else if (lang) {
		    	          
		        // Uses the default locale's collator. CANONICAL_DECOMPOSITION makes canonically
		        // equivalent character sequences compare as equal before strength is applied.
		        Collator collator = Collator.getInstance();
		        collator.setStrength(Collator.IDENTICAL);
		        collator.setDecomposition(Collator.CANONICAL_DECOMPOSITION);
		    	this.comparator = new ComparatorWrapper(new CollatorComparator(collator, true));
		    }else{
		    	this.comparator = new ComparatorWrapper(new ArrayUtil.MyReverseStringCompare(false));
		    }
		}else{
			if(isNumericCompare) {
		    	this.comparator = new ComparatorWrapper(new ArrayUtil.NumberCompare());
		    }else if (lang) {
		    	
		        Collator collator = Collator.getInstance();
		        collator.setStrength(Collator.IDENTICAL);
		        collator.setDecomposition(Collator.CANONICAL_DECOMPOSITION);
		    	this.comparator = new ComparatorWrapper(new CollatorComparator(collator, false));
		    }else{
		    	this.comparator = new ComparatorWrapper(new ArrayUtil.MyStringCompare(false));
		    }			
			
		}
		map = new SortedStructMap(comparator);
	}
	
	/**
	 * Shares an existing comparator so a copy sorts exactly like its source.
	 */
	private StructSorted(Comparator comparator){
		this.comparator = comparator;
		map = new SortedStructMap(comparator);
	}	
	
    @Override
    public Struct getNewStructObject() {
        if(comparator != null)
            return new StructSorted(comparator);
        return new StructSorted();
    }

    /**
     * The size hint is ignored; the copy is sized like any other.
     */
    @Override
    public Struct getNewStructObject(int size) {
        return getNewStructObject();
    }
		
	@Override
	public Map getAdditionalMetadata()
	{
		Map metadata = new CaseInsensitiveMap();
		metadata.put("ordered", SORTED);
		return metadata;
	}
	
	@Override
	public Map getNewMapObject(){
		if(comparator != null)
			return new SortedStructMap(comparator);
		return new SortedStructMap();
	}
	
	private static final String SORTED = "sorted";
	
    public static class InvalidReturnTypeForSortedStructComparatorException extends ApplicationException {}

	/**
	 * The wrapper's map must be a SortedStructMap, or the cast throws ClassCastException.
	 * initialized is reset before initFromWrapper runs.
	 */
	public StructSorted(StructWrapper structWrapper){		
		this(((SortedStructMap)structWrapper.getMap()).getComparator());
		initialized = false;
		initFromWrapper(structWrapper);
	}
	
	private class ComparatorWrapper implements Comparator<SortedStructMap.Entry> {
		
		Comparator c;
		
		public ComparatorWrapper(Comparator c){
			this.c = c;
		}
		
		/**
		 * Compares entries by key alone, so two entries with equal keys compare as 0.
		 */
		public int compare(SortedStructMap.Entry o1, SortedStructMap.Entry o2) {
			return c.compare(o1.getKey(), o2.getKey());
		}
	}
	
	private class CollatorComparator implements Comparator {
	    private Collator collator;
        private boolean reverse;
	    public CollatorComparator(Collator collator, boolean reverse) {
            this.collator = collator;
            this.reverse = reverse;
        }
	    /**
	     * Keys compare by their upper-cased text, so "b" and "A" become "B" and "A", and an
	     * ascending sort puts A first. Any non-Key argument yields 0, meaning equal.
	     */
	    public int compare(Object o1, Object o2) {
            if(o1 instanceof Key && o2 instanceof Key){
                if(((Key)o1).equals((Key)o2))
                    return 0;
                String o1Str = ((Key)o1).getUCasedString(), o2Str = ((Key)o2).getUCasedString();
                if(reverse)
                    return collator.compare(o2Str, o1Str);
                else
                    return collator.compare(o1Str, o2Str);
            } else {
                return 0;
            }
        }
	}
}
