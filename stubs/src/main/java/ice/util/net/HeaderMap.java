package ice.util.net;

import java.util.Vector;

/**
 * Stand-in for the browser engine's header map (the engine is outside code that no registry
 * serves): message headers in the order they came, names matched without regard to case.
 */
public class HeaderMap
{
    private final Vector<Header> headers = new Vector<> ();
    
    public void add (String name, String value)
    {
        headers.add (new Header (name, value));
    }
    
    /**
     * Replaces every header of that name.
     */
    public void put (String name, String value)
    {
        headers.removeIf (header -> header.getName ().equalsIgnoreCase (name));
        add (name, value);
    }
    
    /**
     * The last value given under that name, or null.
     */
    public String get (String name)
    {
        for (int i = headers.size () - 1; i >= 0; i--)
        {
            if (headers.get (i).getName ().equalsIgnoreCase (name))
            {
                return headers.get (i).getValue ();
            }
        }
        
        return null;
    }
    
    public Header getHeader (int index)
    {
        return headers.get (index);
    }
    
    public int size ()
    {
        return headers.size ();
    }
    
    public static class Header
    {
        private final String name;
        private final String value;
        
        public Header (String name, String value)
        {
            this.name = name;
            this.value = value;
        }
        
        public String getName ()
        {
            return name;
        }
        
        public String getValue ()
        {
            return value;
        }
    }
}
