package com.jalvivik.jnbcore;

/**
 * Marks a Java proxy interface of a .NET delegate. A Java object implementing such an interface
 * is passed to .NET as a callback.
 */
public interface DelegateMarker {
}
