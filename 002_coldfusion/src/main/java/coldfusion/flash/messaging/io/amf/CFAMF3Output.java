/*
 * Serializes values into AMF3 by overriding writeObject, which checks the value's type in a fixed
 * order and dispatches to the matching writer; CFAMF0Output creates it as the delegate for avmPlus
 * data. Unlike the AMF0 path, Integer, Short and Byte use the AMF3 integer type, and
 * Externalizable objects can be taken ahead of all other tests. XML and dates call byReference,
 * which decides whether their body is written. Structs, queries, node lists and Hibernate
 * collections are converted through TranslationUtil or copied into lists, and list output follows
 * the per-request RemotingContext setting.
 */
package coldfusion.flash.messaging.io.amf;

import coldfusion.flash.messaging.io.RemotingContext;
import coldfusion.runtime.OleDateTime;
import coldfusion.runtime.Struct;
import coldfusion.sql.QueryTable;
import coldfusion.xml.XmlNodeList;

import flex.messaging.io.PagedRowSet;
import flex.messaging.io.SerializationContext;
import flex.messaging.io.StatusInfoProxy;
import flex.messaging.io.amf.ASObject;
import flex.messaging.io.amf.Amf3Output;

import java.io.Externalizable;
import java.io.IOException;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.sql.RowSet;

import org.hibernate.collection.internal.AbstractPersistentCollection;
import org.hibernate.collection.internal.PersistentMap;
import org.w3c.dom.Document;

public class CFAMF3Output extends Amf3Output 
{
    public CFAMF3Output(SerializationContext context)
    {
        super(context);
    }
    
    /**
     * When legacyExternalizable is off, Externalizable is tested before every type other than
     * null, so such an object goes through writeCustomObject even if it is also a Map, List or
     * Collection.
     */
    public void writeObject(Object value)
         throws IOException
    {
        if (value == null)
        {
            writeAMFNull();
        }
        else if (!context.legacyExternalizable && value instanceof Externalizable)
        {
            writeCustomObject(value);
        }
        else if (value instanceof String || value instanceof Character)
        {
            // String and Character share one branch; a Character becomes a one-character string.
            String s = value.toString();
            writeAMFString(s);
        }
        else if (value instanceof Number)
        {
            // Integer, Short and Byte fit in an int and go out as AMF3 integers; Long, Float,
            // Double and other Numbers become doubles, while BigInteger and BigDecimal become
            // decimal text unless legacyBigNumbers is set.
            if (value instanceof Integer || value instanceof Short || value instanceof Byte)
            {
                int i = ((Number) value).intValue();
                writeAMFInt(i);
            }
            else if (!context.legacyBigNumbers && (value instanceof BigInteger || value instanceof BigDecimal))
            {
                writeAMFString(value.toString());
            }
            else 
            {
                double d = ((Number) value).doubleValue();
                writeAMFDouble(d);
            }
        }
        else if (value instanceof Boolean)
        {
            writeAMFBoolean((Boolean) value);
        }
        else if (value instanceof OleDateTime)
        {
            // Checked before Date, so an OleDateTime that is also a Date uses the overload defined
            // below.
            writeAMFDate((OleDateTime)value);
        }

        else if (value instanceof Date)
        {
            writeAMFDate((Date)value);
        }
        else if (value instanceof Calendar)
        {
            // Only the instant of the Calendar is kept, as a Date.
            writeAMFDate(((Calendar)value).getTime());
        }
        else if (value instanceof Document)
        {
            // XML string marker or XML marker
            if(context.legacyXMLDocument)
            {
                out.write(7);
            }
            else
                out.write(11);
                
            // Whichever marker was chosen, byReference decides whether the XML text follows; when
            // it returns true, this method writes only the marker.
            if (!byReference(value))
            {
                String xml = documentToString(value);
                if (isDebug)
                {
                    trace.write(xml);
                }
                writeAMFUTF(xml);
            }
        }

        else if (value instanceof XmlNodeList)
        {
            // XML string marker or XML marker
            if(context.legacyXMLDocument)
            {
                out.write(7);
            }
            else
                out.write(11);
                
            // Same handling as the Document branch, except that the node list is translated first
            // so documentToString can serialize it.
            if (!byReference(value))
            {
                String xml = documentToString(TranslationUtil.translate((XmlNodeList)value));
                if (isDebug)
                {
                    trace.write(xml);
                }
                writeAMFUTF(xml);
            }
        }
        
        else
        {
            Class cls = value.getClass();
            
            if (value instanceof PersistentMap)
            {
                writeAMFPersistentMap((PersistentMap)value);
            }    
            else if (value instanceof AbstractPersistentCollection)
            {
                writeAMFAbstractPersistentCollection((AbstractPersistentCollection)value);
            }    
            else if (value instanceof List)
            {
                writeAMFArray((List)value);
            }

            else if (context.legacyMap && value instanceof Map && !(value instanceof ASObject))
            {
                // Under legacyMap, Maps other than ASObject become ECMA arrays; because this test
                // precedes Struct, a Struct that is a Map is also written this way when the flag
                // is set.
                writeMapAsECMAArray((Map)TranslationUtil.translate((Map)value));
            }            
            else if (value instanceof Struct)
            {
                writeCustomObject((Map)TranslationUtil.translate((Map)value));
            }
                                
            else if (value instanceof QueryTable)
            {
                // The query is translated into a Collection, then written as a plain collection
                // under legacyCollection or as an ArrayCollection otherwise.
                if (context.legacyCollection)
                    writeCollection((Collection)TranslationUtil.translate((QueryTable)value), null);
                else
                    writeArrayCollection((Collection)TranslationUtil.translate((QueryTable)value), null);
            }
            else if (value instanceof Collection)
            {
                if (context.legacyCollection)
                    writeCollection((Collection)value, null);
                else
                    writeArrayCollection((Collection)value, null);
            }
            else if (cls.isArray())
            {
                writeAMFArray(value, cls.getComponentType());
            }
            else // write any other objects as CustomObjects
            {
                // RowSets, and Throwables under legacyThrowable, are replaced by wrappers before
                // writeCustomObject; this path has no ChangeObjectImpl case.
                if (value instanceof RowSet)
                {
                    // Whole row set is delivered as a single page
                    value = new PagedRowSet((RowSet)value,Integer.MAX_VALUE,false);
                }
                else if (context.legacyThrowable && value instanceof Throwable) 
                {
                    value = new StatusInfoProxy((Throwable)value);
                }
                writeCustomObject(value);
            } 
        }
    }
    
    /**
     * After the marker, byReference decides whether a body follows; unlike the AMF0 form, the body
     * carries no time zone offset.
     */
    protected void writeAMFDate(OleDateTime oled)
    throws IOException
    {
        // date marker
        out.write(8);
        if (!byReference(oled))
        {
            if (isDebug)
            {
                trace.write(oled);
            }
            // The value 1 sets only the low flag bit, which marks the date as written inline
            // rather than as a reference index, before the millisecond value.
            writeUInt29(1);

            // The instant is sent as a double count of milliseconds since the epoch.
            out.writeDouble(oled.getTime());
        }        
  
    }

    /**
     * Follows the same per-request rule as the AMF0 writer: RemotingContext chooses collection
     * output (with legacyCollection selecting its form) or an Object[] built by toArray.
     */
    protected void writeAMFArray(List list)
        throws IOException
    {
        RemotingContext rContext = RemotingContext.getCurrent();
        if(rContext.isCfArraysToLists())
        {
            if (context.legacyCollection)
                writeCollection(list, null);
            else
                writeArrayCollection(list, null);
        }
        else
        {
            // Translate CFARRAYS to Object[]
            writeObjectArray(list.toArray(), null);
        }
    }

    protected void writeAMFPersistentMap(PersistentMap obj)
        throws IOException
    {
        // Forces an unloaded Hibernate map to load, so the translated map holds its entries.
        if (!obj.wasInitialized())
            obj.forceInitialization();

        writeMapAsECMAArray((Map) TranslationUtil.translate(obj));
    }
    
    protected void writeAMFAbstractPersistentCollection(AbstractPersistentCollection collection)
        throws IOException
    {
        // An unloaded collection is represented by proxies from TranslationUtil instead of being
        // fetched.
        if (!collection.wasInitialized())
        {
            List proxies = TranslationUtil.getCollectionProxies(collection);   
            writeAMFArray(proxies);
        }
        else
        {
            collection.getValue();

            List items = new ArrayList();
            // Loaded entries are copied into a new list so writeAMFArray applies the same
            // array-or-collection rule as for CF arrays.
            Iterator itr = collection.entries(null);
            while (itr.hasNext())
            {
                Object next = itr.next();
                items.add(next);
            }
            
            writeAMFArray(items);
        }
    }
}
