package com.adobe.internal.pdftoolkit.core.types;

/** Stand-in for the maker's PDF toolkit (not served by any registry): an affine matrix [a b c d e f]. */
public class ASMatrix {
    private final double a, b, c, d, e, f;

    public ASMatrix(double a, double b, double c, double d, double e, double f) {
        this.a = a; this.b = b; this.c = c; this.d = d; this.e = e; this.f = f;
    }

    public static ASMatrix createIdentityMatrix() {
        return new ASMatrix(1, 0, 0, 1, 0, 0);
    }

    /** This matrix followed by m. */
    public ASMatrix concat(ASMatrix m) {
        return new ASMatrix(a * m.a + b * m.c, a * m.b + b * m.d, c * m.a + d * m.c, c * m.b + d * m.d,
                e * m.a + f * m.c + m.e, e * m.b + f * m.d + m.f);
    }

    public ASMatrix rotate(double radians) {
        double cos = Math.cos(radians), sin = Math.sin(radians);
        return concat(new ASMatrix(cos, sin, -sin, cos, 0, 0));
    }

    public ASMatrix translate(double x, double y) {
        return concat(new ASMatrix(1, 0, 0, 1, x, y));
    }

    public ASMatrix scale(double x, double y) {
        return concat(new ASMatrix(x, 0, 0, y, 0, 0));
    }

    public double[] getValues() {
        return new double[] {a, b, c, d, e, f};
    }

    public double[] transform(double x, double y) {
        return new double[] {a * x + c * y + e, b * x + d * y + f};
    }
}
