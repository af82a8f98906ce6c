// Stand-in for the J-Integra COM bridge (commercial, not served by any registry): releases the
// COM objects that the bridge holds. No COM bridge runs here, so there are none to release.
package com.linar.jintegra;

public class Cleaner {
    public static void releaseAll() {
    }
}
