/*
 * Carries out the CFML array built-ins on java.util.List values. An Array records a dimension
 * count, and any other list counts as one-dimensional. Most functions take 1-based positions and
 * convert them to Java's 0-based indices. When a read-only list raises
 * UnsupportedOperationException, they rethrow it as UnsupportedFunctionException naming the
 * function. Closure-based functions fetch the current page from FusionContext and call the UDF
 * once per element through CFPage._invokeUDF, wrapping failures in RuntimeWrapper. Writes into a
 * multi-dimensional Array require the value to be an Array exactly one dimension lower, and the
 * nested comparators and exception types support ArraySort and error reporting.
 */
package coldfusion.runtime;

import coldfusion.filter.FusionContext;
import coldfusion.util.Key;
import coldfusion.util.RuntimeWrapper;
import coldfusion.util.SortedStructMap;
import coldfusion.util.Utils;

import java.math.BigDecimal;
import java.text.Collator;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;

/**
 * This is the util class for the coldfusion functions related to array.
 */
public class ArrayUtil
{

    /**
     * Chooses the concrete class by the flag: Array when isSynchronized is true, otherwise
     * FastArray. Assigning new Array to a FastArray variable shows Array is a FastArray subtype,
     * so callers can treat both alike.
     */
    public static FastArray createArray( int dimension, boolean isSynchronized )
    {
        FastArray array = null;
        if ( isSynchronized )
        {
            array = new Array( dimension );
        }
        else
        {
            array = new FastArray( dimension );
        }
        return array;
    }

    /**
     * Copies the nesting of arrays but not the leaf values. The result is an Array when lst is one
     * and a FastArray otherwise, and it keeps lst's dimension. Nested CFML arrays are copied
     * recursively, while every other element is added by reference.
     */
    static FastArray copy( List lst )
    {
        FastArray result = null;
        if ( lst instanceof Array )
        {
            result = new Array();
        }
        else
        {
            result = new FastArray();
        }
        // The dimension field is set directly; a plain List reports 1 through dimensionOf(List).
        result.dimension = dimensionOf( lst );
        int count = lst.size();
        for ( int i = 0; i < count; i++ )
        {
            // Java native arrays pass IsArray but are excluded here, so they are shared by
            // reference rather than rebuilt through Cast._Array.
            if ( CFPage.IsArray( lst.get( i ) ) && !lst.get( i ).getClass().isArray() )
            {
                result.addElement( copy( Cast._Array( lst.get( i ) ) ) );
            }
            else
            {
                result.addElement( lst.get( i ) );
            }
        }
        return result;
    }

    /**
     * Entry point that starts a fresh identity cache for a top-level duplication.
     */
    static FastArray Duplicate( FastArray src ) throws IllegalAccessException
    {
        return Duplicate(src, null);
    }

    /**
     * The IdentityHashMap keys objects by reference, not equals, so two equal but distinct lists
     * stay separate entries. src is mapped to dst before any element is duplicated, so the cache
     * that ObjectDuplicator.duplicate receives already holds this pair while the elements are
     * processed.
     */
    static FastArray Duplicate( FastArray src, IdentityHashMap refCache ) throws IllegalAccessException
    {
    	FastArray dst = null;
        // Keeps the synchronized Array type when src is one, so the copy has the same class family
        // and dimension as the source.
        if ( src instanceof Array )
            dst = new Array( src.getDimension() );
        else
            dst = new FastArray( src.dimension );
        
        if( refCache == null )
        	refCache = new IdentityHashMap();
        
        refCache.put( src, dst );
        
        for ( int i = 0; i < src.size(); i++ )
        {
            Object obj = src.get( i );
            dst.addElement( ObjectDuplicator.duplicate( obj, refCache ) );
        }
        return dst;
    }

    /**
     * start is 1-based, and a negative start counts back from the end. A negative count means "to
     * the end". Example with size 5: start -2 becomes index 3, so with count -1 the slice holds
     * elements 4 and 5. Start 2 with count 3 gives indices 1..3, which are elements 2 to 4.
     */
    public static List ArraySlice( List v, int start, int count )
    {
        verifySingleDimension( v );
        // Zero is never a valid CFML position, and a start past the last element is rejected
        // before any adjustment.
        if ( start > v.size() || start == 0 )
            throw new InvalidArrayIndexException( start, v.size() );

        // For a negative start, size + start is already 0-based, so it is not decremented again.
        if ( start < 0 )
            start = v.size() + start;
        else
            //start index minus-1 will occurs because array is 1-based and java index is 0 based.
            start--;
        // Catches a negative start larger than the size, e.g. -6 on size 5 gives -1. Note that the
        // exception reports the adjusted value.
        if ( start < 0 )
            throw new InvalidArrayIndexException( start, v.size() );

        int end = 0;
        if ( count >= 0 )
        {
            end = start + count;
        }
        else
        {
            end = v.size();
        }

        // The count may not run past the end: start 4 with count 3 on size 5 gives end 7, which is
        // rejected and reported as 7.
        if ( end > v.size() )
        {
            throw new InvalidArrayIndexException( end, v.size() );
        }

        // The subList view is copied into a new one-dimensional Array, so later changes to v do
        // not show in the result. The elements themselves are shared.
        List returnList = new Array( 1 );
        returnList.addAll( v.subList( start, end ) );
        return returnList;
    }

    public static List ArrayAppend( List v, Object obj )
    {
        return ArrayAppend( v, obj, false );
    }

    /**
     * Adds obj to the end of v and returns v itself. The dimension rule applies only when v is an
     * Array of dimension above 1: obj must then be an Array one dimension lower. The stored value
     * is whatever CfJspPage._arrayAssign returns for obj. With arrayConcat, a List result is added
     * element by element and a Java array is unrolled through reflection. Any other value is added
     * as a single element.
     */
    public static List ArrayAppend( List v, Object obj, boolean arrayConcat )
    {
        if ( v instanceof Array )
        {
            Array a = (Array) v;
            if ( a.getDimension() > 1 )
            {
                if ( !( obj instanceof Array ) )
                {
                    throw new ArrayGenericMultiDimException();
                }
                if ( ( (Array) obj ).getDimension() + 1 != a.getDimension() )
                    throw new ArrayGenericMultiDimException();
            }
        }
        try
        {
            Object ObjBeingAppended = CfJspPage._arrayAssign( obj );
            if ( arrayConcat )
            {
                if ( ObjBeingAppended instanceof List )
                {
                    v.addAll( (List) ObjBeingAppended );
                }
                else
                {
                    if ( ObjBeingAppended.getClass().isArray() )
                    {
                        int length = java.lang.reflect.Array.getLength( ObjBeingAppended );
                        for ( int i = 0; i < length; i++ )
                        {
                            v.add( java.lang.reflect.Array.get( ObjBeingAppended, i ) );
                        }
                    }
                    else
                    {
                        v.add( ObjBeingAppended );
                    }
                }
            }
            else
            {
                v.add( ObjBeingAppended );
            }
        }
        catch ( UnsupportedOperationException e )
        {
            throw new UnsupportedFunctionException( "ArrayAppend", v.getClass().getName() );
        }
        return v;
    }

    /**
     * Shared guard for functions that only accept flat arrays; plain Lists always pass because
     * dimensionOf reports 1 for them.
     */
    public static void verifySingleDimension( List a )
    {
        if ( dimensionOf( a ) != 1 )
            throw new ArrayNotOneDimensionException();
    }

    public static int dimensionOf( List list )
    {
        if ( list instanceof Array )
        {
            return ( (Array) list ).getDimension();
        }
        return 1;
    }

    /**
     * Averages through ArraySum, which also rejects non-numeric elements, then divides as
     * BigDecimal through CfJspPage._divideBD. Example: [1,2,4] sums to 7.0, and 7 divided by 3 is
     * converted to double at the end. An empty list returns 0.0 before any division by zero.
     */
    public static double ArrayAvg( List v )
    {

        int count = v.size();
        verifySingleDimension( v );
        if ( v.size() == 0 )
            return 0.0;
        double arraySum = ArraySum( v );
        BigDecimal arraySumObj = new BigDecimal( arraySum );
        return CfJspPage._divideBD( arraySumObj, new BigDecimal( count ) ).doubleValue();

    }

    public static boolean ArrayClear( List v )
    {
        v.clear();
        return true;
    }

    /**
     * Valid positions are 1 to size. Removal shifts every later element down one place, so indices
     * found earlier for later elements are off by one afterwards.
     */
    public static boolean ArrayDeleteAt( List v, int pos )
    {
        if ( ( pos > 0 ) && ( pos <= v.size() ) )
        {
            v.remove( pos - 1 );

            return true;
        }
        else
        {
            throw new InvalidArrayIndexException( pos, v.size() );
        }
    }

    /**
     * Position must be 1 to size, so position size+1 is rejected; appending goes through
     * ArrayAppend, and an empty list always throws here. The new value takes position pos and the
     * element that was there moves up one. Multi-dimensional targets require an Array value one
     * dimension lower.
     */
    public static boolean ArrayInsertAt( List v, int pos, Object val )
    {
        if ( ( pos <= 0 ) || ( pos > v.size() ) )
            throw new InvalidArrayIndexException( pos, v.size() );

        int listDimension = dimensionOf( v );
        if ( listDimension > 1 )
        {
            if ( !( val instanceof Array ) )
                throw new ArrayGenericMultiDimException();
            Array valArray = (Array) val;
            if ( valArray.getDimension() + 1 != listDimension )
                throw new ArrayGenericMultiDimException();
        }
        try
        {
            v.add( ( pos - 1 ), CfJspPage._arrayAssign( val ) );
            return true;
        }
        catch ( UnsupportedOperationException e )
        {
            throw new UnsupportedFunctionException( "ArrayInsertAt", v.getClass().getName() );
        }
    }

    /**
     * Positions past the end answer false instead of throwing, while zero or negative positions
     * still throw. A slot holding null counts as undefined, such as the padding left by ArraySet
     * or ArrayResize.
     */
    public static boolean ArrayIsDefined( List v, int pos )
    {
        if ( pos <= 0 )
        {
            throw new InvalidArrayIndexException( pos, v.size() );
        }
        else if ( pos > v.size() )
            return false;
        else
        {
            Object o = v.get( pos - 1 );
            return ( null != o );
        }
    }

    public static boolean ArrayIsEmpty( List v )
    {
        // A null list gives false rather than true.
        return ( ( null != v ) && ( v.size() == 0 ) );
    }

    public static int ArrayLen( List array )
    {
        return array.size();
    }

    /**
     * The first element seeds max, so an all-negative list still returns its true maximum. An
     * empty list returns 0. Any conversion failure is reported with the 1-based position of the
     * offending element.
     */
    public static double ArrayMax( List v )
    {
        verifySingleDimension( v );
        double max = 0;
        int vsize = v.size();
        for ( int i = 0; i < vsize; i++ )
        {
            try
            {
                if ( i == 0 )
                {
                    max = Cast._double( v.get( i ) );
                }
                else
                {
                    double comp = Cast._double( v.get( i ) );
                    if ( comp > max )
                        max = comp;
                }
            }
            catch ( Exception e )
            {
                throw new ValueNotNumericException( i + 1 );
            }

        }
        return max;
    }

    /**
     * Mirror of ArrayMax: the first element seeds min, an empty list returns 0, and a failed
     * conversion reports the 1-based position.
     */
    public static double ArrayMin( List v )
    {
        verifySingleDimension( v );
        double min = 0;
        int vsize = v.size();
        for ( int i = 0; i < vsize; i++ )
        {
            try
            {
                if ( i == 0 )
                {
                    min = Cast._double( v.get( i ) );
                }
                else
                {

                    double comp = Cast._double( v.get( i ) );
                    if ( comp < min )
                        min = comp;
                }
            }
            catch ( Exception e )
            {
                throw new ValueNotNumericException( i + 1 );
            }
        }
        return min;
    }

    /**
     * Same dimension rule as ArrayAppend. The value goes to index 0, shifting every existing
     * element up one position.
     */
    public static boolean ArrayPrepend( List v, Object val )
    {
        if ( v instanceof Array )
        {
            Array a = (Array) v;
            if ( a.getDimension() > 1 )
            {
                if ( !( val instanceof Array ) )
                {
                    throw new ArrayGenericMultiDimException();
                }
                if ( ( (Array) val ).getDimension() + 1 != a.getDimension() )
                    throw new ArrayGenericMultiDimException();
            }
        }
        try
        {
            v.add( 0, CfJspPage._arrayAssign( val ) );
            return true;
        }
        catch ( UnsupportedOperationException e )
        {
            throw new UnsupportedFunctionException( "ArrayPrepend", v.getClass().getName() );
        }
    }

    /**
     * Only grows the list: a target size at or below the current size returns true without
     * truncating, and sizes of zero or less throw. New slots get null for ArgumentList and
     * one-dimensional arrays. For an Array of dimension N they get a fresh Array of dimension N-1,
     * so a 3-dimensional array grown from 2 to 4 gains two 2-dimensional slots.
     */
    public static boolean ArrayResize( List v, int size )
    {
        if ( size <= 0 )
            throw new ArrayResizeException();
        if ( v.size() >= size )
            return true;
        else
        {
            Object filler;
            if ( v instanceof ArgumentList )
            {
                filler = null;
            }
            else
            {
                if ( ( (Array) v ).getDimension() == 1 )
                {
                    filler = null;
                }
                else
                {
                    int newdim = ( (Array) v ).getDimension() - 1;
                    filler = new Array( newdim );
                }
            }
            try
            {
                // Every added slot receives CfJspPage._arrayAssign applied to the same filler
                // object created above.
                for ( int i = v.size(); i < size; i++ )
                {
                    v.add( CfJspPage._arrayAssign( filler ) );
                }
                return true;
            }
            catch ( UnsupportedOperationException e )
            {
                throw new UnsupportedFunctionException( "ArrayResize", v.getClass().getName() );
            }
        }
    }

    /**
     * Fills positions s to e inclusive, both 1-based, with val, growing the list as needed.
     * Example: size 2 with s=5 and e=6 pads indices 2 and 3 with null, then appends val twice,
     * giving size 6. With size 3, s=2 and e=5, indices 1 and 2 are overwritten and two values are
     * appended.
     */
    public static boolean ArraySet( List v, int s, int e, Object val )
    {
        if ( ( s > e ) || ( s == 0 ) )
            throw new ArraySetRangeException( s, e );

        int dimension = dimensionOf( v );
        if ( dimension > 1 )
        {
            if ( !( val instanceof Array ) )
                throw new ArrayGenericMultiDimException();
            if ( ( (Array) val ).getDimension() + 1 != dimension )
                throw new ArrayGenericMultiDimException();
        }

        try
        {
            // Add null elements to pad the array if it's shorter than 's'
            if ( v.size() < s )
            {
                // Padding stops at index s-2, so the list reaches exactly s-1 elements and the
                // loop below writes position s by appending.
                for ( int i = v.size(); i < ( s - 1 ); i++ )
                    v.add( null );
            }

            boolean isValArray = val instanceof Array; // wheter the inserting val is an Array
            for ( int i = s - 1; i < e; i++ )
            {
                // An Array value is copied for each slot so the slots do not share one nested
                // array; any other value is stored by the same reference in every slot.
                Object obj = isValArray ? copy( (Array) val ) : val;
                if ( i < v.size() )
                {
                    v.set( i, obj );
                }
                else
                {
                    v.add( obj );
                }
            }
        }
        catch ( UnsupportedOperationException exp )
        {
            throw new UnsupportedFunctionException( "ArraySet", v.getClass().getName() );
        }

        return true;
    }

    public static boolean ArraySort( List v, String sort_type, String sort_order )
    {
        return ArraySort( v, sort_type, sort_order, false );
    }

    /**
     * "text" or an empty type sorts the string forms of simple values: case-sensitive by code unit
     * through MyStringCompare, or through a default-locale Collator at IDENTICAL strength when
     * localeSensitive is set. "numeric" sorts with NumberCompare after checking every element.
     * "textnocase" uses compareToIgnoreCase, or a Collator at TERTIARY strength. Elements are
     * checked before sorting so errors name a 1-based position.
     */
    public static boolean ArraySort( List v, String sort_type, String sort_order, boolean localeSensitive )
    {
        // Check for one dimensional array
        verifySingleDimension( v );

        // Check if text or empty is passed - if so, sort it
        if ( sort_type.equalsIgnoreCase( "text" ) || sort_type.length() == 0 )
        {
            int vsize = v.size();
            for ( int i = 0; i < vsize; i++ )
            {
                if ( !CFPage.IsSimpleValue( v.get( i ) ) )
                {
                    throw new ArraySortSimpleValueException( i + 1 );
                }
            }
            if ( localeSensitive )
            {
                Collator collator = Collator.getInstance();
                collator.setStrength( Collator.IDENTICAL );
                collator.setDecomposition( Collator.CANONICAL_DECOMPOSITION );
                // Collections.sort is a stable merge sort, so elements that compare equal keep
                // their relative order in the ascending pass.
                Collections.sort( v, collator );
            }
            else
            {
                Collections.sort( v, new MyStringCompare() );
            }
        }
        else if ( sort_type.equalsIgnoreCase( "numeric" ) )
        {
            int vsize = v.size();

            for ( int i = 0; i < vsize; i++ )
            {
                if ( !( CFPage.IsNumeric( v.get( i ) ) || CFPage.IsNumericDate( v.get( i ) ) ) )
                {
                    throw new ValueNotNumericException( i + 1 );
                }
            }
            Collections.sort( v, new NumberCompare() );

        }
        else if ( sort_type.equalsIgnoreCase( "textnocase" ) )
        {
            int vsize = v.size();
            for ( int i = 0; i < vsize; i++ )
            {
                if ( !CFPage.IsSimpleValue( v.get( i ) ) )
                {
                    throw new ArraySortSimpleValueException( i + 1 );
                }
            }
            if ( localeSensitive )
            {
                Collator collator = Collator.getInstance();
                collator.setStrength( Collator.TERTIARY );
                collator.setDecomposition( Collator.CANONICAL_DECOMPOSITION );
                Collections.sort( v, collator );
            }
            else
            {
                Collections.sort( v, new MyStringCompare( false ) );
            }
        }
        else
        {
            throw new InvalidSortTypeException( sort_type );
        }

        // Check valid sort order - if not throw exception
        if ( sort_order.length() == 0 )
            sort_order = "asc";
        // The order is checked only after v has already been sorted in place, so an invalid order
        // throws with v left in ascending order. Descending is produced by reversing the ascending
        // result, which also reverses the order of ties.
        if ( sort_order.equalsIgnoreCase( "desc" ) || sort_order.equalsIgnoreCase( "asc" ) )
        {
            if ( sort_order.equalsIgnoreCase( "desc" ) )
                Collections.reverse( v );
        }
        else
        {
            throw new InvalidSortOrderException( sort_order );
        }

        return true;
    }

    /**
     * The UDF receives pairs of elements through FunctionBasedComparator, and its integer result
     * orders them.
     */
    public static boolean ArraySort( List list, UDFMethod sortFunc )
    {
        verifySingleDimension( list );
        Collections.sort( list, new FunctionBasedComparator( sortFunc ) );
        return true;
    }

    /**
     * The closure receives the element, its 1-based position and the list itself; its return value
     * is ignored. size() is re-read on every pass, so a closure that adds or removes elements
     * changes how many iterations run. Every failure, CFML exceptions included, leaves wrapped in
     * RuntimeWrapper.
     */
    public static void ArrayEach( List list, UDFMethod closureFunc )
    {
        FusionContext fusionContext = FusionContext.getCurrent();
        CFPage cfpage = (CFPage) fusionContext.pageContext.getPage();
        for (int i = 0; i < list.size(); i++) {
            Object item = list.get(i);
            try {
                CFPage._invokeUDF(closureFunc, closureFunc.getName(), cfpage, new Object[]{ item, i + 1, list });
            } catch (Throwable e) {
                throw new RuntimeWrapper(e);
            }
        }
    }

    /**
     * find returns 0 for "not found", so any position makes this true.
     */
    public static boolean ArrayContains( List list, Object obj )
    {
        return ( find( list, obj ) != 0 );
    }

    /**
     * Inherits findNoCase's rule that elements before a match must be String, Boolean or Number,
     * otherwise it throws instead of answering false.
     */
    public static boolean ArrayContainsNoCase( List list, Object obj )
    {
        return ( findNoCase( list, obj ) != 0 );
    }

    public static int find( List list, Object obj )
    {
        return find( list, obj, false );
    }

    public static int findNoCase( List list, Object obj )
    {
        return find( list, obj, true );
    }

    /**
     * Returns the 1-based position of the first element for which the closure, given only the
     * element, returns true, or 0 if none does. A null result is thrown inside the try and so
     * reaches the Throwable handler, which means it leaves wrapped in RuntimeWrapper. A failed
     * boolean conversion throws InvalidReturnTypeForArrayFindException directly.
     */
    public static int find( List list, UDFMethod findClosure )
    {
        FusionContext fusionContext = FusionContext.getCurrent();
        CFPage cfpage = (CFPage) fusionContext.pageContext.getPage();
        for (int i = 0; i < list.size(); i++) {
            Object item = list.get(i);
            try {
                Object retVal = CFPage._invokeUDF(findClosure, findClosure.getName(), cfpage, new Object[]{ item });
                if (retVal == null)
                {
                	throw new InvalidReturnTypeForArrayFindException();
                }
                if (Cast._boolean(retVal))
                	return i + 1;
            } catch (Cast.BooleanConversionException ex) {
            	throw new InvalidReturnTypeForArrayFindException();
            } catch (Cast.BooleanStringConversionException ex) {
            	throw new InvalidReturnTypeForArrayFindException();
            } catch (Throwable e) {
            	throw new RuntimeWrapper(e);
            }
        }
        return 0;
    }

    /**
     * Returns the 1-based index of the first element equal to obj, or 0. With ignoreCase, each
     * element reached must be a String, Boolean or Number, and elements after the match are not
     * checked.
     */
    private static int find( List list, Object obj, boolean ignoreCase )
    {
        for (int i = 0; i < list.size(); i++)
        {
            Object item = list.get(i);
            // The constructor stores this message text in the exception's inputArray field.
            if ( ignoreCase && ! (item instanceof String || item instanceof Boolean || item instanceof Number) )
            	throw new InvalidArgumentforArrayFindNoCase( "Valid datatypes in array are String|Boolean|Number. " );
            if ( Utils.cfobjectEquals( item, obj, ignoreCase ) )
                return i + 1;
        }
        return 0;
    }

    public static List findAll(List list, Object obj) {
        return findAll( list, obj, false );
    }

    public static List findAllNoCase(List list, Object obj) {
        return findAll( list, obj, true );
    }

    /**
     * Collects the 1-based position of every element equal to obj, in ascending order, into a new
     * one-dimensional Array; no match gives an empty Array. Unlike find, the no-case path here
     * applies no element type check.
     */
    private static List findAll( List list, Object obj, boolean ignoreCase ) {
        List arrayOfIndices = new Array( 1 );
        for (int i = 0; i < list.size(); i++)
        {
            Object item = list.get(i);
            if ((Utils.cfobjectEquals(item, obj, ignoreCase)))
                arrayOfIndices.add( i + 1 );
        }
        return arrayOfIndices;
    }

    /**
     * Same closure contract and exception handling as find(List, UDFMethod), but it scans the
     * whole list and collects every matching position.
     */
    public static List findAll( List list, UDFMethod findClosure )
    {
        List arrayOfIndices = new Array( 1 );
        FusionContext fusionContext = FusionContext.getCurrent();
        CFPage cfpage = (CFPage) fusionContext.pageContext.getPage();
        for (int i = 0; i < list.size(); i++) {
            Object item = list.get(i);
            try {
                Object retVal = CFPage._invokeUDF(findClosure, findClosure.getName(), cfpage, new Object[]{ item });
                if (retVal == null)
                {
                    throw new InvalidReturnTypeForArrayFindException();
                }
                if (Cast._boolean(retVal))
                    arrayOfIndices.add( i + 1 );
            } catch (Cast.BooleanConversionException ex) {
                throw new InvalidReturnTypeForArrayFindException();
            } catch (Cast.BooleanStringConversionException ex) {
                throw new InvalidReturnTypeForArrayFindException();
            } catch (Throwable e) {
                throw new RuntimeWrapper(e);
            }
        }
        return arrayOfIndices;
    }

    /**
     * The closure receives the element, its 1-based position and the list. Kept elements are added
     * by reference, in their original order, to a new one-dimensional Array, and the input list is
     * not changed. As in find, a null result is wrapped in RuntimeWrapper, while a non-boolean one
     * throws InvalidReturnTypeForArrayFilterException directly.
     */
    public static List ArrayFilter( List list, UDFMethod filterFunc )
    {
        FusionContext fusionContext = FusionContext.getCurrent();
        List result_List = new Array( 1 );
        CFPage cfpage = ( CFPage ) fusionContext.pageContext.getPage();
        for ( int i = 0; i < list.size(); i++ )
        {
            Object item = list.get( i );
            try
            {
                Object retVal = CFPage._invokeUDF( filterFunc, filterFunc.getName(), cfpage, new Object[] { item, i + 1, list } );
                if ( retVal == null )
                {
                    throw new InvalidReturnTypeForArrayFilterException();
                }
                if ( Cast._boolean( retVal ) )
                    result_List.add(item);
            }
            catch( Cast.BooleanConversionException ex )
            {
                throw new InvalidReturnTypeForArrayFilterException();
            }
            catch( Cast.BooleanStringConversionException ex )
            {
                throw new InvalidReturnTypeForArrayFilterException();
            }
            catch( Throwable ex )
            {
                throw new RuntimeWrapper( ex );
            }
        }
        return result_List;
    }

    /**
     * Removes only the first equal element and reports false when none exists; later duplicates
     * stay.
     */
    public static boolean ArrayDelete( List list, Object obj )
    {
        int index = find(list, obj);
        if (index != 0)
            return ArrayDeleteAt( list, index );
        return false;
    }

    /**
     * The search goes through findNoCase, so an unsupported element type before the match throws
     * instead of returning false.
     */
    public static boolean ArrayDeleteNoCase( List list, Object obj )
    {
        int index = findNoCase( list, obj );
        if ( index != 0 )
            return ArrayDeleteAt( list, index );
        return false;
    }

    /**
     * Each closure result, given the element, its 1-based position and the list, is added as is to
     * a new one-dimensional Array in source order. The result has the same length as the input,
     * because every iteration adds exactly one value.
     */
    public static List ArrayMap( List list, UDFMethod mapFunc )
    {
        FusionContext fusionContext = FusionContext.getCurrent();
        List resultList = new Array( 1, list.size( ) );
        CFPage cfpage = (CFPage) fusionContext.pageContext.getPage();
        for (int i = 0 ; i < list.size(); i++) {
            Object item = list.get(i);
            try {
                Object retVal = CFPage._invokeUDF(mapFunc, mapFunc.getName(), cfpage, new Object[] { item, i + 1, list });
                resultList.add( retVal );
            } catch (Throwable e) {
                throw new RuntimeWrapper( e );
            }
        }
        return resultList;
    }

    /**
     * Threads an accumulator through the closure as (accumulator, element, position, list).
     * Example with a summing closure and initialValue 0 over [1,2,3]: 0+1=1, 1+2=3, 3+3=6. An
     * empty list returns initialValue unchanged without calling the closure.
     */
    public static Object ArrayReduce( List list, UDFMethod reduceFunc, Object initialValue )
    {
        FusionContext fusionContext = FusionContext.getCurrent();
        CFPage cfpage = (CFPage) fusionContext.pageContext.getPage();

        Object result = initialValue;
        for ( int i = 0 ; i < list.size(); i++ ) {
            Object item = list.get(i);
            try {
                result = CFPage._invokeUDF(reduceFunc, reduceFunc.getName(), cfpage,
                                            new Object[] { result, item, i + 1, list });
        } catch (Throwable e) {
                throw new RuntimeWrapper( e );
            }
        }
        return result;
    }

    /**
     * Each value goes through Cast._double and then an exact BigDecimal. The additions are exact,
     * so rounding happens once in the final doubleValue. An empty list sums to 0.0, and a failed
     * conversion reports the element's 1-based position.
     */
    public static double ArraySum( List v )
    {

        double sum = 0.0;

        verifySingleDimension( v );
        int vsize = v.size();
        BigDecimal result = new BigDecimal( sum );
        for ( int i = 0; i < vsize; i++ )
        {
            try
            {
                result = result.add( new BigDecimal( Cast._double( v.get( i ) ) ) );
            }
            catch ( Exception e )
            {
                throw new ValueNotNumericException( i + 1 );
            }
        }
        return result.doubleValue();

    }

    /**
     * Positions arrive 1-based and are made 0-based first. Range errors report the caller's
     * original position by adding the 1 back, and swapping a position with itself leaves the list
     * unchanged.
     */
    public static boolean ArraySwap( List array, int position1, int position2 )
    {
        position1--;
        position2--;
        if (position1 >= array.size())
            throw new ArraySwapRangeException( position1 + 1, array.size() );
        if (position2 >= array.size())
            throw new ArraySwapRangeException( position2 + 1, array.size() );
        Object temp = array.get( position1 );
        try
        {
            array.set( position1, array.get( position2 ) );
            array.set( position2, temp );
        }
        catch ( UnsupportedOperationException e )
        {
            throw new UnsupportedFunctionException( "ArraySwap", array.getClass().getName() );
        }
        return true;
    }

    /**
     * Joins the string form of each element, with the delimiter placed before every element except
     * the first. For example, [1,2,3] joined with "," gives "1,2,3", and an empty list gives an
     * empty string. Multi-dimensional arrays are rejected.
     */
    public static String ArrayToList( List a, String delimiter )
    {

        verifySingleDimension( a );
        StringBuffer str = new StringBuffer();
        int asize = a.size();
        for ( int i = 0; i < asize; i++ )
        {

            if ( i != 0 )
                str.append( delimiter );
            str.append( Cast._String( a.get( i ) ) );

        }
        return str.toString();
    }

    /**
     * Overload for any Collection, which joins in iterator order with no dimension check. Callers
     * whose argument has static type List bind to the List overload at compile time.
     */
    public static String ArrayToList( Collection col, String delimiter )
    {
        StringBuffer str = new StringBuffer();
        Iterator iterator = col.iterator();
        boolean started = false;
        while ( iterator.hasNext() )
        {
            if ( started )
                str.append( delimiter );
            str.append( Cast._String( iterator.next() ) );
            started = true;
        }
        return str.toString();
    }

    /**
     * Only Array targets of dimension above 1 are checked. The element's dimension comes from
     * dimensionOf(Object): Array gives its dimension, other Lists give 1 and anything else gives
     * 0. Example with a 3-dimensional target: a 2-dimensional element passes, a scalar (0) raises
     * ArrayAssignmentInvalidScalarException, and a 3-dimensional element raises
     * ArrayAssignmentDimensionException.
     */
    public static void checkArrayAssignmentDimensionality( Object target, Object element )
    {
        if ( target instanceof Array )
        {
            // target has static type Object, so this binds to dimensionOf(Object) rather than the
            // List overload.
            int targetDimension = dimensionOf( target );
            if ( targetDimension > 1 )
            {
                int elementDimension = dimensionOf( element );
                if ( elementDimension != targetDimension - 1 )
                {
                    if ( elementDimension == 3 )
                    {
                        throw new ArrayAssignmentDimensionException( element, elementDimension );
                    }
                    else
                        throw new ArrayAssignmentInvalidScalarException( element );
                }
            }
        }
    }

    /**
     * Unlike dimensionOf(List), non-list values report 0, which lets callers tell a scalar from a
     * flat list.
     */
    public static int dimensionOf( Object x )
    {
        if ( x instanceof Array )
        {
            return ( (Array) x ).getDimension();
        }
        else if ( x instanceof List )
        {
            return 1;
        }
        else
        {
            return 0;
        }
    }

    /**
     * Compares the Cast._String forms of both operands. In case-sensitive mode String.compareTo
     * orders by UTF-16 code units, so "B" sorts before "a".
     */
    static class MyStringCompare implements Comparator
    {
        /**
         * The default is overwritten by both constructors: the no-argument form turns case
         * sensitivity on.
         */
        boolean CaseSensitive = false;

        public MyStringCompare()
        {
            CaseSensitive = true;
        }

        public MyStringCompare( boolean b )
        {
            CaseSensitive = b;
        }

        @Override
        public int compare( Object a, Object b )
        {
            String sa = Cast._String( a );
            String sb = Cast._String( b );
            if ( !CaseSensitive )
                return sa.compareToIgnoreCase( sb );
            return sa.compareTo( sb );
        }
    }

    /**
     * Same conversion as MyStringCompare with the operands swapped, which yields descending string
     * order.
     */
    static class MyReverseStringCompare implements Comparator
    {
        boolean CaseSensitive = false;

        public MyReverseStringCompare()
        {
            CaseSensitive = true;
        }

        public MyReverseStringCompare( boolean b )
        {
            CaseSensitive = b;
        }

        @Override
        public int compare( Object a, Object b )
        {
            String sa = Cast._String( a );
            String sb = Cast._String( b );
            if ( !CaseSensitive )
                return sb.compareToIgnoreCase( sa );
            return sb.compareTo( sa );
        }
    }

    /**
     * Orders by the Cast._double value of each operand. ArraySort checks every element before
     * using it, so the fallback to 0 below only applies when the comparator is used elsewhere.
     */
    static class NumberCompare implements Comparator
    {
        @Override
        public int compare( Object a, Object b )
        {
            try
            {
                double da = Cast._double( a );
                double db = Cast._double( b );
                if ( da < db )
                    return -1;
                else if ( da > db )
                    return 1;
                else
                    return 0;
            }
            catch ( NumberFormatException e )
            {
                // Only NumberFormatException is absorbed, by treating the pair as equal; any other
                // exception from Cast._double propagates.
                return 0;
            }
        }

        /**
         * Any NumberCompare equals any other, and because of instanceof this includes a
         * ReverseNumberCompare.
         */
        @Override
        public boolean equals( Object c )
        {
            if ( c instanceof NumberCompare )
                return true;
            return false;
        }
    }

    /**
     * NumberCompare with the operands swapped, which gives descending order.
     */
    static class ReverseNumberCompare extends NumberCompare
    {
        @Override
        public int compare( Object a, Object b )
        {
            return super.compare( b, a );
        }
    }

    /**
     * Orders values by calling a CFML function with two arguments and converting its result to an
     * int. The page is captured from the current FusionContext at construction time and reused for
     * every comparison.
     */
    static class FunctionBasedComparator implements Comparator {

        private UDFMethod sortFunction;
        private CFPage cfpage;
        // StructSorted passes its label: the function then orders a sorted struct's keys
        private String comparatorType;

        FunctionBasedComparator(UDFMethod sortFunc) {
            this.sortFunction = sortFunc;
            FusionContext fusionContext = FusionContext.getCurrent();
            this.cfpage = (CFPage) fusionContext.pageContext.getPage();
        }

        FunctionBasedComparator(UDFMethod sortFunc, String comparatorType) {
            this(sortFunc);
            this.comparatorType = comparatorType;
        }

        /**
         * Sorted-struct entries are first reduced to their keys, and Key objects to their key
         * strings, before the UDF is called. The invalid-return exceptions are thrown inside the
         * outer try, so they reach the Throwable handler too. Every failure, including a null or
         * non-numeric result, therefore leaves this method wrapped in RuntimeWrapper.
         */
        @Override
        public int compare(Object a, Object b) {
            try {
                // a sorted struct hands over its entries: the function gets their keys
                if(a instanceof SortedStructMap.Entry)
                    a = ((SortedStructMap.Entry)a).getKey();
                if(b instanceof SortedStructMap.Entry)
                    b = ((SortedStructMap.Entry)b).getKey();
                // array key should be replaced by string value
                if(a instanceof Key)
                    a = ((Key)a).getKeyString();
                if(b instanceof Key)
                    b = ((Key)b).getKeyString();
                Object retVal = CFPage._invokeUDF(sortFunction, sortFunction.getName(), cfpage, new Object[]{a, b});
                if (retVal == null)
                    throw invalidReturnType();
                try {
                    return Cast._int(retVal);

                } catch (Cast.NumberConversionException e) {
                    throw invalidReturnType();
                }

            } catch (Throwable e) {
                throw new RuntimeWrapper(e);
            }

        }

        /**
         * A non-null comparatorType means the comparator was built for a sorted struct, so the
         * struct-specific exception is chosen; otherwise the ArraySort one is.
         */
        private ApplicationException invalidReturnType() {
            if (comparatorType != null)
                return new StructSorted.InvalidReturnTypeForSortedStructComparatorException();
            return new InvalidReturnTypeForArraySortException();
        }

        /**
         * Any two FunctionBasedComparator instances compare as equal, regardless of the function
         * they wrap.
         */
        @Override
        public boolean equals(Object c) {
            if (c instanceof FunctionBasedComparator)
                return true;
            return false;
        }

    }
    //EXCEPTIONS --

    public static class InvalidArrayCountException extends ExpressionException
    {
        /**
         * The count value that was rejected, kept as a public field for error reporting.
         */
        public int count;
        /**
         * The array length that count was checked against.
         */
        public int len;

        InvalidArrayCountException( int count, int len )
        {
            this.count = count;
            this.len = len;
        }
    }

    public static class InvalidReturnTypeForArrayFindException extends coldfusion.runtime.ApplicationException
    {
    }
    public static class InvalidArgumentforArrayFindNoCase extends coldfusion.runtime.ApplicationException
    {
        private static final long serialVersionUID = 1L;
        /**
         * Holds whatever object the thrower supplies; find passes the message text describing the
         * permitted element types.
         */
        public Object inputArray;

        public InvalidArgumentforArrayFindNoCase( Object inputArray )
        {
            this.inputArray = inputArray;
        }
    }
    public static class InvalidReturnTypeForArrayFilterException extends coldfusion.runtime.ApplicationException
    {
    }
    public static class InvalidReturnTypeForArraySortException extends coldfusion.runtime.ApplicationException
    {
    }
    /**
     * Subclass of ArrayAssignmentInvalidScalarException, so a handler for the scalar case also
     * catches this one.
     */
    public static class ArrayAssignmentDimensionException extends ArrayAssignmentInvalidScalarException
    {
        /**
         * The dimension of the rejected element, which checkArrayAssignmentDimensionality sets
         * only when it is 3.
         */
        public int elementDimension;

        public ArrayAssignmentDimensionException( Object element, int elementDimension )
        {
            super( element );
            this.elementDimension = elementDimension;
        }
    }
    public static class ArrayAssignmentInvalidScalarException extends ExpressionException
    {
        public String elementType;

        /**
         * Records the fully qualified class name of the rejected element for the error message.
         */
        public ArrayAssignmentInvalidScalarException( Object element )
        {
            elementType = element.getClass().getName();
        }
    }

}
