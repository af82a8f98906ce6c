package com.adobe.internal.pdfm.io;

import java.io.File;

/** Stand-in for the maker's PDF manipulation library (not served by any registry): a document kept in a file. */
public class FileStore extends Store {
    private final File file;

    public FileStore(File file) {
        this.file = file;
    }

    public File getFile() {
        return file;
    }
}
