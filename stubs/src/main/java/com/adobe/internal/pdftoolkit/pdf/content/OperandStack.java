package com.adobe.internal.pdftoolkit.pdf.content;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;
import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.cos.COSInteger;
import org.apache.pdfbox.cos.COSNumber;

/** Stand-in for the maker's PDF toolkit (not served by any registry): the operands of an instruction. */
public class OperandStack {
    private final Deque<COSBase> stack = new ArrayDeque<>();

    OperandStack(List<COSBase> operands) {
        operands.forEach(stack::push);
    }

    public boolean peekTypeIsNumber() {
        return stack.peek() instanceof COSNumber;
    }

    public Number popNumber() {
        COSNumber number = (COSNumber) stack.pop();
        return number instanceof COSInteger ? (Number) number.longValue() : (Number) number.floatValue();
    }
}
