/*
 * Holds a fractional tile-space point tagged with a zoom. setZoom rescales it by a power of two,
 * and fromMercator maps Mercator coordinates into world tile space with y flipped.
 */
package quadtree;

public class ZoomedPoint {
    public double x;
    public double y;
    public int zoom;

    public ZoomedPoint(double x, double y, int zoom) {
        this.x = x;
        this.y = y;
        this.zoom = zoom;
    }
    public ZoomedPoint(ZoomedPoint toCopy, int zoomLevel) {
        this.x = toCopy.x;
        this.y = toCopy.y;
        this.zoom = toCopy.zoom;
        setZoom(zoomLevel);
    }
    /**
     * x is shifted by HALF_WORLD and y becomes HALF_WORLD - y before scaling, the same mapping as
     * ZoomedRect.fromMercator and TileBounds.fromBounds.
     */
    public static ZoomedPoint fromMercator(double x, double y, int zoom) {
        return new ZoomedPoint(
                (x + GeoPoint2.HALF_WORLD) * Constants.tileScale[zoom],
                (GeoPoint2.HALF_WORLD - y) * Constants.tileScale[zoom],
                zoom
        );
    }
    public static ZoomedPoint fromPoint(GeoPoint2 point, int zoom) {
        return fromMercator(point.x, point.y, zoom);
    }

    public void setZoom(int newZoom) {
        if (newZoom == zoom)
            return;
        double ratio;
        if (zoom > newZoom) {
            // Each zoom step doubles or halves both coordinates: x 3.5 at zoom 2 becomes 14.0 at
            // zoom 4, and converting back gives 3.5.
            ratio = 1.0d / (double) (1 << (zoom - newZoom));
        } else {
            ratio = 1 << (newZoom - zoom);
        }
        x *= ratio;
        y *= ratio;
        zoom = newZoom;
    }
}
