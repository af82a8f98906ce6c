package org.jpedal.jbig2;

/** Stand-in for JPedal (a commercial PDF viewer library, not served by any registry): the JBIG2 image decoder; the stand-in decodes nothing (PDFBox decodes JBIG2 itself when a JBIG2 plug-in is present). */
public class JBIG2Decoder {
    public void decodeJBIG2(byte[] data) throws JBIG2Exception {
        throw new JBIG2Exception("JBIG2 decoding is not available");
    }

    public JBIG2Bitmap getPageAsJBIG2Bitmap(int page) {
        // Always null here; JPedal returns the decoded page.
        return null;
    }
}
