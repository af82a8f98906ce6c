package com.jalvivik.jnbcore;

/**
 * Used for building a hash table where objects are identical if
 * their memory addresses are the same.
 */
final class EqWrapper {

    public EqWrapper(Object obj) {
        theObject = obj;
    } // EqWrapper

    /**
     * @param obj the other <code>EqWrapper</code> to compare to
     * @return <code>true</code> if and only if the other <code>EqWrapper</code>
     * contains the same object as this <code>EqWrapper</code>
     */
    public boolean equals(Object obj)
    {
        // Compares references, not equals(). The argument must be an EqWrapper; any other type
        // throws ClassCastException.
        if (theObject == ((EqWrapper) obj).theObject)
            return true;
        return false;
    } // equals

    /**
     * @return a hash code for this <code>EqWrapper</code> object.
     */
    public int hashCode() {
        // The identity hash agrees with the == test above, so equal but distinct objects become
        // separate keys.
        return System.identityHashCode(theObject);
    } // hashCode

    private Object theObject;
} // EqWrapper
