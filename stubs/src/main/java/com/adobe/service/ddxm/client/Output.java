package com.adobe.service.ddxm.client;

import com.adobe.internal.pdfm.Document;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/** Stand-in for the maker's DDX assembler (not served by any registry): the results of an assembly job. */
public class Output {
    /**
     * Fixed empty results and a null log here, never the job's own.
     */
    public Map getDocuments() {
        return Collections.emptyMap();
    }

    public List getSuccessfulDocuments() {
        return Collections.emptyList();
    }

    public Map getThrowables() {
        return Collections.emptyMap();
    }

    public Document getJobLog() {
        return null;
    }
}
