package com.jalvivik.jnbcore;

/**
 * Marks a callback whose calls from .NET do not wait for a result.
 */
public interface AsyncCallback {
}
