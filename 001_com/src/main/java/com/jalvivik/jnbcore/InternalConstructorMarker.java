/*
 * Eagerly created singleton: the private constructor prevents other instances, so getInstance
 * returns the one object made at class initialization.
 */
package com.jalvivik.jnbcore;

/**
 * @qtp include
 *  
 */
public class InternalConstructorMarker {
    private static InternalConstructorMarker instance = new InternalConstructorMarker();

    private InternalConstructorMarker() {
    }

    public static InternalConstructorMarker getInstance() {
        return instance;
    }
}
