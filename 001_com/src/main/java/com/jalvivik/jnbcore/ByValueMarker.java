package com.jalvivik.jnbcore;

/**
 * Marks a class whose objects are passed by value.
 */
public interface ByValueMarker {
}
