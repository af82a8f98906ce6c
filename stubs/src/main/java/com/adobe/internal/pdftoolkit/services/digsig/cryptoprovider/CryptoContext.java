package com.adobe.internal.pdftoolkit.services.digsig.cryptoprovider;

import com.adobe.internal.pdftoolkit.core.securityframework.CryptoMode;

/** Stand-in for the maker's PDF toolkit (not served by any registry): the crypto settings of signature services. */
public class CryptoContext {
    public CryptoContext(CryptoMode mode, Object provider, Object random) {
    }
}
