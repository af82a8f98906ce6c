/*
 * Finds a public method of the wrapped class by case-insensitive name and argument count, and
 * reports its parameter names (read from bytecode by ParamReader) and parameter types. Results are
 * cached per "name size" key.
 */
package coldfusion.xml.rpc;

import coldfusion.util.FastHashtable;

import java.io.IOException;
import java.lang.reflect.Method;

import org.apache.axis.utils.bytecode.ParamReader;

public class MethodParam 
{
    private Class c;
    private ParamReader preader;

    public MethodParam( Class c ) throws IOException
    {
        this.c = c;
        this.preader = new ParamReader( c );
    }

    private FastHashtable names = new FastHashtable();
    private FastHashtable types = new FastHashtable();

    /**
     * For size 0 an empty array is returned without reading bytecode. A method that is not found
     * gives null and is not cached, so it is searched again on the next call.
     */
    public String[] getParamNames( String method, int size )
    {
        String[] param_names = (String[]) names.get(method+" "+size);
        if ( param_names == null )
        {
            Method m = this.findMethod( method, size );
            if ( m != null )
            {
                param_names = ( size == 0 )? new String[0] : preader.getParameterNames(m);
                names.put(method+" "+size, param_names);
            }
        }
        return param_names;
    }

    public Class[] getParamTypes( String method, int size )
    {
        Class[] classes = (Class[]) types.get(method+" "+size);
        if ( classes == null )
        {
            Method m = this.findMethod( method, size );
            if ( m != null )
            {
                classes = m.getParameterTypes();
                types.put(method+" "+size, classes);
            }
        }
        return classes;
    }
    
    /**
     * Returns the first match in getMethods order; a size of -1 accepts any argument count.
     */
    private Method findMethod( String method, int size )
    {
        Method[] methods = c.getMethods();
        for ( int i = 0 ; methods != null && i < methods.length ; i++ )
        {
            Method m = methods[i];
            String name = m.getName();
            Class[] classes = m.getParameterTypes();
            if ( name.equalsIgnoreCase( method ) && ( size == -1 || classes.length == size ) )
                return m;
        }
        return null;
    }
}
