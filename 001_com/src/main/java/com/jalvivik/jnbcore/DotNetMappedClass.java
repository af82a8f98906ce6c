package com.jalvivik.jnbcore;

import java.lang.reflect.Field;
import java.util.Hashtable;
import java.util.Iterator;

public class DotNetMappedClass implements MappedClassConstants,MessageKeys {

    // Map from .NET class name to mapping type
    private static Hashtable mappedClasses = new Hashtable();
  
    /**
     * Codes 1 to 4 map ArrayList, Hashtable, DateTime and Decimal; getMappingScheme returns them.
     */
    static
    {
        mappedClasses.put("System.Collections.ArrayList",
                          new Short(MAPPED_ARRAYLIST));
        mappedClasses.put("System.Collections.Hashtable",
                          new Short(MAPPED_HASHTABLE));
        mappedClasses.put("System.DateTime",
                          new Short(MAPPED_DATE));
        mappedClasses.put("System.Decimal",
                          new Short(MAPPED_DECIMAL));
    }
    
    // Is this .NET class name a special case mapping?
    public static boolean isMapped(String dotNetClassName)
    {
        return (mappedClasses.get(dotNetClassName) != null);
    }
    
    // Get the mapping scheme constant
    public static short getMappingScheme(String dotNetClassName)
    {
        Short scheme = (Short)mappedClasses.get(dotNetClassName);
        // Unmapped names give -1, which is outside the range 1 to 4.
        if (scheme == null) return (short)-1;
        return scheme.shortValue();
    }
    
    
    // Get the appropriate size of the underlying object using Java
    // reflection (does not rely on RMI)
    public static int getSize(Object obj)
    {
        // Reads the public field "NativeImpl" by reflection and returns the size of a Collection
        // or Map. Any other value, including null, gives 0. A missing or inaccessible field throws
        // DotNetSideException.
        try
        {
            Class clazz = obj.getClass();
            Field field = clazz.getField("NativeImpl");
            Object nativeImpl = field.get(obj);
            if (nativeImpl instanceof java.util.Collection)
                return ((java.util.Collection)nativeImpl).size();
            else if (nativeImpl instanceof java.util.Map)
                return ((java.util.Map)nativeImpl).size();
        }
        catch(NoSuchFieldException e)
        {
            throw new DotNetSideException(Messages.getString("DOTNETMAPPEDCLASS_GETSIZE_1"), e);
        }
        catch(IllegalAccessException e)
        {
            throw new DotNetSideException(Messages.getString("DOTNETMAPPEDCLASS_GETSIZE_2"), e);
        }
        return 0;
    }
    
    // Get the appropriate iterator for the underlying data
    // This method uses Java reflection and does not
    // rely on RMI
    public static Iterator getSetIterator(Object obj)
    {
        // A Map yields an iterator over its entries, not its keys. Values that are neither a
        // Collection nor a Map give null.
        try
        {
            Class clazz = obj.getClass();
            Field field = clazz.getField("NativeImpl");
            Object nativeImpl = field.get(obj);
            if (nativeImpl instanceof java.util.Collection)
                return ((java.util.Collection)nativeImpl).iterator();
            else if (nativeImpl instanceof java.util.Map)
                return ((java.util.Map)nativeImpl).entrySet().iterator();
        }
        catch(NoSuchFieldException e)
        { throw new DotNetSideException(Messages.getString("DOTNETMAPPEDCLASS_GETSETITERATOR_1"), e); }
        catch(IllegalAccessException e)
        { throw new DotNetSideException(Messages.getString("DOTNETMAPPEDCLASS_GETSETITERATOR_2"),e); }
        return null;
    }
    
}
