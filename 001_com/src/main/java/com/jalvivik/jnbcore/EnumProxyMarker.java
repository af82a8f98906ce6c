package com.jalvivik.jnbcore;

/**
 * This interface is a marker interface.    All classes that are proxied stub bodies for java enums 
 * must implement this interface.
 */
public interface EnumProxyMarker {

}
