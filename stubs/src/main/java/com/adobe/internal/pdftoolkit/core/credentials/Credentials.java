package com.adobe.internal.pdftoolkit.core.credentials;

import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;

/** Stand-in for the maker's PDF toolkit (not served by any registry): a signer's key and certificates. */
public class Credentials {
    private final PrivateKey key;
    private final X509Certificate certificate;
    private final Certificate[] chain;

    Credentials(PrivateKey key, X509Certificate certificate, Certificate[] chain) {
        this.key = key;
        this.certificate = certificate;
        this.chain = chain;
    }
}
