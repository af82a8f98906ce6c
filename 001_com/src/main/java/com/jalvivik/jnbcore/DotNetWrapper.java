package com.jalvivik.jnbcore;

/**
 * <i>DotNetWrapper</i> is a Java proxy interface that allows a 
 * generated .NET wrapper to provide the actual .NET value.
 *
 */
public interface DotNetWrapper {

    /**
     * Returns the wrapped value held by the .NET wrapper.
     * @return the wrapped value
     */
    public Object getWrappedValue();
}

/* end DotNetWrapper */
