package com.adobe.internal.pdftoolkit.services.digsig.cryptoprovider.impl;

import com.adobe.internal.pdftoolkit.services.digsig.cryptoprovider.CryptoContext;
import com.adobe.internal.pdftoolkit.services.digsig.cryptoprovider.SignatureServiceProvider;

/** Stand-in for the maker's PDF toolkit (not served by any registry): the default signature crypto provider (no crypto of its own). */
public class CertJNonFIPSProvider implements SignatureServiceProvider {
    public CertJNonFIPSProvider(CryptoContext context) {
    }
}
