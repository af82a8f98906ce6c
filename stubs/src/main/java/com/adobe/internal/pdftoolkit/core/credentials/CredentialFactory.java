package com.adobe.internal.pdftoolkit.core.credentials;

import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;

/** Stand-in for the maker's PDF toolkit (not served by any registry): makes credentials. */
public class CredentialFactory {
    public static CredentialFactory newInstance() {
        return new CredentialFactory();
    }

    public Credentials createCredentials(PrivateKey key, X509Certificate certificate, Certificate[] chain) {
        return new Credentials(key, certificate, chain);
    }
}
