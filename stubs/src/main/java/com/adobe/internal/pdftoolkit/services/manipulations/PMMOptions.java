package com.adobe.internal.pdftoolkit.services.manipulations;

/** Stand-in for the maker's PDF toolkit (not served by any registry): whether page operations carry bookmarks along. */
public class PMMOptions {
    private final boolean all;

    private PMMOptions(boolean all) {
        this.all = all;
    }

    public static PMMOptions newInstanceAll() {
        return new PMMOptions(true);
    }

    public static PMMOptions newInstanceNone() {
        return new PMMOptions(false);
    }

    public boolean includesBookmarks() {
        return all;
    }
}
