/*
 * Holds the id and class name of an object proxied from .NET. Equality and hashing use only the
 * id, so two instances with the same id but different class names are equal.
 */
package com.jalvivik.jnbcore;

/**
 * This class stores the id and class name of an object proxied from .NET.
 */

public final class JNBDotNetObjID {
	
	private long objID;
	private String className;

	/**
	 * Id value that isNull treats as no object.
	 */
	public static final long NULL_OBJID = -1L;
	
	public JNBDotNetObjID(long objID, String className) {
		this.objID = objID;
		this.className = className;
	}

	/**
	 * Unboxing a null Long here throws NullPointerException.
	 */
	public JNBDotNetObjID(Long objID, String className) {
		this.objID = objID.longValue();
		this.className = className;
	}
	
	public JNBDotNetObjID(String objID, String className) {
		// Text that is not a valid long throws NumberFormatException.
		this.objID = Long.parseLong(objID);
		this.className = className;
	}

	public long getObjID() {
		return this.objID;
	}

	public String getClassName() {
		return this.className;
	}
	
	public boolean isNull(){
		if (this.objID == NULL_OBJID) {
			return true;
		} else {
			return false;
		}
	}

	public String toString() {
		return String.valueOf(objID);
	}

	/**
	 * The cast keeps the low 32 bits, so ids 5 and 4294967301 both hash to 5; this still holds the
	 * equals contract, since equal ids always give equal hashes.
	 */
	public int hashCode() {
		// Cast number  to an int to get a useful hashcode.
		return (int) objID;
    }
	
	public boolean equals(Object obj) {
        if (obj == null) {
        	return false;
        }
        if (! (obj instanceof JNBDotNetObjID)) {
            return false;
        }
        if (this.objID == ((JNBDotNetObjID)obj).getObjID()) {
        	return true;
        } else {
            return false;
        }
    }	   	

}
