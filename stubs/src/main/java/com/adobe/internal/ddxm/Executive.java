package com.adobe.internal.ddxm;

import com.adobe.service.ddxm.client.Environment;
import com.adobe.service.ddxm.client.Output;
import com.adobe.internal.pdftoolkit.core.exceptions.PDFUnsupportedFeatureException;
import java.util.Map;
import org.xml.sax.InputSource;

/** Stand-in for the maker's DDX assembler (not served by any registry): runs DDX jobs; the assembler is not available. */
public class Executive {
    public Output execute(InputSource ddx, Map inputs, Environment environment) throws ValidationException {
        throw new PDFUnsupportedFeatureException("DDX processing is not available in this installation");
    }
}
