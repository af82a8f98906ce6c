package org.jpedal.jbig2;

/** Stand-in for JPedal (a commercial PDF viewer library, not served by any registry): a decoded JBIG2 page. */
public class JBIG2Bitmap {
    public byte[] getWriteSafeData(boolean invert) {
        // Always empty here; JPedal gives the decoded page's bytes.
        return new byte[0];
    }
}
