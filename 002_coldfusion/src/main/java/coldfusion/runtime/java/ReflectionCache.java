/*
 * Shares one ObjectHandler per Class, so a class is introspected once rather than on every lookup.
 */
package coldfusion.runtime.java;

import java.lang.ref.SoftReference;
import java.util.WeakHashMap;

/**
 * Cache for Java Introspection
 *
 */
public final class ReflectionCache
{
    /**
     * Caching is on unless the coldfusion.cachejavaproxy system property is set to something other
     * than true (case ignored). The value is read once, when the class loads.
     */
    private static final boolean cacheEnabled = System.getProperty("coldfusion.cachejavaproxy", "true")
                                                        .equalsIgnoreCase("true");

    private ReflectionCache()
    {
    }

    /**
     * Weak Class keys let an entry vanish once its class is unreachable. The SoftReference lets
     * memory pressure reclaim a handler, which get rebuilds on the next call.
     */
    private static final WeakHashMap<Class, SoftReference> classCache
            = new WeakHashMap<Class, SoftReference>();


    public static Introspectable get( Class type )
    {
        if( cacheEnabled )
        {
          // WeakHashMap is not synchronized, so every read and rebuild happens under the lock on
          // classCache.
          synchronized( classCache )
          {
            SoftReference ref = classCache.get( type );
            ObjectHandler objHandler = null;

            if( ref != null )
            {
               objHandler = (ObjectHandler)ref.get();
            }

            if( objHandler == null )
            {
                objHandler = new ObjectHandler( type );

                classCache.put( type, new SoftReference( objHandler ) );
                
            }
            return objHandler;
          }
        }
        else
        {
            return new ObjectHandler( type );
        } 
    }
}
