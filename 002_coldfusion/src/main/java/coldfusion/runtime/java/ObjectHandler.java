/*
 * Introspects one Java class once, then picks the constructor or method that fits a given set of
 * runtime arguments. The constructor fills public fields, constructors and callable public methods
 * into lookup maps, and records each member's parameter types in mParamMap, which every matching
 * step reads. findMethod and findConstructor resolve by Java widening rules and return null when
 * nothing fits. The UsingCFMLRules variants resolve by CFML conversion rules and narrow further by
 * argument values and exact type names. Method lookups try the exact-case name map before the
 * case-insensitive one, and candidates still tied after the most-specific pass raise
 * MethodSelectionException.
 */
package coldfusion.runtime.java;

import coldfusion.util.CaseInsensitiveMap;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Member;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class ObjectHandler implements Introspectable
{

    /**
     * this stores the class for which we are creating introspection
     */
    private Class mClazz;
    /**
     * map of methods maintained with the method name in uppercase
     */
    private Map<String, List< Method >> mMethodMap;
    // a map of methods without uppercasing the method names.
    private Map<String, List< Method >> exactMethodMap;
    // a list of all the constructors
    private List mCtorList;
    // a map of each member (partcuclarly method) and its types
    private Map<Member, Class[]> mParamMap;
    // a list of all the public fields in a class
    private Map<String, Field> mFieldMap;

    /**
     * constructor takes the class object and create the HashMaps
     */
    public ObjectHandler( Class cls )
    {
        mClazz = cls;
        exactMethodMap = new HashMap<String, List<Method>>();
        // mMethodMap and mFieldMap are CaseInsensitiveMap instances, while exactMethodMap is a
        // plain HashMap. The two method maps are what let findMethod try the exact name before
        // falling back.
        mMethodMap = new CaseInsensitiveMap();
        mCtorList = new ArrayList();
        mParamMap = new HashMap();
        mFieldMap = new CaseInsensitiveMap();
        // Initialize must run after every map above is created, because it fills all of them.
        Initialize();
    }

    /**
     * this method fills the data into the maps
     */
    private void Initialize()
    {
        // Fill MFieldMap
        Field[] flds = mClazz.getFields();
        // getFields yields only public fields, inherited ones included, so getField never finds a
        // non-public field.
        for( int i = 0; i < flds.length; i++ )
        {
            Field f = flds[i];
            mFieldMap.put( f.getName(), f );
        }

        Constructor[] ctors = mClazz.getConstructors();
        for( int i = 0; i < ctors.length; i++ )
        {
            Constructor ctor = ctors[i];
            try
            {
                // A SecurityException or InaccessibleObjectException is ignored so the constructor
                // is still registered even when it cannot be made accessible.
                ctor.setAccessible( true );
            }
            catch( RuntimeException e )
            {
            }
            mCtorList.add( ctor );
            // Constructors are registered in mParamMap as well, so the same matching code serves
            // both constructors and methods.
            mParamMap.put( ctor, ctor.getParameterTypes() );
        }

        // getMethods returns public methods, inherited ones included. A name can appear more than
        // once through overloads, overrides or bridge methods, and filterAndAddMethod collapses
        // the duplicates.
        Method[] methods = mClazz.getMethods();
        for( int i = 0; i < methods.length; i++ )
        {
            Method m = methods[i];
            try
            {
                m.setAccessible( true );
            }
            catch( RuntimeException e )
            {

            }
            String exactMethodName = m.getName();
            String methodName = exactMethodName.toUpperCase();
            Class[] paramTypes = m.getParameterTypes();
            // A list is created for every method name before the filter below runs. A name whose
            // methods are all rejected therefore maps to an empty list, which is why the lookups
            // test for size zero as well as for null.
            List exactMethodList = exactMethodMap.get( exactMethodName );
            if( exactMethodList == null )
            {
                exactMethodList = new ArrayList<Method>();
                exactMethodMap.put( exactMethodName, exactMethodList );
            }
            List methList = mMethodMap.get( methodName );
            if( methList == null )
            {
                methList = new ArrayList();
                mMethodMap.put( methodName, methList );
            }

            // Abstract methods and methods declared by an interface, such as default methods, are
            // never added. Only added methods get an mParamMap entry, and the matching code
            // depends on that entry.
            if( Modifier.isPublic( m.getModifiers() ) && !Modifier.isAbstract( m.getModifiers() ) && !m.getDeclaringClass().isInterface() )
            {
                // An empty list takes the method directly; filterAndAddMethod would add it too,
                // since its loop would have nothing to compare.
                if(exactMethodList.size() == 0) {
                    exactMethodList.add(m);
                }
                else {
                    filterAndAddMethod(exactMethodList, m);
                }
                filterAndAddMethod(methList,m);
                mParamMap.put( m, paramTypes );
            }
        }


    }

    /**
     * Adds newMethod unless the list already holds a method with the same name, identical
     * parameter types and a related declaring class. An existing method from the same class or a
     * superclass is kept, unless it is a bridge (the volatile bit on a method) and the new one is
     * not. A covariant-return override, for example, yields a bridge and a real method with equal
     * parameters in one class, and only the real one survives. Methods from unrelated classes are
     * both kept.
     */
    private void filterAndAddMethod(List list, Method newMethod){
        boolean isNewMethodVolatile = Modifier.isVolatile(newMethod.getModifiers());

        for(int i=0; i<list.size(); i++){
            Method method = (Method)list.get(i);
            boolean isOldMethodVolatile = Modifier.isVolatile(method.getModifiers());

            Class[] oldMethParamTypes = method.getParameterTypes();
            Class[] newMethParamTypes = newMethod.getParameterTypes();

            // Check for Method names matching
            if(method.getName().equals(newMethod.getName())){
                boolean isMatched = areParametersSame(oldMethParamTypes, newMethParamTypes);
                if(isMatched) {
                    Class methDeclaringClass = method.getDeclaringClass();
                    Class newMethDeclaringClass = newMethod.getDeclaringClass();

                    // Check for Classes matching
                    if (methDeclaringClass.isAssignableFrom(newMethDeclaringClass)) {
                        // prefer a non-volatile (non-bridge) method over a volatile (bridge) one
                        if (isOldMethodVolatile && !isNewMethodVolatile){
                            list.set(i, newMethod);
                        }
                        return;
                    } else if (newMethDeclaringClass.isAssignableFrom(methDeclaringClass)) {
                        return;
                    }
                }
            }
        }
        list.add(newMethod);
    }

    /**
     * Compares parameter arrays by Class identity, position by position, and treats null as an
     * empty array. For example, (int) and (Integer) differ, while null equals {}.
     */
    private static boolean areParametersSame(Class[] class1, Class[] class2){
        if(class1 == null) {
            return (class2 == null || class2.length == 0)? true : false;
        }
        else if(class2 == null){
            return (class1.length == 0)? true : false;
        }
        else if(class1.length != class2.length) return false;

        for(int i=0; i<class1.length; i++){
            if(class1[i] != class2[i]) {
                return false;
            }
        }
        return true;
    }

    /**
     * this method generates the list of methods that matches the signature
     */
    private List findMembers( List MemberList, Object[] args )
    {

        if( MemberList == null )
        {
            return Collections.EMPTY_LIST;
        }

        Object o;

        // Each argument contributes its runtime class; a null argument leaves a null entry, which
        // is passed as is to the ClassUtility checks.
        Class[] CFMLArgTypes = new Class[args.length];
        for( int i = 0; i < args.length; i++ )
        {
            o = args[i];
            CFMLArgTypes[i] = o == null ? null : o.getClass();
        }
        ArrayList exactArgsMatchList = null;
        ArrayList exactPrimArgsMatchList = null;
        ArrayList matchingList = null;
        Member m;
        int size = MemberList.size();
        // Each candidate can land in up to three buckets: an exact runtime-class match, an exact
        // match that counts primitives, and compatibility under Java widening.
        for( int i = 0; i < size; i++ )
        {
            m = (Member) MemberList.get( i );
            Class[] FormalParamTypes = mParamMap.get( m );

            if( ClassUtility.argumentsMatchExactly( FormalParamTypes, CFMLArgTypes ) )
            {
                // With a single candidate, an exact match returns the caller's list itself. A lone
                // candidate that fails all three checks falls through to the empty result.
                if( size == 1 )
                {
                    return MemberList;
                }
                if( exactArgsMatchList == null )
                {
                    exactArgsMatchList = new ArrayList( 2 );
                }
                exactArgsMatchList.add( m );
            }

            if( ClassUtility.primArgumentsMatchExactly( FormalParamTypes, CFMLArgTypes ) )
            {
                if( size == 1 )
                {
                    return MemberList;
                }

                if( exactPrimArgsMatchList == null )
                {
                    exactPrimArgsMatchList = new ArrayList( 2 );
                }
                exactPrimArgsMatchList.add( m );
            }
            if( ClassUtility.CompatibleClasses_using_Java_widening_rule( FormalParamTypes, CFMLArgTypes ) )
            {
                if( matchingList == null )
                {
                    matchingList = new ArrayList();
                }
                matchingList.add( m );
                if( size == 1 )
                {
                    return matchingList;
                }
            }
        }

        // After the scan the priority is: a unique exact match, then a unique primitive-exact
        // match, else every widening-compatible candidate. Two or more exact matches are not
        // returned as such; they count only if they are also in matchingList.
        if( exactArgsMatchList != null && exactArgsMatchList.size() == 1 )
        {
            return exactArgsMatchList;
        }

        if( exactPrimArgsMatchList != null && exactPrimArgsMatchList.size() == 1 )
        {
            return exactPrimArgsMatchList;
        }
        if( matchingList != null )
        {
            return matchingList;
        }
        return Collections.EMPTY_LIST;
    }

    /**
     * this method checks what arguments are more specific for method overload calls
     */
    private boolean memberIsMoreSpecific( Member first, Member second )
    {
        // first is more specific when its parameter types could be passed to second under
        // widening. For example, first (Integer) with second (Object) gives true, and the reverse
        // gives false.
        Class[] firstParamTypes = mParamMap.get( first );
        Class[] secondParamTypes = mParamMap.get( second );

        return ClassUtility.CompatibleClasses_using_Java_widening_rule( secondParamTypes, firstParamTypes );
    }

    /**
     * Keeps the candidates that no other candidate beats. A member more specific than every kept
     * one replaces them all. A member beaten by the first kept one it fails against is dropped.
     * Otherwise, including when two members each beat the other because their parameters are
     * equal, it is added alongside. Trace (Object) then (String): the set starts as [(Object)],
     * (String) beats it without being beaten back, and the result is [(String)].
     */
    private ArrayList findMostSpecificMembers( List memberList )
    {
        ArrayList mostSpecificMembers = new ArrayList();
        int size = memberList.size();

        for( int i = 0; i < size; i++ )
        {
            Member member = (Member) memberList.get( i );
            if( !mostSpecificMembers.isEmpty() )
            {
                boolean moreSpecific = true;
                boolean lessSpecific = false;
                for( int j = 0; j < mostSpecificMembers.size(); j++ )
                {
                    Member moreSpecificMember = (Member) mostSpecificMembers.get( j );
                    if( !memberIsMoreSpecific( member, moreSpecificMember ) )
                    {
                        moreSpecific = false;
                        lessSpecific = memberIsMoreSpecific( moreSpecificMember, member );
                        break;
                    }
                    else
                    {
                        if( memberIsMoreSpecific( moreSpecificMember, member ) )
                        {
                            moreSpecific = false;
                            lessSpecific = false;
                            break;
                        }
                    }
                }
                if( moreSpecific )
                {
                    mostSpecificMembers.clear();
                    mostSpecificMembers.add( member );
                }
                else
                {
                    if( !lessSpecific )
                    {
                        mostSpecificMembers.add( member );
                    }
                }
            }
            else
            {
                mostSpecificMembers.add( member );
            }

        }
        return mostSpecificMembers;
    }

    /**
     * get the field object for a particular field name
     */

    public Field getField( String fieldname )
    {
        return mFieldMap.get( fieldname );
    }

    public Method findMethod( String methodName, Object[] args ) throws MethodSelectionException
    {
        Method retval = null;
        // get the list of methods for this particular name
        ArrayList methods = (ArrayList) exactMethodMap.get(methodName) ;

        // A call whose case matches a method exactly wins over a differently cased one, because
        // the case-insensitive map is consulted only when the exact-case map yields no match.
        if( methods != null && methods.size() != 0 )
        {
            retval = findMethod(methods,args,methodName);
        }
        if( retval == null )
        {
            methods = (ArrayList) mMethodMap.get(methodName);

            if( methods == null || methods.size() == 0 )
            {
                // null means no method of that name could be chosen; an ambiguous call is
                // signalled by MethodSelectionException instead.
                return null;
            }
            retval = findMethod(methods,args,methodName);
        }

        return retval;
    }

    /**
     * Resolves by widening rules over one candidate list. It returns null when nothing fits,
     * otherwise the single survivor of the most-specific pass, or it throws
     * MethodSelectionException carrying the number of tied candidates.
     */
    private Method findMethod(ArrayList methods,Object[] args,String methodName){
        List list = findMembers( methods, args );
        Method retval = null;

        // if the size is 0 , we return null
        if( list.size() > 0 )
        {
            if( list.size() > 1 )
            {
                list = findMostSpecificMembers( list );
            }
            if( list.size() > 1 )
            {
                throw new MethodSelectionException( methodName, list.size() );
            }
            retval = (Method) list.get(0);
        }
        return retval;
    }

    /**
     * this method find out the method on the basis of CFML rules
     */

    public Method findMethodUsingCFMLRules( String methodName, Object[] args ) throws MethodSelectionException
    {
        List list;
        // methods is null for an unknown name, and findMembers_with_CFMLRule turns that into an
        // empty list.
        ArrayList methods = (ArrayList) exactMethodMap.get( methodName );

        list = findMethodUsingCFMLRules(methods,args);

        if(list.size()==0){
            methods = (ArrayList) mMethodMap.get( methodName );
            list = findMethodUsingCFMLRules(methods,args);
        }

        if( list.size() > 1 )
        {
            list = findMostSpecificMembers( list );
        }
        // Unlike findMethod, finding no match is an error here: MethodSelectionException is thrown
        // with a count of zero.
        if( list.size() == 0 )
        {
        	throw new MethodSelectionException( methodName, list.size() );
        }
        if( list.size() > 1 )
        {
            throw new MethodSelectionException( methodName, list.size() );
        }
        return (Method) list.get(0);
    }

    /**
     * The narrowing order matters. Candidates must first pass CFML-compatible matching, then lose
     * those that fail a check against the argument objects themselves. If still tied, only those
     * sharing at least one exact parameter type name with an argument are kept.
     */
    private List findMethodUsingCFMLRules(ArrayList methods,Object[] args){
        List list = findMembers_with_CFMLRule( methods, args );


        if( list.size() > 1 )
        {
            // ReduceWithRuntimeType edits the list in place. It runs only when the list has more
            // than one entry, and such a list is always the MatchingList built by
            // findMembers_with_CFMLRule, never the immutable EMPTY_LIST.
            ReduceWithRuntimeType( list, args );

        }

        if( list.size() > 1 )
        {
            // narrow down to members whose parameter types match the argument types

            list = ReduceWithMatchingType( list, args );

        }

        return list;
    }

    /**
     * this is called to give us the correct constructor we are looking for
     */

    public Constructor findConstructor( Object[] args ) throws MethodSelectionException
    {
        // Applies the same widening-rule selection as findMethod to every public constructor;
        // "init" names the constructor in the exception.
        List list = findMembers( mCtorList, args );
        Constructor retval = null;

        if( list.size() == 0 )
        {
            return null;
        }
        if( list.size() > 1 )
        {
            list = findMostSpecificMembers( list );
        }
        if( list.size() > 1 )
        {
            throw new MethodSelectionException( "init", list.size() );
        }
        if( list.size() == 1 )
        {
            retval = (Constructor) list.get( 0 );
        }
        return retval;
    }

    public Constructor findConstructorUsingCFMLRules( Object[] args ) throws MethodSelectionException
    {
        List list;
        Constructor retval = null;

        list = findMembers_with_CFMLRule( mCtorList, args );
        // Finding no match yields null here, whereas findMethodUsingCFMLRules throws.
        if( list.size() == 0 )
        {
            return retval;
        }

        if( list.size() > 1 )
        {
            ReduceWithRuntimeType( list, args );
        }

        if( list.size() > 1 )
        {
            // narrow down to members whose parameter types match the argument types

            list = ReduceWithMatchingType( list, args );
        }


        if( list.size() > 1 )
        {
            throw new MethodSelectionException( "init", list.size() );
        }

        return (Constructor) list.get( 0 );
    }

    /**
     * The cast holds because Initialize stores ArrayList values. The result is the live list,
     * which may be empty, or null for an unknown name.
     */
    public ArrayList getMethodList( String methodName )
    {
        return (ArrayList) mMethodMap.get( methodName );
    }

    /**
     * Unlike findMembers, this never returns early for a single candidate and collects every
     * CFML-compatible member. A unique exact or primitive-exact match still takes precedence over
     * that collection.
     */
    private List findMembers_with_CFMLRule( List MemberList, Object[] args )
    {
        if( MemberList == null )
        {
            return Collections.EMPTY_LIST;
        }

        ArrayList MatchingList = new ArrayList();

        Object o;		//Arg Object


        Class[] CFArgTypes = new Class[args.length];

        for( int i = 0; i < args.length; i++ )
        {
            o = args[i];
            CFArgTypes[i] = o == null ? null : o.getClass();
        }

        ArrayList exactArgsMatchList = null; //List of exact argument match
        ArrayList exactPrimArgsMatchList = null; //List of exact argument match in case those are primitive argument

        Iterator it = MemberList.iterator();
        while( it.hasNext() )
        {
            Member m = (Member) it.next();
            Class[] FormalParamTypes = mParamMap.get( m );

            if( ClassUtility.argumentsMatchExactly( FormalParamTypes, CFArgTypes ) )
            {
                if( exactArgsMatchList == null )
                {
                    exactArgsMatchList = new ArrayList( 2 );
                }

                exactArgsMatchList.add( m );

            }

            if( ClassUtility.primArgumentsMatchExactly( FormalParamTypes, CFArgTypes ) )
            {

                if( exactPrimArgsMatchList == null )
                {
                    exactPrimArgsMatchList = new ArrayList( 2 );
                }
                exactPrimArgsMatchList.add( m );
            }


            if( ClassUtility.CompatibleClasses_using_CFML_conversion_rules( FormalParamTypes, CFArgTypes ) )
            {
                MatchingList.add( m );

            }
        }

        if( exactArgsMatchList != null && exactArgsMatchList.size() == 1 )
        {
            return exactArgsMatchList;
        }

        if( exactPrimArgsMatchList != null && exactPrimArgsMatchList.size() == 1 )
        {
            return exactPrimArgsMatchList;
        }

        // MatchingList is a fresh ArrayList, possibly empty, which the callers may shrink in
        // place.
        return MatchingList;
    }



    public Enumeration getFieldNames()
    {
        // The keys are copied into a Hashtable to obtain an Enumeration, so later changes to
        // mFieldMap do not show in it.
        return new Hashtable( mFieldMap ).keys();
    }

    /**
     * Removes, in place, each candidate that ClassUtility.CheckRunTimeCompatibility rejects for
     * the argument objects themselves, so the list passed in must be mutable.
     */
    private void ReduceWithRuntimeType( List list, Object[] args )
    {
        Iterator it = list.iterator();

        while( it.hasNext() )
        {
            Member m = (Member) it.next();
            Class[] FormalParamTypes = mParamMap.get( m );

            if( !ClassUtility.CheckRunTimeCompatibility( FormalParamTypes, args ) )
            {
                it.remove();
            }
        }
    }


    /**
     * Keeps the candidates where at least one parameter's class name equals the runtime class name
     * of the argument at that position. For args ("a", Double 1.0) with candidates (String, int)
     * and (double, double), the first stays on String, and the second goes because "double"
     * differs from "java.lang.Double". If nothing matches, the input list is returned unchanged,
     * so this step never empties the list.
     */
    private List ReduceWithMatchingType( List list, Object[] args )
    {

        ArrayList newList = new ArrayList();

        Iterator it = list.iterator();

        while( it.hasNext() )
        {
            Member m = (Member) it.next();

            Class[] FormalParamTypes = mParamMap.get( m );

            boolean exactlyMatch = false;
            for( int i = 0; i < FormalParamTypes.length; i++ )
            {
                if( args[i] != null && FormalParamTypes[i].getName().equals( args[i].getClass().getName() ) )
                {

                    exactlyMatch = true;
                }
            }

            if( exactlyMatch )
            {
                newList.add( m );
            }
        }

        if( newList.size() > 0 )
        {
            return newList;
        }

        return list;
    }

    /**
     * The getters below hand out the internal maps and lists themselves, so any change a caller
     * makes alters later lookups.
     */
    public Map getExactMethodMap(){
        return this.exactMethodMap;
    }

    public Class getmClazz()
    {
        return mClazz;
    }

    public List getConstructors()
    {
        return mCtorList;
    }

    public Map getFields()
    {
        return mFieldMap;
    }

    public Map getMethods()
    {
        return mMethodMap;
    }

    public Class[] getParams( Member member )
    {
        // Returns null for a member not registered here, such as an abstract or interface method.
        return mParamMap.get( member );
    }

    public List<Method> getMethods(String methodName){
        // Returns the same entry as getMethodList, typed as a List; it is empty when every method
        // of that name was filtered out.
        return mMethodMap.get(methodName);
    }




}
