/*
 * Scheme codes stored in MappedClass's table, all positive so the -1 returned for unmapped classes
 * never collides, plus two tick constants.
 */
package com.jalvivik.jnbcore;

public interface MappedClassConstants
{
    public static final short MAPPED_ARRAYLIST = 1;
    public static final short MAPPED_HASHTABLE = 2;
    public static final short MAPPED_DATE = 3;
    public static final short MAPPED_DECIMAL = 4;
    
    public static final long TICKS_CONV_CONSTANT = 621355968000000000L;
    public static final long TICKS_CONV_FACTOR = 10000;
}
