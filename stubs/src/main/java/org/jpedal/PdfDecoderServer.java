package org.jpedal;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.Iterator;
import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.encryption.InvalidPasswordException;
import org.apache.pdfbox.rendering.ImageType;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.jpedal.constants.JPedalSettings;
import org.jpedal.exception.PdfException;

/** Stand-in for JPedal (a commercial PDF viewer library, not served by any registry): renders pages to images, handed to PDFBox's renderer. Pages count from 1. */
public class PdfDecoderServer implements PdfDecoderInt {
    private byte[] data;
    private PDDocument document;
    private float scaling = 1;
    private boolean hiRes;

    public PdfDecoderServer(boolean serverMode) {
    }

    public void openPdfArray(byte[] data) throws PdfException {
        this.data = data;
        open("");
    }

    public void openPdfFile(String fileName) throws PdfException {
        try {
            openPdfArray(Files.readAllBytes(Paths.get(fileName)));
        } catch (IOException e) {
            throw new PdfException(e.getMessage(), e);
        }
    }

    private void open(String password) throws PdfException {
        closePdfFile();
        try {
            document = Loader.loadPDF(data, password);
        } catch (InvalidPasswordException e) {
            document = null;
        } catch (IOException e) {
            throw new PdfException(e.getMessage(), e);
        }
    }

    public void setEncryptionPassword(String password) throws PdfException {
        if (document == null)
            open(password);
    }

    public void useHiResScreenDisplay(boolean hiRes) {
        this.hiRes = hiRes;
    }

    public void setExtractionMode(int mode, float scaling) {
        // The mode is ignored and only the scaling kept, unlike JPedal, where the mode picks what
        // is extracted from the pages.
        this.scaling = scaling;
    }

    public boolean isEncrypted() {
        return document == null || document.isEncrypted();
    }

    public boolean isFileViewable() {
        return document != null;
    }

    public boolean isExtractionAllowed() {
        return document != null && document.getCurrentAccessPermission().canExtractContent();
    }

    public int getPageCount() {
        return document == null ? 0 : document.getNumberOfPages();
    }

    private BufferedImage render(int page, float scale, ImageType type) throws PdfException {
        try {
            return new PDFRenderer(document).renderImage(page - 1, scale, type);
        } catch (IOException e) {
            throw new PdfException(e.getMessage(), e);
        }
    }

    /** At the scaling given by the EXTRACT_AT_BEST_QUALITY_MAXSCALING setting, else 72 dpi times two. */
    public BufferedImage getPageAsHiRes(int page, boolean transparent) throws PdfException {
        Object max = PdfDecoder.getSetting(JPedalSettings.EXTRACT_AT_BEST_QUALITY_MAXSCALING);
        float scale = max instanceof Integer && Boolean.TRUE.equals(PdfDecoder.getSetting(JPedalSettings.IMAGE_HIRES)) ? Math.min(4f, (Integer) max / 25f) : 2f;
        return render(page, scale, transparent ? ImageType.ARGB : ImageType.RGB);
    }

    public BufferedImage getPageAsTransparentImage(int page) throws PdfException {
        return render(page, scaling, ImageType.ARGB);
    }

    public BufferedImage getPageAsImage(int page) throws PdfException {
        return render(page, hiRes ? scaling * 2 : scaling, ImageType.RGB);
    }

    /** The colour spaces used; not tracked here. */
    public Iterator getPageInfo(int type) {
        return Collections.emptyIterator();
    }

    /**
     * Does nothing here, unlike JPedal, which flushes the values it stored for the open file.
     */
    public void flushObjectValues(boolean reinit) {
    }

    public void closePdfFile() {
        try {
            if (document != null)
                document.close();
        } catch (IOException e) {
        }
        document = null;
    }
}
