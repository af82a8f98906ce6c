package com.bravirel.jbuddy;

/**
 * Stand-in for the licence entry of a proprietary IM library that no registry serves. Like any
 * stand-in for a licence check, it refuses every licence.
 */
public class IClientFactory {
    private IClientFactory() {
    }

    public static boolean useLicense(int maxClients, String vendor, String license) {
        return false;
    }
}
