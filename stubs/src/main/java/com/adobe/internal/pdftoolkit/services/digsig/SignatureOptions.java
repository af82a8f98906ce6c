package com.adobe.internal.pdftoolkit.services.digsig;

/** Stand-in for the maker's PDF toolkit (not served by any registry): signature validation options. */
public class SignatureOptions {
    public static SignatureOptions newInstance() {
        return new SignatureOptions();
    }

    public void enableA9Validation() {
    }
}
