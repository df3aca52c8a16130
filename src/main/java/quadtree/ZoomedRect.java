/*
 * Holds a fractional tile-space rectangle tagged with a zoom, whose edges are scaled by a power of
 * two when the zoom changes. Two rectangles at different zooms are compared after the finer one is
 * scaled to the coarser zoom. A point is brought to the rectangle's zoom before containment is
 * tested. Every edge comparison is inclusive.
 */
package quadtree;

public class ZoomedRect {
    public double minX, minY, maxX, maxY;
    public int zoom;

    public ZoomedRect(double minX, double minY, double maxX, double maxY, int zoom) {
        this.minX = minX;
        this.minY = minY;
        this.maxX = maxX;
        this.maxY = maxY;
        this.zoom = zoom;
    }

    /**
     * Tile indices are inclusive while these edges are continuous, so max gains one: tiles 2..4
     * become 2.0..5.0, which the TileBounds(ZoomedRect) constructor maps back to 2..4.
     */
    public ZoomedRect(TileBounds tb) {
        this.minX = tb.minX;
        this.minY = tb.minY;
        this.maxX = tb.maxX + 1;
        this.maxY = tb.maxY + 1;
        this.zoom = tb.zoom;
    }

    public ZoomedRect(ZoomedRect z, int zoomLevel) {
        this.minX = z.minX;
        this.minY = z.minY;
        this.maxX = z.maxX;
        this.maxY = z.maxY;
        this.zoom = z.zoom;
        setZoom(zoomLevel);
    }

    /**
     * Multiplying by a power of two is exact in double unless the value overflows or underflows,
     * so converting back to the original zoom restores the same edges.
     */
    public void setZoom(int newZoom) {
        if (newZoom == zoom)
            return;
        double ratio;
        if (zoom > newZoom) {
            ratio = 1.0d / (double) (1 << (zoom - newZoom));
        } else {
            ratio = (double) (1 << (newZoom - zoom));
        }
        minX *= ratio;
        minY *= ratio;
        maxX *= ratio;
        maxY *= ratio;
        zoom = newZoom;
    }

    public static boolean intersects(ZoomedRect a, ZoomedRect b) {
        if (a.zoom != b.zoom) {
            if (a.zoom < b.zoom)
                b = new ZoomedRect(b, a.zoom);
            else
                a = new ZoomedRect(a, b.zoom);
        }
        // Rectangles whose edges merely touch count as intersecting.
        return ((a.minX <= b.maxX) &&
                (a.maxX >= b.minX) &&
                (a.minY <= b.maxY) &&
                (a.maxY >= b.minY));
    }
    public boolean intersects(ZoomedRect b) {
        return intersects(this, b);
    }
    /**
     * A point lying on any edge counts as inside.
     */
    public boolean contains(ZoomedPoint zoomedPoint) {
        if (zoomedPoint.zoom != zoom)
            zoomedPoint = new ZoomedPoint(zoomedPoint, zoom);
        return ((zoomedPoint.x >= minX) &&
                (zoomedPoint.x <= maxX) &&
                (zoomedPoint.y >= minY) &&
                (zoomedPoint.y <= maxY));
    }
    public static ZoomedRect fromMercator(DoubleRect rect, int zoom) {
        return new ZoomedRect(
                (rect.minX + GeoPoint2.HALF_WORLD) * Constants.tileScale[zoom],
                (GeoPoint2.HALF_WORLD - rect.maxY) * Constants.tileScale[zoom],
                (rect.maxX + GeoPoint2.HALF_WORLD) * Constants.tileScale[zoom],
                (GeoPoint2.HALF_WORLD - rect.minY) * Constants.tileScale[zoom],
                zoom
        );
    }
    /**
     * Grows the rectangle to include (x,y), which must already be in this rectangle's zoom, since
     * zoom is not changed. Example: 1..2 by 1..2 expanded to (3,0.5) becomes 1..3 by 0.5..2.
     */
    public void expandTo(double x, double y) {
        minX = (minX > x) ? x : minX;
        maxX = (maxX < x) ? x : maxX;
        minY = (minY > y) ? y : minY;
        maxY = (maxY < y) ? y : maxY;
    }
}
