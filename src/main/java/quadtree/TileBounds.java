/*
 * Holds an integer range of tiles at one zoom, with both min and max inclusive: width is max - min
 * + 1, and ZoomedRect adds one to max to get an edge. The static comparisons first bring both
 * bounds to the coarser of their two zooms. setZoom maps a range between zooms so that zooming in
 * covers every sub-tile. The builders from Mercator coordinates or fractional tile rectangles
 * floor the low edges and round the high edges up.
 */
package quadtree;

public class TileBounds {
    public int minX, minY, maxX, maxY, zoom;

    public TileBounds() {
        minX = minY = maxX = maxY = zoom = 0;
    }
    public TileBounds(int minX, int minY, int maxX, int maxY, int zoom) {
        this.minX = minX;
        this.minY = minY;
        this.maxX = maxX;
        this.maxY = maxY;
        this.zoom = zoom;
    }
    public TileBounds(TileBounds tileBounds, int newZoom) {
        minX = tileBounds.minX;
        minY = tileBounds.minY;
        maxX = tileBounds.maxX;
        maxY = tileBounds.maxY;
        zoom = tileBounds.zoom;
        setZoom(newZoom);
    }
    /**
     * A fractional edge maps to the tile it falls in, while a max lying exactly on a tile border
     * leaves that tile out: maxX 5.0 gives ceil(4.0)=4, and maxX 5.2 gives 5.
     */
    public TileBounds(ZoomedRect zoomedRect) {
        zoom = zoomedRect.zoom;
        minX = (int) Math.floor(zoomedRect.minX);
        minY = (int) Math.floor(zoomedRect.minY);
        maxX = (int) Math.ceil(zoomedRect.maxX - 1);
        maxY = (int) Math.ceil(zoomedRect.maxY - 1);
    }


    /**
     * Disjoint inputs give min greater than max, so the result's getWidth or getHeight is zero or
     * negative. Example: 0..2 and 5..7 give min 5, max 2, width -2.
     */
    public static TileBounds intersect(TileBounds a, TileBounds b) {
        if (a.zoom != b.zoom) {
            // The finer bounds are coarsened to the other's zoom, so the result is at the lower of
            // the two zooms.
            if (a.zoom < b.zoom)
                b = new TileBounds(b, a.zoom);
            else
                a = new TileBounds(a, b.zoom);

        }
        return new TileBounds(
                Math.max(a.minX, b.minX),
                Math.max(a.minY, b.minY),
                Math.min(a.maxX, b.maxX),
                Math.min(a.maxY, b.maxY),
                a.zoom
        );
    }
    /**
     * The comparison is inclusive, so two equal bounds each contain the other.
     */
    public static boolean containsRect(TileBounds outer, TileBounds inner) {
        if (outer.zoom != inner.zoom) {
            if (outer.zoom < inner.zoom)
                inner = new TileBounds(inner, outer.zoom);
            else
                outer = new TileBounds(outer, inner.zoom);
        }
        return (
                (outer.minX <= inner.minX) &&
                (outer.maxX >= inner.maxX) &&
                (outer.minY <= inner.minY) &&
                (outer.maxY >= inner.maxY)
        );
    }
    public static boolean intersects(TileBounds a, TileBounds b) {
        if (a.zoom != b.zoom) {
            if (a.zoom < b.zoom)
                b = new TileBounds(b, a.zoom);
            else
                a = new TileBounds(a, b.zoom);
        }
        // Edges are inclusive, so ranges that share a single tile row or column intersect.
        return (
                (a.minX <= b.maxX) &&
                (a.maxX >= b.minX) &&
                (a.minY <= b.maxY) &&
                (a.maxY >= b.minY)
        );
    }


    /**
     * Mercator x is shifted by HALF_WORLD and y is flipped as HALF_WORLD - y, so the Mercator maxY
     * becomes the tile minY. Here the max edges are rounded up directly, without subtracting one
     * first as setFromMercator does.
     */
    public static TileBounds fromBounds(double minX, double minY, double maxX, double maxY, int zoom) {
        return new TileBounds(
                (int) Math.floor((minX + GeoPoint2.HALF_WORLD) * Constants.tileScale[zoom]),
                (int) Math.floor((GeoPoint2.HALF_WORLD - maxY) * Constants.tileScale[zoom]),
                (int) Math.ceil((maxX + GeoPoint2.HALF_WORLD) * Constants.tileScale[zoom]),
                (int) Math.ceil((GeoPoint2.HALF_WORLD - minY) * Constants.tileScale[zoom]),
                zoom
        );
    }

    public void setZoom(int newZoom) {
        if (newZoom == zoom)
            return;
        int q;
        if (zoom > newZoom) {
            q = zoom - newZoom;
            // Zooming out shifts both ends, giving the coarser tiles that contain them: 8..19 at
            // zoom 5 becomes 2..4 at zoom 3.
            minX >>>= q;
            minY >>>= q;
            maxX >>>= q;
            maxY >>>= q;
        } else {
            q = newZoom - zoom;
            minX <<= q;
            minY <<= q;
            // Zooming in keeps max inclusive by taking the last sub-tile of the old max: 2..4 at
            // zoom 3 becomes 8..19 at zoom 5, not 8..16.
            maxX = ((maxX+1) << q) - 1;
            maxY = ((maxY+1) << q) - 1;
        }
        zoom = newZoom;
    }

    public TileBounds intersectWith(TileBounds tileBounds) {
        return intersect(this, tileBounds);
    }

    public int getHeight() {
        return (maxY - minY)+1;
    }

    public int getArea() {
        return ((maxX - minX)+1) * ((maxY - minY)+1);
    }

    @Override
    public boolean equals(Object o) {
        TileBounds tb;
        if (o instanceof TileBounds) {
            tb = (TileBounds) o;
            return (
                (tb.minX == minX) &&
                (tb.minY == minY) &&
                (tb.maxX == maxX) &&
                (tb.maxY == maxY)
            );
        }
        return false;
    }

    public int getWidth() {
        return (maxX - minX)+1;
    }

    public boolean intersects(TileBounds tileBounds) {
        return intersects(this, tileBounds);
    }

    public boolean contains(TileBounds tileBounds) {
        return containsRect(this, tileBounds);
    }
    public boolean containsTile(TileCoord tileCoord) {
        // The tile is brought to this zoom: a finer tile becomes the tile that contains it, and a
        // coarser tile becomes its lowest-index sub-tile.
        if (tileCoord.zoom != zoom)
            tileCoord = new TileCoord(tileCoord, zoom);
        return (
                (tileCoord.tileX >= minX) &&
                        (tileCoord.tileX <= maxX) &&
                        (tileCoord.tileY >= minY) &&
                        (tileCoord.tileY <= maxY)
        );
    }

    public void copyFrom(TileBounds tb) {
        minX = tb.minX;
        minY = tb.minY;
        maxX = tb.maxX;
        maxY = tb.maxY;
        zoom = tb.zoom;
    }
    /**
     * Uses the same mapping as fromBounds, but subtracts one before rounding the max edges up, so
     * an edge lying exactly on a tile border does not take in the next tile.
     */
    public void setFromMercator(DoubleRect rect, int zoom) {
        this.zoom = zoom;
        this.minX = (int) Math.floor((rect.minX + GeoPoint2.HALF_WORLD) * Constants.tileScale[zoom]);
        this.minY = (int) Math.floor((GeoPoint2.HALF_WORLD - rect.maxY) * Constants.tileScale[this.zoom]);
        this.maxX = (int) Math.ceil((rect.maxX + GeoPoint2.HALF_WORLD) * Constants.tileScale[this.zoom] - 1);
        this.maxY = (int) Math.ceil((GeoPoint2.HALF_WORLD - rect.minY) * Constants.tileScale[this.zoom] - 1);
    }

    /**
     * Treats the arguments as fractional tile coordinates at zoom and rounds them the same way as
     * the TileBounds(ZoomedRect) constructor.
     */
    public void setBounds(double minX, double minY, double maxX, double maxY, int zoom) {
        this.zoom = zoom;
        this.minX = (int) Math.floor(minX);
        this.minY = (int) Math.floor(minY);
        this.maxX = (int) Math.ceil(maxX - 1);
        this.maxY = (int) Math.ceil(maxY - 1);
    }
}
