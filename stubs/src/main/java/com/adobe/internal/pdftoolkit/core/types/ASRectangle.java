package com.adobe.internal.pdftoolkit.core.types;

/** Stand-in for the maker's PDF toolkit (not served by any registry): a rectangle [llx lly urx ury]. */
public class ASRectangle {
    private final double[] v;

    public ASRectangle(double[] coords) {
        v = new double[] {Math.min(coords[0], coords[2]), Math.min(coords[1], coords[3]),
                Math.max(coords[0], coords[2]), Math.max(coords[1], coords[3])};
    }

    public ASRectangle(double llx, double lly, double urx, double ury) {
        this(new double[] {llx, lly, urx, ury});
    }

    public double left() {
        return v[0];
    }

    public double bottom() {
        return v[1];
    }

    public double right() {
        return v[2];
    }

    public double top() {
        return v[3];
    }

    public double width() {
        return v[2] - v[0];
    }

    public double height() {
        return v[3] - v[1];
    }

    public double[] getValues() {
        return v.clone();
    }

    /** The bounding box of the four transformed corners. */
    public ASRectangle transform(ASMatrix m) {
        double[][] p = {m.transform(v[0], v[1]), m.transform(v[2], v[1]), m.transform(v[0], v[3]), m.transform(v[2], v[3])};
        double llx = p[0][0], lly = p[0][1], urx = llx, ury = lly;
        for (double[] q : p) {
            llx = Math.min(llx, q[0]); lly = Math.min(lly, q[1]); urx = Math.max(urx, q[0]); ury = Math.max(ury, q[1]);
        }
        return new ASRectangle(llx, lly, urx, ury);
    }
}
