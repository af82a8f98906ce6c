package com.adobe.internal.pdftoolkit.pdf.content;

import java.util.Iterator;

/** Stand-in for the maker's PDF toolkit (not served by any registry): walks the instructions of a content. */
public class ContentReader {
    private final Iterator<Instruction> instructions;

    private ContentReader(Content content) {
        instructions = content.getInstructions().iterator();
    }

    public static ContentReader newInstance(Content content) {
        return new ContentReader(content);
    }

    public boolean hasNext() {
        return instructions.hasNext();
    }

    public Instruction next() {
        return instructions.next();
    }
}
