package com.adobe.internal.pdftoolkit.pdf.interactive.action;

import com.adobe.internal.pdftoolkit.core.types.ASName;
import java.util.LinkedHashSet;
import java.util.Set;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSName;

/** Stand-in for the maker's PDF toolkit (not served by any registry): a form field's additional actions, by trigger name. */
public class PDFAdditionalActionsField extends PDFAdditionalActions {
    public PDFAdditionalActionsField(COSDictionary actions) {
        super(actions);
    }

    public Set<ASName> keySet() {
        Set<ASName> keys = new LinkedHashSet<>();
        for (COSName key : actions.keySet())
            keys.add(ASName.create(key.getName()));
        return keys;
    }

    public PDFAction getAction(ASName name) {
        COSDictionary action = actions.getCOSDictionary(COSName.getPDFName(name.asString()));
        return action == null ? null : PDFAction.getInstance(action);
    }
}
