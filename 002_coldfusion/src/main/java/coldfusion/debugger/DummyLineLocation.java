/*
 * Provides a Location that holds only a source path and a line number for a given VM. It has no
 * code index, declaring type or method, so these return 0 or null. Every sourceName and sourcePath
 * variant returns the stored path whatever the stratum. Line lookups likewise ignore the stratum.
 */
package coldfusion.debugger;

import com.sun.jdi.AbsentInformationException;
import com.sun.jdi.Location;
import com.sun.jdi.Method;
import com.sun.jdi.ReferenceType;
import com.sun.jdi.VirtualMachine;

public class DummyLineLocation implements Location {

	private String sourcePath = null;
	private int lineNumber = 0;
	private VirtualMachine vm = null;

	public DummyLineLocation(String sourcePath, int lineNumber, VirtualMachine vm){
		this.sourcePath = sourcePath;
		this.lineNumber = lineNumber;
		this.vm = vm;
	}
	
	public long codeIndex() {
		return 0;
	}

	public ReferenceType declaringType() {
		return null;
	}

	public int lineNumber() {
		return lineNumber;
	}

	public int lineNumber(String stratum) {
		return lineNumber;
	}

	public Method method() {
		return null;
	}

	public String sourceName() throws AbsentInformationException {
		return sourcePath;
	}

	public String sourceName(String stratum)
			throws AbsentInformationException {
		return sourcePath;
	}

	public String sourcePath() throws AbsentInformationException {
		return sourcePath;
	}

	public String sourcePath(String stratum) throws AbsentInformationException {
		return sourcePath;
	}

	public VirtualMachine virtualMachine() {
		return vm;
	}

	/**
	 * Returns 1 for any other Location type, and 0 when both the source name and the line are
	 * equal. Every other difference returns -1 in both directions, so the method tells match from
	 * mismatch but gives no ordering.
	 */
	public int compareTo(Location other) {
		if((other instanceof DummyLineLocation) == false)
			return 1;
		try{
			DummyLineLocation otherDummy = (DummyLineLocation)other;
		
			if(otherDummy.sourceName().equals(sourceName())==false || otherDummy.lineNumber() != lineNumber())
				return -1;
			else
				return 0;
		}catch(Exception e){
			return -1;
		}
	}	

}
