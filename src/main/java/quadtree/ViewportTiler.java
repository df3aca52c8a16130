/*
 * Measures tile rectangles from the top-left corner of a fixed Mercator bounds rather than from
 * the world edge, and picks one zoom from the size of those bounds. toTileRect and fillMercator
 * convert between the two spaces at any zoom.
 */
package quadtree;

public class ViewportTiler {
    private GeoPoint2 origin;
    private int zoom;

    public ViewportTiler(DoubleRect bounds) {
        origin = bounds.getTopLeft();
        double maxSide = Math.max(bounds.getWidth(), bounds.getHeight());
        // Only the larger side sets the zoom: the fixed constant is divided by it, the natural log
        // of that is multiplied by Constants.LOG2_E, and the result is floored.
        zoom = (int) Math.floor(Math.log(4.007501668557849E07/maxSide) * Constants.LOG2_E);
    }

    public int getZoom() {
        return zoom;
    }

    public ZoomedRect toTileRect(DoubleRect r, int z) {
        // y is flipped about the origin, so r.maxY gives the tile minY and the origin itself maps
        // to (0,0).
        return new ZoomedRect(
                (r.minX - origin.x) * Constants.tileScale[z],
                (origin.y - r.maxY) * Constants.tileScale[z],
                (r.maxX - origin.x) * Constants.tileScale[z],
                (origin.y - r.minY) * Constants.tileScale[z],
                z
        );
    }
    /**
     * Inverse of toTileRect. It writes into out and returns it to avoid an allocation.
     */
    public DoubleRect fillMercator(ZoomedRect tileBounds, DoubleRect out) {
        out.set(
                origin.x + tileBounds.minX / Constants.tileScale[tileBounds.zoom],
                origin.y - tileBounds.maxY / Constants.tileScale[tileBounds.zoom],
                origin.x + tileBounds.maxX / Constants.tileScale[tileBounds.zoom],
                origin.y - tileBounds.minY / Constants.tileScale[tileBounds.zoom]
        );
        return out;
    }
}
