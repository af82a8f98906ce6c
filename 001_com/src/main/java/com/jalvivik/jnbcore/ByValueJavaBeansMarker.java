package com.jalvivik.jnbcore;

/**
 * Marks a by-value class passed by its JavaBeans properties.
 */
public interface ByValueJavaBeansMarker extends ByValueMarker {
}
