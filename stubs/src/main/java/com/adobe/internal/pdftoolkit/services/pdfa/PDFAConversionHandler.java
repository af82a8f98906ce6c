package com.adobe.internal.pdftoolkit.services.pdfa;

import com.adobe.internal.pdftoolkit.pdf.content.Instruction;

/** Stand-in for the maker's PDF toolkit (not served by any registry): callbacks while a document is converted to PDF/A-1. */
public interface PDFAConversionHandler {
    boolean contentError(Instruction instruction, PDFAErrorSetContent errors);

    boolean illegalInstructionRemoved(Instruction instruction);
}
