package com.sun.image.codec.jpeg;

/** Stand-in for the JPEG codec of old JDKs (com.sun.image.codec.jpeg, gone since Java 7): JPEG encoding parameters. */
public class JPEGEncodeParam {
    public static final int DENSITY_UNIT_DOTS_INCH = 1;
    /**
     * Only stored, never read by this stub's encoder, while the JDK codec's encoder wrote these
     * densities into the JFIF header.
     */
    int densityUnit, xDensity, yDensity;

    public void setDensityUnit(int unit) {
        densityUnit = unit;
    }

    public void setXDensity(int density) {
        xDensity = density;
    }

    public void setYDensity(int density) {
        yDensity = density;
    }
}
