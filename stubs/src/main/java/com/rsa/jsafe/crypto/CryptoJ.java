package com.rsa.jsafe.crypto;

/**
 * Stand-in for the mode switch of the RSA crypto library (outside code that no registry serves).
 * It holds no FIPS 140 validated module, so it reports none and no self test passes.
 */
public final class CryptoJ {

    private static int mode;

    private CryptoJ() {
    }

    public static boolean isFIPS140Compliant() {
        return false;
    }

    public static boolean selfTestPassed() {
        return false;
    }

    public static void setMode(int newMode) {
        mode = newMode;
    }
}
