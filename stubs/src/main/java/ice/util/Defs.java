package ice.util;

import java.lang.reflect.Method;

/**
 * Stand-in for the browser engine's helpers (the engine is outside code that no registry serves):
 * system properties and reflective method look-up.
 */
public class Defs
{
    public static String sysProperty (String key, String defaultValue)
    {
        return System.getProperty (key, defaultValue);
    }
    
    public static boolean sysPropertyBoolean (String key, boolean defaultValue)
    {
        String value = System.getProperty (key);
        
        return value == null ? defaultValue : Boolean.parseBoolean (value.trim ());
    }
    
    public static void setSystemProperty (String key, String value)
    {
        System.setProperty (key, value);
    }
    
    /**
     * A missing method is a broken installation, so it is reported unchecked.
     */
    public static Method getMethod (Class type, String name, Class[] parameterTypes)
    {
        try
        {
            return type.getMethod (name, parameterTypes);
        }
        catch (NoSuchMethodException noSuchMethodException)
        {
            throw new NoSuchMethodError (noSuchMethodException.getMessage ());
        }
    }
}
