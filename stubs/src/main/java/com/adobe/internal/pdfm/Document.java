package com.adobe.internal.pdfm;

import com.adobe.internal.pdfm.io.FileStore;
import com.adobe.internal.pdfm.io.Store;
import java.io.File;

/** Stand-in for the maker's PDF manipulation library (not served by any registry): a named document given to or made by an assembly job. */
public class Document {
    private final String displayName;
    private final Store store;

    public Document(String displayName, File file) {
        this.displayName = displayName;
        this.store = new FileStore(file);
    }

    public String getDisplayName() {
        return displayName;
    }

    public Store getStore() {
        return store;
    }

    public void delete() {
        if (store instanceof FileStore)
            ((FileStore) store).getFile().delete();
    }
}
