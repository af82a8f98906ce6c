/*
 * Pairs a numeric object ID with a class name, fixed at construction, with -1 marking a null
 * reference. Equality and hashing use only the ID, so equal IDs with different class names compare
 * equal. The string constructor throws NumberFormatException on non-numeric text.
 */
package com.jalvivik.jnbcore;

public final class JNBObjID {
	private long objID;
	private String className;
	public static final long NULL_OBJID = -1;

	public JNBObjID(long objID, String className) {
		this.objID = objID;
		this.className = className;
	}

	public JNBObjID(Long objID, String className) {
		this.objID = objID.longValue();
		this.className = className;
	}

	public JNBObjID(String objID, String className) {
		this.objID = Long.parseLong(objID);
		this.className = className;
	}

	public long getObjID() {
		return objID;
	}

	public String getClassName() {
		return className;
	}

	public boolean isNull() {
		if (this.objID == NULL_OBJID)
			return true;
		return false;
	}

	public String toString() {
		return String.valueOf(objID);
	}

	/**
	 * The cast keeps the low 32 bits, so IDs 1 and 4294967297 both hash to 1; equals still tells
	 * them apart.
	 */
	public int hashCode() {
		return (int) objID;
	}

	public boolean equals(Object obj) {
		if (obj == null)
			return false;
		if (!(obj instanceof JNBObjID))
			return false;
		if (objID != ((JNBObjID) obj).getObjID())
			return false;
		return true;
	}

}
