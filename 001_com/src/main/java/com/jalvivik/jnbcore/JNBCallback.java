/*
 * Holds a callback's ID, sync flag, interface names and name. Equality and hashing use only the
 * ID, so two instances with the same ID match in hash-based collections even if their other fields
 * differ.
 */
package com.jalvivik.jnbcore;

/**
 * @qtp include
 *  
 */
public class JNBCallback {
    private boolean mIsSync;
    private long callbackID;
    private String[] interfaces;
    private String callbackName;
    
    public JNBCallback(boolean isSync, long cbID, String[] ifaces, String cbName) {
        mIsSync = isSync;
        callbackID = cbID;
        interfaces = ifaces;
        callbackName = cbName;               
    }
    
    public boolean isSync() {
        return mIsSync;
    }
    
    public long getCallbackID() {
        return callbackID;
    }
    
    /**
     * Returns the array passed to the constructor itself, so changes by either holder are visible
     * to both.
     */
    public String[] getInterfaces() {
        return interfaces;
    }
    
    public String getCallbackName() {
        return callbackName;
    }

	/**
	 * The cast keeps the low 32 bits, so IDs 5 and 4294967301 both hash to 5; equals still
	 * separates them.
	 */
	public int hashCode() {
		return (int)callbackID;
	}
    
	public boolean equals(Object o) {
		if (o == null) 
			return false;
		
		if (!(o instanceof JNBCallback)) 
			return false;
		
		if (callbackID != ((JNBCallback)o).getCallbackID()) 
			return false;
		
		return true;
	}
}
