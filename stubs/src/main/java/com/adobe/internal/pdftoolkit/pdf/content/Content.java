package com.adobe.internal.pdftoolkit.pdf.content;

import com.adobe.internal.pdftoolkit.core.exceptions.PDFIOException;
import com.adobe.internal.pdftoolkit.pdf.document.PDFContents;
import com.adobe.internal.pdftoolkit.pdf.page.PDFPage;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import org.apache.pdfbox.contentstream.operator.Operator;
import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.pdfparser.PDFStreamParser;

/** Stand-in for the maker's PDF toolkit (not served by any registry): the parsed content of a page. */
public class Content {
    private final List<Instruction> instructions;
    private final PDFContents contents;

    public Content(List<Instruction> instructions, PDFContents contents) {
        this.instructions = instructions;
        this.contents = contents;
    }

    public static Content newInstance(PDFPage page) {
        try {
            PDFStreamParser parser = new PDFStreamParser(page.getPDPage());
            List<Instruction> instructions = new ArrayList<>();
            List<COSBase> operands = new ArrayList<>();
            for (Object token = parser.parseNextToken(); token != null; token = parser.parseNextToken()) {
                if (token instanceof Operator) {
                    instructions.add(new Instruction((Operator) token, operands));
                    operands = new ArrayList<>();
                } else {
                    operands.add((COSBase) token);
                }
            }
            return new Content(instructions, null);
        } catch (IOException e) {
            throw new PDFIOException(e.getMessage(), e);
        }
    }

    List<Instruction> getInstructions() {
        return instructions;
    }

    public PDFContents getContents() {
        return contents;
    }
}
