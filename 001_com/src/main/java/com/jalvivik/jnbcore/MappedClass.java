/*
 * Sorts Java types into a few mapping schemes and gives size and iteration access to values of
 * those types. A static table from class name to scheme is filled once. isMapped(Class) resolves
 * subclasses by walking the superclass chain and saves each hit back into the same table. So
 * getMappingScheme(String) only recognizes a subclass after isMapped(Class) has seen it.
 */
package com.jalvivik.jnbcore;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Collection;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

public class MappedClass implements MappedClassConstants
{
 
    /**
     * Shared by all callers and written to at run time by isMapped(Class); Hashtable's
     * synchronized methods keep each single get or put consistent.
     */
    private static Hashtable mappedClasses = new Hashtable();
    
    static 
    {
        mappedClasses.put("java.util.ArrayList", new Short(MAPPED_ARRAYLIST));
        mappedClasses.put("java.util.Vector", new Short(MAPPED_ARRAYLIST));
        mappedClasses.put("java.util.LinkedList", new Short(MAPPED_ARRAYLIST));
        mappedClasses.put("java.util.HashSet", new Short(MAPPED_ARRAYLIST));
        mappedClasses.put("java.util.Hashtable", new Short(MAPPED_HASHTABLE));
        mappedClasses.put("java.util.HashMap", new Short(MAPPED_HASHTABLE));
        mappedClasses.put("java.util.Date", new Short(MAPPED_DATE));
        mappedClasses.put("java.math.BigInteger", new Short(MAPPED_DECIMAL));
        mappedClasses.put("java.math.BigDecimal", new Short(MAPPED_DECIMAL));
    }
   
    public static boolean isMapped(Class jClass)
    {
	String className = jClass.getName();
	if (isMapped(className))
	    return true;

	// Only superclasses are walked, not interfaces. For example, java.util.LinkedHashMap resolves
	// through HashMap to MAPPED_HASHTABLE, but java.util.TreeMap, whose ancestors are AbstractMap
	// and Object, stays unmapped.
	Class superClass = jClass.getSuperclass();

	while (superClass != null)
	{
	    className = superClass.getName();
	
	    Short mapScheme = (Short) mappedClasses.get(className);

	    if (mapScheme != null)
	    {
		mappedClasses.put(jClass.getName(), mapScheme);
		return true;
	    }

	    superClass = superClass.getSuperclass();
	}
	
	return false;
    }
   
    public static boolean isMapped(String className)
    {
	Short mapScheme = (Short) mappedClasses.get(className);

	if (mapScheme == null)
	    return false;
	else
	    return true;
    }
   
    public static short getMappingScheme(String className)
    {
	Short mapScheme = (Short) mappedClasses.get(className);

	if (mapScheme == null)
	    return -1; // marks an unmapped class

	return mapScheme.shortValue();
    }
    
    /**
     * Null and unlisted types fail every instanceof test and give 0; a date or a decimal counts as
     * one value.
     */
    public static int getSize(Object obj) 
    {
	if (obj instanceof Collection)
	    return ((Collection) obj).size();
	if (obj instanceof Map)
	    return ((Map) obj).size();
	if (obj instanceof Date)
	    return 1;
	if ((obj instanceof BigDecimal) || (obj instanceof BigInteger))
	    return 1;
	
	return 0;
    }
    
    public static Iterator getSetIterator(Object obj) 
    {
	if (obj instanceof Collection)
	    return ((Collection) obj).iterator();
	// Maps yield Map.Entry items, so callers get each key and its value together.
	if (obj instanceof Map)
	    return ((Map) obj).entrySet().iterator();
	
	return null;
    }
    
}
