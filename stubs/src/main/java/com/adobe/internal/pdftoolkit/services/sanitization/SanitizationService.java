package com.adobe.internal.pdftoolkit.services.sanitization;

import com.adobe.internal.io.ByteWriter;
import com.adobe.internal.pdftoolkit.pdf.document.PDFDocument;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.PDPage;

/** Stand-in for the maker's PDF toolkit (not served by any registry): removes hidden data (scripts, actions, attachments, metadata, document information) and saves. */
public class SanitizationService {
    public static void sanitizeDocument(PDFDocument document, SanitizationOptions options, ByteWriter writer) {
        COSDictionary catalog = document.getPDDocument().getDocumentCatalog().getCOSObject();
        catalog.removeItem(COSName.OPEN_ACTION);
        catalog.removeItem(COSName.AA);
        catalog.removeItem(COSName.METADATA);
        COSDictionary names = catalog.getCOSDictionary(COSName.NAMES);
        if (names != null) {
            names.removeItem(COSName.JAVA_SCRIPT);
            names.removeItem(COSName.EMBEDDED_FILES);
        }
        for (PDPage page : document.getPDDocument().getPages())
            page.getCOSObject().removeItem(COSName.AA);
        document.setDocumentInfo(null);
        document.save(writer, options == null ? null : options.saveOptions);
    }
}
