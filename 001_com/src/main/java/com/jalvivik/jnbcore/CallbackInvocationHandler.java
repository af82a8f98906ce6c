package com.jalvivik.jnbcore;

import java.lang.reflect.InvocationHandler;

/**
 * Handles the calls made on a Java proxy that stands for a .NET listener.
 */
public interface CallbackInvocationHandler extends InvocationHandler {
}
