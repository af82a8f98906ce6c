/*
 * Abstract Thread subclass that adds one requirement: a terminate method.
 */
package com.jalvivik.jnbcore;

public abstract class AbstractDotNetCallbackListener extends Thread {

    public abstract void terminate();          
}
