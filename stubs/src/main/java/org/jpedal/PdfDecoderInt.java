/*
 * Declares only a small subset of JPedal's PdfDecoderInt, which has many more methods.
 */
package org.jpedal;

import java.awt.image.BufferedImage;
import java.util.Iterator;
import org.jpedal.exception.PdfException;

/** Stand-in for JPedal (a commercial PDF viewer library, not served by any registry): a PDF page renderer. */
public interface PdfDecoderInt {
    void openPdfArray(byte[] data) throws PdfException;

    void openPdfFile(String fileName) throws PdfException;

    void useHiResScreenDisplay(boolean hiRes);

    void setExtractionMode(int mode, float scaling);

    void setEncryptionPassword(String password) throws PdfException;

    boolean isEncrypted();

    boolean isFileViewable();

    boolean isExtractionAllowed();

    int getPageCount();

    BufferedImage getPageAsHiRes(int page, boolean transparent) throws PdfException;

    BufferedImage getPageAsTransparentImage(int page) throws PdfException;

    BufferedImage getPageAsImage(int page) throws PdfException;

    Iterator getPageInfo(int type);

    void flushObjectValues(boolean reinit);

    void closePdfFile();
}
