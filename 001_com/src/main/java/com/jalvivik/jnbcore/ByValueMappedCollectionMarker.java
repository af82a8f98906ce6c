package com.jalvivik.jnbcore;

/**
 * Marks a by-value class passed as a mapped collection.
 */
public interface ByValueMappedCollectionMarker extends ByValueMarker {
}
