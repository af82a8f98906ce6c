/*
 * Serializes Java and ColdFusion runtime values into AMF0 by overriding writeObject, which tests
 * the value's type in a fixed order and routes it to a writer for that shape. Strings, numbers,
 * booleans and dates are written directly. ColdFusion structs, queries, XML, debugger data and
 * Hibernate collections are first converted through TranslationUtil or copied into lists. Once the
 * avmPlus flag is set, every other value is handed to a lazily created CFAMF3Output that writes to
 * the same stream. List output depends on the current RemotingContext, and several branches change
 * form according to legacy flags on the SerializationContext.
 */
package coldfusion.flash.messaging.io.amf;

import coldfusion.debug.CFMLDebugger;
import coldfusion.flash.messaging.io.RemotingContext;
import coldfusion.runtime.OleDateTime;
import coldfusion.runtime.Struct;
import coldfusion.sql.QueryTable;
import coldfusion.xml.XmlNodeList;

import flex.data.adapters.ChangeObjectImpl;
import flex.messaging.io.PagedRowSet;
import flex.messaging.io.SerializationContext;
import flex.messaging.io.StatusInfoProxy;
import flex.messaging.io.amf.ASObject;
import flex.messaging.io.amf.Amf0Output;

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
import java.util.TimeZone;

import javax.sql.RowSet;

import org.hibernate.collection.internal.AbstractPersistentCollection;
import org.hibernate.collection.internal.PersistentMap;
import org.w3c.dom.Document;

public class CFAMF0Output extends Amf0Output 
{
    public CFAMF0Output(SerializationContext context)
    {
        super(context);
    }
    
    /**
     * Builds the AMF3 delegate on this writer's own output stream and trace, so its bytes and
     * debug lines land inline with the AMF0 data; it must run before avmPlusOutput is used.
     */
    protected void createAMF3Output()
    {
        avmPlusOutput = new CFAMF3Output(context);
        avmPlusOutput.setOutputStream(this.out);
        avmPlusOutput.setDebugTrace(trace);
    }
    
    /**
     * A value takes the first branch it matches, so the order of the instanceof tests matters:
     * PersistentMap is tested before AbstractPersistentCollection, and List before Collection.
     */
    public void writeObject(Object value)
        throws IOException
    {
        if (value == null)
        {
            writeAMFNull();
        }
        else if (value instanceof String)
        {
            writeAMFString((String) value);
        }
        else if (value instanceof Number)
        {
            // Unless legacyBigNumbers is set, BigInteger and BigDecimal travel as decimal text,
            // because a double keeps only about 15 to 17 significant digits and a 20-digit
            // BigInteger would lose its low digits; every other Number, Long included, becomes an
            // AMF double.
            if ( !context.legacyBigNumbers &&
                 (value instanceof BigInteger || value instanceof BigDecimal) )
            {
                writeAMFString(value.toString());
            }
            else 
            {
                writeAMFDouble(((Number) value).doubleValue());
            }
        }
        else if (value instanceof Boolean)
        {
            writeAMFBoolean((Boolean) value);
        }
        else if (value instanceof Character)
        {
            // A Character has no AMF0 type of its own, so it is sent as a one-character string.
            String s = value.toString();
            writeAMFString(s);
        }
        else if (value instanceof OleDateTime)
        {
            // Tested ahead of Date, so an OleDateTime that is also a Date still uses the overload
            // defined below.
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
        else if (avmPlus)
        {
            // serialize using AVMPlus 
            // representation
            if (avmPlusOutput == null)
            {
                // The AMF3 writer is created on first need and then reused for later values
                // written by this output.
                createAMF3Output();
            }
            // AMF3 object marker
            out.writeByte(17);
            avmPlusOutput.writeObject(value);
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

            else if (value instanceof QueryTable)
            {
                // The query is translated into a Collection first; legacyCollection selects the
                // plain collection form, otherwise writeArrayCollection is used.
                if (context.legacyCollection)
                    writeCollection((Collection)TranslationUtil.translate((QueryTable)value), null);
                else
                    writeArrayCollection((Collection)TranslationUtil.translate((QueryTable)value), null);
            }
            else if (value instanceof CFMLDebugger)
            {
                writeMapAsECMAArray((Map)TranslationUtil.translate((CFMLDebugger)value));
            }
            else if (value instanceof Map && context.legacyMap && !(value instanceof ASObject))
            {
                // ASObject maps are excluded, so they skip this branch and reach the custom-object
                // path at the end; only other Maps become ECMA arrays under legacyMap.
                writeMapAsECMAArray((Map) TranslationUtil.translate((Map)value));
            }
            else if (value instanceof Struct)
            {
                // Because the legacyMap test comes first, a Struct that is a Map is written as an
                // ECMA array when legacyMap is set, and as a custom object here when it is not.
                writeCustomObject((Map)TranslationUtil.translate((Map)value));
            }

            else if (value instanceof XmlNodeList)
            {
                // XML document marker
                out.write(15);
                // The node list is translated first so that documentToString can serialize it the
                // same way it serializes a Document.
                String xml = documentToString(TranslationUtil.translate((XmlNodeList)value));
                if (isDebug)
                {
                    trace.write(xml);
                }
                // Use long string for xml
                writeUTF(xml, true, false);
            }
            else if (value instanceof Document)
            {
                // XML document marker
                out.write(15);
                String xml = documentToString(value);
                if (isDebug)
                {
                    trace.write(xml);
                }
                // Use long string for xml
                writeUTF(xml, true, false);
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
                // At most one replacement applies to a value here, and whichever object results
                // still goes through writeCustomObject.
                if (value instanceof RowSet)
                {
                    // Whole row set is delivered as a single page
                    value = new PagedRowSet((RowSet)value,Integer.MAX_VALUE,false);
                }
                else if (value instanceof Throwable && context.legacyThrowable)
                {
                    value = new StatusInfoProxy((Throwable)value);
                }
                else if (value instanceof ChangeObjectImpl)
                {
                    value = TranslationUtil.translate((ChangeObjectImpl)value);
                }
                writeCustomObject(value);
            } 
        }
    }

    /**
     * Writes the AMF0 date body as milliseconds since the epoch, followed by a 16-bit time zone
     * offset.
     */
    protected void writeAMFDate(OleDateTime oled)
        throws IOException
    {
        if (isDebug)
        {
            trace.write(oled);
        }
        // date marker
        out.write(11);
        Date d = new Date (oled.getTime());
        out.writeDouble(d.getTime());
        
        // Timezone offset in minutes, using the raw offset without
        // daylight savings
        int nCurrentTimezoneOffset = TimeZone.getDefault().getRawOffset();    
        
        // Milliseconds divided by 60000 give minutes, so a raw offset of 19,800,000 ms (UTC+5:30)
        // is written as 330; the offset comes from the JVM's default zone, not from the value
        // itself.
        out.writeShort(nCurrentTimezoneOffset/(60 * 1000));
    }
    
    /**
     * Whether a CF array becomes a collection or a plain Object[] is a per-request choice read
     * from RemotingContext.getCurrent(); for the collection choice, legacyCollection again selects
     * the plain or ArrayCollection form.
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
        // An uninitialized Hibernate map is loaded first, so the translation sees its entries
        // rather than an unloaded wrapper.
        if (!obj.wasInitialized())
            obj.forceInitialization();

        writeMapAsECMAArray((Map) TranslationUtil.translate(obj));
    }    
    
    protected void writeAMFAbstractPersistentCollection(AbstractPersistentCollection collection)
        throws IOException
    {
        // An unloaded collection is not fetched; TranslationUtil supplies a list of proxies, which
        // is written in its place.
        if (!collection.wasInitialized())
        {
            List proxies = TranslationUtil.getCollectionProxies(collection);   
            writeAMFArray(proxies);
        }
        else
        {
            collection.getValue();

            List items = new ArrayList();
            // Loaded entries are copied into an ArrayList so they pass through writeAMFArray and
            // follow the same array-or-collection rule as CF arrays.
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
