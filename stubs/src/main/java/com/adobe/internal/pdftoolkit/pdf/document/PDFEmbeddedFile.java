package com.adobe.internal.pdftoolkit.pdf.document;

import com.adobe.internal.io.ByteReader;
import com.adobe.internal.pdftoolkit.core.exceptions.PDFIOException;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import org.apache.pdfbox.pdmodel.common.filespecification.PDEmbeddedFile;

/** Stand-in for the maker's PDF toolkit (not served by any registry): an embedded file stream. */
public class PDFEmbeddedFile {
    private final PDEmbeddedFile file;

    private PDFEmbeddedFile(PDEmbeddedFile file) {
        this.file = file;
    }

    public static PDFEmbeddedFile newInstance(PDFDocument document, PDFEmbeddedFileInfo info, ByteReader content) {
        try {
            PDEmbeddedFile file = new PDEmbeddedFile(document.getPDDocument(), new ByteArrayInputStream(content.readAll()));
            file.setSize(info.size);
            if (info.created != null)
                file.setCreationDate(info.created.asCalendar());
            if (info.modified != null)
                file.setModDate(info.modified.asCalendar());
            return new PDFEmbeddedFile(file);
        } catch (IOException e) {
            throw new PDFIOException(e.getMessage(), e);
        }
    }

    PDEmbeddedFile getPDEmbeddedFile() {
        return file;
    }
}
