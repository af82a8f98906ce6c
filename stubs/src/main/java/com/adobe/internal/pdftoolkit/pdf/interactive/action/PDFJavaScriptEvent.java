package com.adobe.internal.pdftoolkit.pdf.interactive.action;

import com.adobe.internal.pdftoolkit.pdf.interactive.forms.PDFField;

/** Stand-in for the maker's PDF toolkit (not served by any registry): a form script event (trigger name and its action). */
public class PDFJavaScriptEvent {
    private final PDFField field;
    private final PDFActionJavaScript action;
    private final String eventName;

    public PDFJavaScriptEvent(PDFField field, PDFActionJavaScript action, String eventName) {
        this.field = field;
        this.action = action;
        this.eventName = eventName;
    }

    /** The trigger as a name: K keystroke, F format, V validate, C calculate. */
    public String getEventName() {
        switch (eventName) {
            case "K": return "keystroke";
            case "F": return "format";
            case "V": return "validate";
            case "C": return "calculate";
            default: return eventName;
        }
    }

    public PDFActionJavaScript getPdfJSAction() {
        return action;
    }

    public PDFField getField() {
        return field;
    }
}
