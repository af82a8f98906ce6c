package com.jalvivik.jnbcore;

/**
 * Marks a by-value class passed by its public fields.
 */
public interface ByValuePubFieldsMarker extends ByValueMarker {
}
