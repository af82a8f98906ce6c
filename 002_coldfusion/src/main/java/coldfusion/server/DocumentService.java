/*
 * Contract for the fonts, watermark image and font loading used when producing documents.
 */
package coldfusion.server;

import java.io.File;

/**
 * Settings of document (PDF) generation.
 */
public interface DocumentService extends Service {
    Object getAssemblerFontSet();

    File getWmimageFileWithChecksum();

    void waitForFontInitialization();
}
