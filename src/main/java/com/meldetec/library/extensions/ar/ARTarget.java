package com.meldetec.library.extensions.ar;

/**
 * The position a panorama gives one of its items; (0,0) means the panorama gives none and the
 * item keeps its own.
 */
public class ARTarget {
    private final double x;
    private final double y;

    /**
     * The fields are final, so a target can be shared between items.
     */
    public ARTarget(double x, double y) {
        this.x = x;
        this.y = y;
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }
}
