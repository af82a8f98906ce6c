/*
 * One instance is made at class load, and the private constructor blocks others, so identity
 * comparison with nullValue() identifies it.
 */
package com.jalvivik.jnbcore;

//Singleton class

public final class NullValue
{
    private static NullValue instance = new NullValue();

    private NullValue()
    {

    }

    public static NullValue nullValue()
    {
        return instance;
    }
}
