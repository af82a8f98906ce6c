/*
 * Base of one-way value translators; the two-argument translate puts a declared-type conversion in
 * front of the subclass's translate.
 */
package coldfusion.flash.messaging.io.amf.Translator;

import coldfusion.flash.messaging.io.amf.TranslationUtil;

/** Converts values between their ActionScript (AMF) and CFML forms in one direction. */
public abstract class CFTranslator {

    public abstract Object translate(Object suppliedObject);

    /** First converts the value to the declared CFML type, then translates it. */
    public Object translate(Object suppliedObject, String type) {
        // For example, ("5", "numeric") becomes 5.0 before the subclass sees it.
        return translate(TranslationUtil.translate(suppliedObject, type));
    }
}
