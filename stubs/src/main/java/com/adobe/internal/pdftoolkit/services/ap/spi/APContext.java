package com.adobe.internal.pdftoolkit.services.ap.spi;

/** Stand-in for the maker's PDF toolkit (not served by any registry): the context for making appearances. */
public class APContext {
    public APContext(APResources resources, boolean generateAll, Object extra) {
    }
}
