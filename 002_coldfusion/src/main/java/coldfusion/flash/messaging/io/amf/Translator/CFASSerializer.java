/*
 * Turns a remote call's CFML result into values the AMF output writes for ActionScript. It
 * descends into struct values and array elements, so nested structures are translated at every
 * level.
 */
package coldfusion.flash.messaging.io.amf.Translator;

import coldfusion.flash.messaging.io.amf.TranslationUtil;
import coldfusion.runtime.Array;
import coldfusion.runtime.Struct;
import coldfusion.sql.QueryTable;
import coldfusion.xml.XmlNodeList;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Converts the CFML result of a remote call to its ActionScript form: structs to objects, arrays
 * to lists (their elements translated too), queries to lists of row objects, XML to its document.
 * Other values (numbers, strings, dates, booleans, components) are written by the AMF output as
 * they are.
 */
public class CFASSerializer extends CFTranslator {

    public Object translate(Object suppliedObject) {
        if (suppliedObject instanceof Struct) {
            Struct struct = (Struct) suppliedObject;
            Struct translated = new Struct();
            for (Iterator i = struct.entrySet().iterator(); i.hasNext();) {
                java.util.Map.Entry e = (java.util.Map.Entry) i.next();
                // Values are translated before TranslationUtil builds the object, because that
                // step copies values unchanged; a "__type__" key still names the class.
                translated.put(e.getKey(), translate(e.getValue()));
            }
            return TranslationUtil.translate(translated);
        }
        if (suppliedObject instanceof Array) {
            List list = new ArrayList();
            for (Iterator i = ((Array) suppliedObject).iterator(); i.hasNext();) {
                // Each element is translated first, so a struct inside an array also becomes an
                // object.
                list.add(translate(i.next()));
            }
            return list;
        }
        if (suppliedObject instanceof QueryTable) {
            // Query cell values go into the row objects without further translation.
            return TranslationUtil.translate((QueryTable) suppliedObject);
        }
        if (suppliedObject instanceof XmlNodeList) {
            return TranslationUtil.translate((XmlNodeList) suppliedObject);
        }
        return suppliedObject;
    }
}
