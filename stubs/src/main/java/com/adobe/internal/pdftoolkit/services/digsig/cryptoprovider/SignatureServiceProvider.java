package com.adobe.internal.pdftoolkit.services.digsig.cryptoprovider;

/** Stand-in for the maker's PDF toolkit (not served by any registry): a signature crypto provider. */
public interface SignatureServiceProvider {
}
