/*
 * Sorts JDI locations by line number, then by code index within a line, so each line's earliest
 * bytecode comes first.
 */
package coldfusion.debugger;

import com.sun.jdi.Location;

import java.util.Comparator;

/** Orders locations by line, then by their place in the code, so the first of a line comes first. */
public class LineLocationComparator implements Comparator {

    public int compare(Object a, Object b) {
        Location x = (Location) a;
        Location y = (Location) b;
        int byLine = Integer.compare(x.lineNumber(), y.lineNumber());
        return byLine != 0 ? byLine : Long.compare(x.codeIndex(), y.codeIndex());
    }
}
