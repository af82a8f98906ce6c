package com.rsa.jsafe.provider;

import java.security.Provider;

/**
 * Stand-in for the JCE provider of the RSA crypto library (outside code that no registry
 * serves). It registers no algorithms of its own, so every lookup falls through to the JVM's
 * providers.
 */
public final class JsafeJCE extends Provider {

    public JsafeJCE() {
        super("JsafeJCE", "1.0", "stand-in JCE provider: no algorithms of its own");
    }
}
