package com.adobe.internal.pdftoolkit.services.pdfa2;

import com.adobe.internal.pdftoolkit.services.pdfa.PDFAInvalidNamespaceUsage;
import com.adobe.internal.pdftoolkit.services.pdfa.PDFAValidationOptions;
import com.adobe.internal.pdftoolkit.xml.XMLElement;
import com.adobe.internal.xmp.options.PropertyOptions;
import java.util.Collection;
import java.util.Map;

/** Stand-in for the maker's PDF toolkit (not served by any registry): callbacks while PDF/A-1 files embedded in a PDF/A document are validated. */
public interface EmbeddedFilePDFA1ValidationHandler {
    boolean invalidNamespaceUsage(Collection<PDFAInvalidNamespaceUsage> invalidUsage);

    boolean invalidTypeUsage(Map<XMLElement, PropertyOptions> invalidTypes);

    PDFAValidationOptions getEmbeddedFilePDFA1ValidationOptions();
}
