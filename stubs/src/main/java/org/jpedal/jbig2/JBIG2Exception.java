package org.jpedal.jbig2;

/** Stand-in for JPedal (a commercial PDF viewer library, not served by any registry): a JBIG2 decoding error. */
public class JBIG2Exception extends Exception {
    public JBIG2Exception(String message) {
        super(message);
    }
}
