package coldfusion.server;

import coldfusion.runtime.ObjectDuplicator;
import coldfusion.util.FastHashtable;

import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.StringTokenizer;

/**
 * A map containing the configuration information for a service.
 * A format and valid key mapping exists for this map.
 * If these aren't used in the map, put method will fail with illegal 
 * argument exception. If no mapping exists, it assumes valid mapping
 */
public class ConfigMap extends FastHashtable 
{
	private Service				service;        // Service whose resource bundle configures this map
	private String			valuename;      // Name of primary value field in this configuration map
	private String				name;           // Name of this map
	private String				keys[];         // Key names valid for this map
	private String				formats[];      // Value fomat names valid for this map
	private String				types[];        // Acceptable Object types
	private boolean				changed;        // TRUE if map has been modified since load/store
	private ConfigMapListener	listener;

	/**
	 * Creates a new, empty, unitialized ConfigMap.
	 * <P>
	 * The map is not fully initialized.  It still requires the service and name to be specified.
	 * This is done by use of the init() method.
	 */
	public ConfigMap()
	{
	}


	/**
	 *  Creates a new ConfigMap instance using the specified values.
	 *
	 * @param  service		the service whose resource bundle will be used
	 * @param  name		the service name at which the service is registered
	 */
	public ConfigMap(Service service, String name)
	{
		init(service, name);
    }

		/**
	 *  (Re)Initializes configuration parameters for map
	 *
	 * @param  service	the service whose resource bundle this map is getting config from
	 * @param  name	the service name at which the service is registered
	 */
	public synchronized void init(Service service, String name)
	{
		// Keys, formats and types come from the bundle entries "<name>.keys", ".formats" and
		// ".types". A missing or empty entry leaves the array null, which means no restriction.
		// Existing entries are kept while the changed flag is reset.
		this.name = name;
		this.service = service;

		Map resourceBundle = service.getResourceBundle();
		try
		{
			// Get the name of the value attribute, if any
			valuename = (String) resourceBundle.get(name + ".value");
		}
		catch (MissingResourceException e)
		{
			valuename = null;
		}

		keys = tokenize((String)resourceBundle.get(name + ".keys"));
		formats = tokenize((String)resourceBundle.get(name + ".formats"));
		types = tokenize((String)resourceBundle.get(name + ".types"));

		changed = false;
	}

	/**
	 * Returns true if the map has been modified
	 */
	public boolean isChanged()
	{
		return changed;
	}

	/**
	 * Sets changed state to true with it's changed key and value
	 *
	 * @param map map that was changed
	 * @param key key of changed entry
	 * @param newValue new value of changed entry.
	 */
	public void setChanged(ConfigMap map, Object key, Object newValue)
	{
		changed = true;
		if (listener != null)
			listener.mapModified(this, key, newValue);
	}

	/**
	 * Sets changed state to true with it's changed key but not value
	 *
	 * @param map map that was changed
	 * @param key key of changed entry
	 */
	public void setChanged(ConfigMap map, Object key)
	{
		changed = true;
		if (listener != null)
			listener.mapModified(this, key);
	}

	/**
	 * Sets changed state to true without the key value modified
	 */
	public void setChanged()
	{
		changed = true;
		if (listener != null)
			listener.mapModified();
	}

	/**
	 * Sets changed state to false
	 */
	public void setUnchanged()
	{
		changed = false;
	}
	
	/**
	 * Sets a listener for notification of changes in this map
	 */
	public void setConfigMapListener(ConfigMapListener l)
	{
		listener = l;
	}

	/**
	 * Returns the map listener
	 */
	public ConfigMapListener getConfigMapListener()
	{
		return listener;
	}	

	/**
	 * Returns whether or not the key is acceptable
	 */
	private boolean isAllowedKey(String k)
	{
		// A null key list allows any key, and matching ignores case.
		if (keys == null)
			return true;
	
		for (int i=0; i<keys.length; i++)
			if (keys[i].equalsIgnoreCase(k))
				return true;
	
		return false;
	}

	/**
	 * Looks up and returns the correct format for this key
	 */
	private String getFormatter(String k)
	{
		if (formats == null)
		{
			return(null);
		}
		
		if (keys != null) 
		{
			for (int i = 0; i < keys.length; i++) 
			{
				if (keys[i].equalsIgnoreCase(k)) 
				{
					return(formats[i]);
				}
			}
		}
		else if (formats.length == 1) 
		{
			return(formats[0]);	
		}
		
		return(null);
	}

	/**
	 * Checks to see if the Object v is a valid object for this key
	 * Works for all keys and key-specific mappings
	 */
	private boolean isAllowedValueType(String k, Object v)
	{
		if (types == null)
			return true;

		Class type = v.getClass();

		if (keys == null)
		{
			for (int i=0; i<types.length; i++)
			{
				try
				{
 				   Class c = Class.forName(types[i]);
					if (c.isAssignableFrom(type))		
				        return true;    
				}
				catch (Exception ex)
				{}
			}
		}

		else if (types != null)
		{
			for (int i=0; types!=null && i<types.length && keys.length==types.length; i++)
			{
				try
				{  
 				   Class c = Class.forName(types[i]);
					if (keys[i].equalsIgnoreCase(k) && c.isAssignableFrom(type))
				        return true;    
				}
				catch (Exception ex)
				{}
			}
		}

		return false;
	}

	/**
	 * Splits on commas and drops empty tokens but keeps surrounding spaces, so "a,,b" gives
	 * ["a","b"]. Null or empty input gives null.
	 */
	private String[] tokenize(String str)
	{
		if ((str == null) || (str.length() == 0))
			return null;

		StringTokenizer t = new StringTokenizer(str, ",");
		String[] a = new String[t.countTokens()];
		int i = 0;

		while (t.hasMoreTokens())
		{
			a[i] = t.nextToken().intern();
			i++;
		}
		
		return a;
	}

	/**
	 * Maps the specified key to the specified value in this hashtable.
	 * The value can be retrieved by calling the get method with a key 
	 * that is equal to the original key.
	 * <P>
	 * The object will be formatted if necessary.
	 *
	 * @param key the hashtable key
	 * @param value the value
	 * @return the previous value of the specified key in this hashtable,
	 * or null if it did not have one.
	 * 
	 * @exception IllegalArgumentException for unallowed key
	 */
	public Object put(Object key, Object value)
	{
		//If we're using a string key and it's an a valid key
		if ((key instanceof String) && isAllowedKey((String)key))
		{
			Formatter f = null;
			Object old = null;

			try 
			{
				// If no formatter class is named or it cannot be loaded or instantiated, the value
				// is stored unformatted. Only failures inside format() reject the value.
				f = (Formatter)Class.forName(getFormatter((String)key)).newInstance();
				try
				{
					value = f.format(value, service, valuename);
				}

				catch (IllegalArgumentException ex)
				{
					// Pass it up
					throw ex;
				}
				catch (Throwable t)
				{
					// Any other formatter failure is rethrown as an IllegalArgumentException
					// carrying "key=value".
					throw new IllegalArgumentException (
						(key != null ? key.toString() : "") + "=" +
						(value != null ? value.toString() : ""));
				}
			}
			catch (IllegalArgumentException ex)
			{
				// Pass it up
				throw ex;
			}
			catch (Exception ignore)
			{
			}

			old = super.put(key, value);
			// Listeners hear only about real changes. Putting a value equal to the current one
			// fires nothing, while replacing null or a different value does.
			if (old != value && (old == null || !old.equals(value)))
				setChanged(this, key, value);

			return old;
		}

        // Non-String keys and keys outside the allowed list are rejected.
        throw new IllegalArgumentException(
            (key != null ? key.toString() : "") + "=" +
            (value != null ? value.toString() : ""));
    }


    /**
     * Removes all mappings from this hashtable.
     */
	public synchronized void clear()
	{
		super.clear();
		// The map is marked changed even when it was already empty.
		setChanged();
	}


    /**
     * Copies all of the mappings from the specified Map to this Hashtable.
     *
     * @param t mappings to be stored in this Hashtable.
     * @exception  IllegalArgumentException for a key that is not allowed
     */
	public synchronized void putAll(Map t)
	{
		Iterator it = t.entrySet().iterator();
		Map.Entry entry;

		// Entries go in one at a time, so a rejected entry leaves earlier ones stored and skips
		// the final setChanged. An empty source still marks the map changed.
		while (it.hasNext())
		{
			entry = (Map.Entry)it.next();
			put(entry.getKey(), entry.getValue());
		}
		setChanged();
	}


    /**
     * Removes the key (and its corresponding value) from this hashtable.
     * If the key is not in the hashtable, the changed state stays as it was.
     *
     * @param key the hashtable key.
     */
	public Object remove(Object key)
	{
		Object value = super.remove(key);

		if (value != null)
			setChanged(this, key);
	
		return value;
	}


    /**
     * Casts the specified Object as a ConfigMap if possible, otherwise creates a new
	 * ConfigMap and does a putAll() of the specified Object, in value only.
	 *
     * @param obj the specified Object to cast to a ConfigMap.
     */
	public static ConfigMap toConfigMap(Object obj)
	{
		if (obj instanceof ConfigMap)
			return (ConfigMap)obj;
		else if (obj instanceof Map)
		{
			// The copy is uninitialised, so any String key is accepted with no formatting, but a
			// non-String key throws.
			ConfigMap m = new ConfigMap();
			m.putAll((Map) obj);
			return m;
		}

		return null;
	}
	
		
	/**
     * Duplicates this map, registering the copy in refCache.
     */

    public synchronized Map duplicate(IdentityHashMap refCache) throws IllegalAccessException
    {
        if(refCache == null){
            refCache = new IdentityHashMap();
        }
        
        ConfigMap result = new ConfigMap();
        // The copy is registered before its values are duplicated, so a value that refers back to
        // this map resolves to the copy and cycles terminate.
        refCache.put(this, result);
        
        if(service != null && name != null){
        	result.init(service, name);
        }

        Iterator i = this.entrySet().iterator();
        
        while (i.hasNext()) {
            
            Map.Entry e = (Map.Entry)i.next();
            String key = (String)e.getKey();
            
            Object origObject = e.getValue();
            
            // Values go through put, so keys are rechecked and values formatted again under the
            // copy's own configuration.
            result.put( key, ObjectDuplicator.duplicate(origObject, refCache) );
        }
        
        return result;
    }	
}
