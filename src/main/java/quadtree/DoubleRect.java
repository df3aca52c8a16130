/*
 * Axis-aligned bounds in mercator metres, filled in place by set or setFromPoints rather than
 * built anew, so one instance can be reused; getTopLeft returns the north-west corner, minX paired
 * with maxY.
 */
package quadtree;

/**
 * Mercator rectangle in metres; y grows north, so the top is maxY.
 */
public class DoubleRect {
    public double minX, minY, maxX, maxY;

    public DoubleRect() {
    }

    public void set(double minX, double minY, double maxX, double maxY) {
        this.minX = minX;
        this.minY = minY;
        this.maxX = maxX;
        this.maxY = maxY;
    }

    public void set(DoubleRect r) {
        set(r.minX, r.minY, r.maxX, r.maxY);
    }

    /**
     * Smallest rectangle holding all the points.
     */
    public void setFromPoints(GeoPoint2[] points) {
        // Starting at the infinities lets the first point set all four bounds; an empty array
        // leaves them there, so getWidth and getHeight then return negative infinity.
        minX = minY = Double.POSITIVE_INFINITY;
        maxX = maxY = Double.NEGATIVE_INFINITY;
        for (GeoPoint2 p : points) {
            minX = Math.min(minX, p.x);
            maxX = Math.max(maxX, p.x);
            minY = Math.min(minY, p.y);
            maxY = Math.max(maxY, p.y);
        }
    }

    public double getBottom() {
        return minY;
    }

    public double getTop() {
        return maxY;
    }

    public GeoPoint2 getTopLeft() {
        return new GeoPoint2(minX, maxY);
    }

    public double getWidth() {
        return maxX - minX;
    }

    public double getHeight() {
        return maxY - minY;
    }
}
