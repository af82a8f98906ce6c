package com.adobe.internal.pdftoolkit.core.types;

/** Stand-in for the maker's PDF toolkit (not served by any registry): four corners of a region. */
public class ASQuad {
    private final ASCoordinate p1, p2, p3, p4;

    public ASQuad(ASCoordinate p1, ASCoordinate p2, ASCoordinate p3, ASCoordinate p4) {
        this.p1 = p1; this.p2 = p2; this.p3 = p3; this.p4 = p4;
    }

    public ASQuad(ASRectangle r) {
        this(new ASCoordinate(r.left(), r.top()), new ASCoordinate(r.right(), r.top()),
                new ASCoordinate(r.left(), r.bottom()), new ASCoordinate(r.right(), r.bottom()));
    }

    public ASCoordinate p1() {
        return p1;
    }

    public ASCoordinate p2() {
        return p2;
    }

    public ASCoordinate p3() {
        return p3;
    }

    public ASCoordinate p4() {
        return p4;
    }
}
