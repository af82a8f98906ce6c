package com.adobe.internal.pdftoolkit.core.types;

/** Stand-in for the maker's PDF toolkit (not served by any registry): a point. */
public class ASCoordinate {
    private final double x, y;

    public ASCoordinate(double x, double y) {
        this.x = x;
        this.y = y;
    }

    public double x() {
        return x;
    }

    public double y() {
        return y;
    }
}
