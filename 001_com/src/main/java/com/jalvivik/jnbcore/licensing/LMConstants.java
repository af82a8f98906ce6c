package com.jalvivik.jnbcore.licensing;

/**
 * Constants of the licence manager.
 */
public interface LMConstants {
}
