package com.jalvivik.jnbcore;

import com.jalvivik.jnbcore.java50.EnumInfo;

import java.lang.reflect.Constructor;

/**************************************************************
 * 
 *  Allows factoried creation of wrapper types 
 *  
 ***************************************************************/

public abstract class DotNetWrapperFactory implements MessageKeys {

    /**
     * Each array must match the generated wrapper's constructor parameters exactly, or
     * getConstructor fails.
     */
    private static Class[] stringParam = {String.class};
    private static Class[] objectParam = {Object.class};
    /**
     * EnumInfo.getEnumClass() is called once, during class initialization.
     */
    private static Class[] enumParam =   {EnumInfo.getEnumClass()}; 

     /**
     * Useful as a runtime hook for the Java side to create a .NET wrapper for the specified String object.
     * 
     * @param str
     * The Java String object to be wrapped
     * 
     * @return The wrapper constructed.
     */
    public static Object makeDotNetString(String str)
    {
        Class cls;
        Constructor cons;
        try {
            // The class is looked up by name on every call. A missing class, a missing constructor
            // or a throwing constructor all become DotNetSideException, with the original kept as
            // the inner exception.
            cls = ClassHelper.forName("System.DotNetString");
            cons=cls.getConstructor(stringParam);
            return cons.newInstance(str);
        }
        catch (Exception e){
            throw new DotNetSideException(Messages.getString("DOTNETWRAPPERFACTORY_MAKEDOTNETSTRING"), e);
        }

     }
    
    /**
     * Useful as a runtime hook for the Java side to create a .NET wrapper for the specified arrays.
     * 
     * @param arg
     * The Java array object to be converted
     * 
     * @return The wrapper constructed.
     */

   public static Object makeDotNetArray(Object arg)
    {
        Class cls;
        Constructor cons;
        try {
            cls = ClassHelper.forName("System.DotNetArray");
            // Taking a single Object parameter lets one constructor accept an array of any element
            // type.
            cons=cls.getConstructor(objectParam);
            return cons.newInstance(arg);
        }
        catch (Exception e){
            throw new DotNetSideException(Messages.getString("DOTNETWRAPPERFACTORY_MAKEDOTNETARRAY"), e);
        }

     }
       /**
     * Useful as a runtime hook for the Java side to create a .NET wrapper for the specified enum.
     * 
     * @param arg
     * The Java enum object to be converted
     * 
     * @return The wrapper constructed.
     */

   public static Object makeDotNetEnum(Object arg)
    {
        Class cls;
        Constructor cons;
        try {
            cls = ClassHelper.forName("System.DotNetEnum");
            cons=cls.getConstructor(enumParam);
            return cons.newInstance(arg);
        }
        catch (Exception e){
            throw new DotNetSideException(Messages.getString("DOTNETWRAPPERFACTORY_MAKEDOTNETENUM"), e);
        }

     }

}
