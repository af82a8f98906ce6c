package com.adobe.internal.pdftoolkit.core.securityframework;

/** Stand-in for a constant set of the maker's PDF toolkit (not served by any registry). */
public enum CryptoMode {
    NON_FIPS_MODE
}
