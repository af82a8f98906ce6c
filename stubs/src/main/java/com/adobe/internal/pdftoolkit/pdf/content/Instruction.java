package com.adobe.internal.pdftoolkit.pdf.content;

import com.adobe.internal.pdftoolkit.core.types.ASName;
import java.util.List;
import org.apache.pdfbox.contentstream.operator.Operator;
import org.apache.pdfbox.cos.COSBase;

/** Stand-in for the maker's PDF toolkit (not served by any registry): one content stream operator with its operands. */
public class Instruction {
    private final ASName operator;
    private final List<COSBase> operands;
    private final Operator pdfOperator;

    public Instruction(Operator operator, List<COSBase> operands) {
        this.pdfOperator = operator;
        this.operator = ASName.create(operator.getName());
        this.operands = operands;
    }

    public ASName getOperator() {
        return operator;
    }

    /** A fresh stack of the operands, the last one on top. */
    public OperandStack getOperands() {
        return new OperandStack(operands);
    }

    public Operator getPDFOperator() {
        return pdfOperator;
    }

    public List<COSBase> getOperandList() {
        return operands;
    }
}
