package org.jpedal;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Stand-in for JPedal (a commercial PDF viewer library, not served by any registry): its global settings. */
public class PdfDecoder {
    private static final Map<Integer, Object> SETTINGS = new ConcurrentHashMap<>();

    public static void modifyJPedalParameters(Map<Integer, Object> values) {
        SETTINGS.putAll(values);
    }

    static Object getSetting(Integer key) {
        return SETTINGS.get(key);
    }
}
