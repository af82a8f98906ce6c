package com.adobe.internal.pdftoolkit.pdf.contentmodify;

import com.adobe.internal.pdftoolkit.core.exceptions.PDFIOException;
import com.adobe.internal.pdftoolkit.pdf.content.Content;
import com.adobe.internal.pdftoolkit.pdf.content.Instruction;
import com.adobe.internal.pdftoolkit.pdf.document.PDFContents;
import com.adobe.internal.pdftoolkit.pdf.document.PDFDocument;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdfwriter.ContentStreamWriter;
import org.apache.pdfbox.pdmodel.common.PDStream;

/** Stand-in for the maker's PDF toolkit (not served by any registry): writes instructions into a new content stream. */
public class ContentWriter {
    private final PDFDocument document;
    private final List<Object> tokens = new ArrayList<>();

    private ContentWriter(PDFDocument document) {
        this.document = document;
    }

    public static ContentWriter newInstance(PDFDocument document) {
        return new ContentWriter(document);
    }

    public void write(Instruction instruction) {
        tokens.addAll(instruction.getOperandList());
        tokens.add(instruction.getPDFOperator());
    }

    public Content close() {
        PDStream stream = new PDStream(document.getPDDocument());
        try (OutputStream out = stream.createOutputStream(COSName.FLATE_DECODE)) {
            new ContentStreamWriter(out).writeTokens(tokens);
        } catch (IOException e) {
            throw new PDFIOException(e.getMessage(), e);
        }
        return new Content(null, new PDFContents(stream));
    }
}
